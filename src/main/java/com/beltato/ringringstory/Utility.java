/*
 * Declares an empty public class with no members.
 */
package com.beltato.ringringstory;

public class Utility {
}
