/*
 * Keeps a persistent log of media completions in one JSON object keyed by media id; each value is
 * an array of entries with completion time t in epoch milliseconds and duration d. The single
 * instance loads the log from App preferences when the class initialises, and each change writes
 * the whole object back. A playcount is the number of entries after a given time, summed over a
 * group's members; screen time sums the part of each entry's interval that falls after a given
 * time.
 */
package com.beltato.ringringstory;

import android.content.SharedPreferences;
import android.util.Log;

import com.beltato.ringringstory.script.Media;
import com.beltato.ringringstory.script.MediaGroup;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks media playcounts.
 * Singleton - should be obtained by calling PlaycountManager.getInstance.
 */
public class PlaycountManager {
    /**
     * Created eagerly when the class initialises, so App.getPreferences must already work at first
     * access.
     */
    private static final PlaycountManager ourInstance = new PlaycountManager();
    private JSONObject mediaIndex;

    public static PlaycountManager getInstance() {
        return ourInstance;
    }

    private PlaycountManager() {
        mediaIndex = loadIndex();
    }

    //Reloads the state from local storage
    public void reset() {
        // Replaces the in-memory log with the stored one.
        mediaIndex = loadIndex();
    }

    //Call this function to save plays of media
    public void recordCompletion(Media media, int duration) {
        // Appends an entry with the current time and the duration, creating the media's array on
        // its first play, then saves. getScreenTime treats t as the end of play and d as
        // milliseconds.
        String mediaId = media.getId();
        Log.d("MEDIA", "Played " + mediaId + " for " + duration);

        JSONArray times = mediaIndex.optJSONArray(mediaId);
        if (times == null) {
            times = new JSONArray();
            try {
                mediaIndex.put(mediaId, times);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject time = new JSONObject();
            time.put("t", System.currentTimeMillis());
            time.put("d", duration);
            times.put(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveIndex();
    }

    /**
     * Counts entries whose t is strictly after sinceTime; a MediaGroup sums its members
     * recursively. Null media, or media with no entries, gives 0.
     */
    public int getPlaycount(Media media, long sinceTime) {
        if (media == null) return 0;
        Log.d("MEDIA", "Get playcount for " + media.getId());

        if (media instanceof MediaGroup) {
            int count=0;
            for (Media m : ((MediaGroup) media).members) {
                count += getPlaycount(m, sinceTime);
            }
            return count;
        }

        JSONArray times = mediaIndex.optJSONArray(media.getId());
        if (times == null) return 0;

        int playcount=0;
        for (int i = 0; i < times.length(); i++) {
            JSONObject time = times.optJSONObject(i);
            if (time != null) {
                long playedTime = time.optLong("t");
                if (playedTime > sinceTime) playcount++;
            }
        }

        return playcount;
    }

    public void clearCompletion(Media media) {
        if (media == null) return;

        // Groups recurse into their members, and each leaf removal saves the whole log.
        if (media instanceof MediaGroup) {
            for (Media m : ((MediaGroup) media).members) {
                clearCompletion(m);
            }
        }
        else {
            mediaIndex.remove(media.getId());
            saveIndex();
        }
    }

    //Used to get persisted playcount from local storage
    private JSONObject loadIndex() {
        SharedPreferences preferences = App.getPreferences();
        String playcountString = preferences.getString(App.KEY_PLAYCOUNT, null);

        try {
            // Stored text that fails to parse ends in the catch, which starts an empty log.
            return new JSONObject(playcountString);
        }
        catch (Exception e) {
            return new JSONObject();
        }
    }

    //Used to persist playcount to local storage
    private void saveIndex() {
        String playcountString = mediaIndex.toString();
        SharedPreferences preferences = App.getPreferences();
        preferences.edit().putString(App.KEY_PLAYCOUNT, playcountString).apply();
    }

    //Sum up the screen time spent after the timestamp particularTime (in milliseconds)
    public int getScreenTime(long particularTime) {
        Iterator<String> keys = mediaIndex.keys();
        int totalTime=0;

        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray times = mediaIndex.optJSONArray(key);
            if (times == null) continue;

            for (int i = 0; i < times.length(); i++) {
                JSONObject time = times.optJSONObject(i);
                if (time == null) continue;

                long playedTime = time.optLong("t");
                long duration = time.optLong("d");
                // Each entry covers [t - d, t], and only the part after particularTime counts. For
                // example, with particularTime 1000 and t 1500, d 800 starts at 700 and adds 500,
                // while d 300 starts at 1200 and adds all 300. An entry with t at or before 1000
                // adds nothing.
                long startTime = playedTime - duration;

                if (playedTime > particularTime) {
                    if (startTime < particularTime) {
                        totalTime += playedTime - particularTime;
                    }
                    else {
                        totalTime += duration;
                    }
                }
            }
        }

        long timeAgo = System.currentTimeMillis() - particularTime;
        Log.d("ASS", "Screentime = " + totalTime + " past " + timeAgo);

        return totalTime;
    }

}
