/*
 * Caches typefaces loaded from the app's assets by file name, so each font file is read once and
 * the same Typeface is returned on later calls.
 */
package com.beltato.ringringstory;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

class FontCache {
    static private Hashtable<String, Typeface> dict = new Hashtable<>();

    static Typeface getTypeface(Context appContext, String filename) {
        if(!dict.containsKey(filename)) {
            Typeface fontRef = Typeface.createFromAsset(appContext.getAssets(), filename);
            dict.put(filename, fontRef);
        }
        return dict.get(filename);
    }
}
