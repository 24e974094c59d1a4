/*
 * Media entry that also holds a list of member media.
 */
package com.beltato.ringringstory.script;

import java.util.ArrayList;

public class MediaGroup extends Media {
    public ArrayList<Media> members;
}
