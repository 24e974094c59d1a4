/*
 * Keeps a static application context for code that has no Context of its own, and uses it for the
 * default shared preferences, the device's secure Android ID and a whole-file text reader. It also
 * declares the preference keys and tutorial stage values used elsewhere. On creation it registers
 * an activity counter that sets the notification handler's foreground flag to true when the first
 * activity starts and to false when the last started activity stops. The static accessors rely on
 * onCreate having run first.
 */
package com.beltato.ringringstory;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.beltato.ringringstory.notification.NotificationHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class App extends Application {

    public static final String KEY_USERNAME = "App.Username";
    public static final String KEY_DEVMODE = "App.DevMode";
    public static final String KEY_PLAYCOUNT = "App.Playcount";
    public static final String KEY_TUTORIAL = "App.Tutorial";
    public static final String KEY_ACHIEVEMENTS = "App.Achievements";
    public static final String KEY_NEW_ACHIEVEMENT = "App.NewAchievement";
    public static final String KEY_LIBRARY = "App.Library";
    public static final String KEY_PROFILE = "App.Profile";


    public static final boolean STREAM = false;

    public static final int TUTORIAL_DONE = 99;
    public static final int TUTORIAL_SETUP = 1;
    public static final int TUTORIAL_STORE = 2;

    /**
     * Set only in onCreate, so getAppContext returns null, and the other static helpers get a null
     * context, until the Application has been created.
     */
    private static Context context;

    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        registerActivityLifecycleCallbacks(new ActivityCounter());


    }

    public static Context getAppContext() {
        return App.context;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String uniqueID() {
        return Settings.Secure.getString(getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the file line by line and appends "\n" after each line, so a file holding "a" without
     * a final newline gives "a\n", and an empty file gives "". On any exception the method returns
     * "", and a partial read is discarded because ret is assigned only after the loop finishes.
     */
    public static String readFromFile(File file) {
        String ret = "";

        try {
            InputStream inputStream = new FileInputStream(file);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();

            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString).append("\n");
            }

            inputStream.close();
            ret = stringBuilder.toString();
            Log.d("ASS","Read from file = " + ret);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Counts started activities minus stopped ones, which tells the app whether any of its
     * activities is visible.
     */
    class ActivityCounter implements ActivityLifecycleCallbacks {

        int counter = 0;

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityStopped(Activity activity) {
            counter--;
            Log.d("ACTIVITY","Has activity = " + counter);
            // The count falls to zero only when no started activity remains: start A gives 1,
            // start B gives 2, stop A gives 1, stop B gives 0, and only then is the flag cleared.
            if(counter == 0) {
                NotificationHandler.getInstance().isForeground = false;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // This check runs before the increment, so only the move from 0 to 1 sets the flag;
            // starting a second activity while one is visible leaves it unchanged.
            if(counter == 0) {
                NotificationHandler.getInstance().isForeground = true;
            }
            counter++;
            Log.d("ACTIVITY","Has activity = " + counter);
        }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }

        @Override
        public void onActivityCreated(Activity activity,
                                      Bundle savedInstanceState) { }
    }
}
