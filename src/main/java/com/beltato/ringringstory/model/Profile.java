/*
 * Process-wide singleton holding the user's settings, built from the defaults in reset and then
 * overlaid with the JSON stored in preferences under App.KEY_PROFILE. Callers change the public
 * fields directly and must call save to persist them; nothing is written otherwise.
 */
package com.beltato.ringringstory.model;

import android.os.Environment;
import android.util.Log;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.R;

import java.io.File;

import org.json.JSONObject;

public class Profile {
    /**
     * Created eagerly when the class is first used, so the app context and preferences must
     * already be available then.
     */
    private static final Profile ourInstance = new Profile();
    public String name;
    public int location;
    public int language;
    public int birthMonth;
    public int birthDay;
    public int timeOutMinute;
    public int timeLimitMinute;
    public int sleepTimeMinute;

    public static Profile getInstance() {
        return ourInstance;
    }

    private Profile() {
        reset();
        load();
    }

    /**
     * Changes memory only; the stored profile keeps its old values until save. sleepTimeMinute
     * starts at 21 * 60 = 1260.
     */
    public void reset() {
        name = App.getAppContext().getString(R.string.default_name);
        birthMonth = 1;
        birthDay = 1;
        timeOutMinute = 120;
        timeLimitMinute = 20;
        sleepTimeMinute = 21 * 60;
        language = 2;
        location = 14;
    }

    private void load() {
        // A missing profile parses as an empty object, so each field keeps its reset value;
        // unparseable data throws before any field is read, leaving all defaults.
        String jsonData = App.getPreferences().getString(App.KEY_PROFILE, "{}");
        Log.d("PROFILE", jsonData);
        try {
            JSONObject json = new JSONObject(jsonData);
            name = json.optString("name", name);
            birthDay = json.optInt("birth_day", birthDay);
            birthMonth = json.optInt("birth_month", birthMonth);
            timeOutMinute = json.optInt("time_out", timeOutMinute);
            timeLimitMinute = json.optInt("time_limit", timeLimitMinute);
            sleepTimeMinute = json.optInt("time_sleep", sleepTimeMinute);
            language = json.optInt("language", language);
            location = json.optInt("location", location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key names must match those read in load, which differ from the field names; apply updates
     * the preferences in memory at once and writes to disk in the background.
     */
    public void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("birth_day", birthDay);
            json.put("birth_month", birthMonth);
            json.put("time_out", timeOutMinute);
            json.put("time_limit", timeLimitMinute);
            json.put("time_sleep", sleepTimeMinute);
            json.put("name", name);
            json.put("language", language);
            json.put("location", location);
            App.getPreferences().edit().putString(App.KEY_PROFILE, json.toString())
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String photoPath() {
        File file = new File(App.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
        return file.getAbsolutePath();
    }

    /**
     * Both checks compare against fixed location codes; the default 14 is in neither set.
     */
    public boolean isChinaUser() {
        return location == 2 || location == 6 || location == 9 || location == 15;
    }

    public boolean isUSUser() {
        return location == 1 || location == 4 || location == 5 || location == 11 || location == 17 || location == 18;
    }

}
