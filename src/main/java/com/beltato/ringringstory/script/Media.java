/*
 * Named media item of a story; its id joins story and name with a slash.
 */
package com.beltato.ringringstory.script;

public class Media {
    public String type;
    public String name;
    public String story;
    public String relativePath;

    public String getId(){
        return story + "/" + name;
    }
}
