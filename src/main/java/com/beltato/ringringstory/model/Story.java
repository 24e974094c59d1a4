/*
 * Holds one story's catalog data, its local folder (parent/id) and its matching server reference
 * (root child id), and copies files from the second to the first. Images and rule.txt are
 * downloaded into the local folder under the same names they have on the server. The parsed Script
 * is kept in memory after the first successful load and reused by later calls.
 */
package com.beltato.ringringstory.model;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.Downloader;
import com.beltato.ringringstory.ServerReference;
import com.beltato.ringringstory.script.Script;

import java.io.File;

public class Story {
    /**
     * Fields without setters are package-private, so other classes in this package fill them in
     * after construction.
     */
    int dbId;
    String id;
    String name;
    String reader;
    String language;
    String readerLanguage;
    boolean owned;

    private File storageFolder;

    public boolean isNew = false;
    public boolean discoverable = false;

    private Script script;

    public int getDbId() {
        return dbId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReader() {
        return reader;
    }

    public boolean isOwned() {
        return owned;
    }

    public File getStorageFolder() {
        return storageFolder;
    }

    public Script getScript() {
        return script;
    }

    /**
     * owned starts false; the folder is only a path and is not created here.
     */
    Story(File parent, String id) {
        this.id = id;
        this.storageFolder = new File(parent, id);
        this.owned = false;
    }

    public void setStoryThumbImage(ImageView target) {
        setImageToView("book.png", target);
    }

    public void setReaderThumbImage(ImageView target) {
        setImageToView("storyteller.jpg", target);
    }

    /**
     * A local copy is shown at once, but a download into the same file is started regardless and
     * replaces the image on success; a failed download leaves whatever was shown.
     */
    private void setImageToView(final String fileName, final ImageView target) {
        File file = new File(storageFolder, fileName);
        if (file.exists())
            target.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        new Downloader()
                .setOnSuccessListener(new Downloader.OnSuccessListener() {
                    @Override
                    public void onSuccess(File file) {
                        target.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                })
                .downloadFile(new File(storageFolder, fileName), getStorage().child(fileName));
    }

    /**
     * A new reference on each call, built from id, so it follows the same naming as storageFolder.
     */
    public ServerReference getStorage() {
        return new ServerReference().child(id);
    }

    /**
     * The listener is called on every path: at once if a script is already loaded, after parsing
     * on success, and also on failure, so callers must check getScript for null.
     */
    public void loadScript(final OnScriptLoadedListener listener) {
        if (script != null) {
            Log.d("SCRIPT", "Rule exists");
            listener.onScriptLoaded(this);
        } else {
            new Downloader().setOnSuccessListener(new Downloader.OnSuccessListener() {
                @Override
                public void onSuccess(File file) {
                    // Assigned before the listener runs, so later calls return the kept script
                    // without downloading.
                    script = new Script();
                    script.parse(App.readFromFile(file), id);
                    Log.d("SCRIPT", "Rule from server");
                    listener.onScriptLoaded(Story.this);
                }
            }).setOnFailureListener(new Downloader.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    listener.onScriptLoaded(Story.this); // without a script: getScript() stays null
                }
            }).downloadFile(new File(getStorageFolder(), "rule.txt"), getStorage().child("rule.txt"));
        }
    }

    public interface OnScriptLoadedListener {
        void onScriptLoaded(Story story);
    }
}
