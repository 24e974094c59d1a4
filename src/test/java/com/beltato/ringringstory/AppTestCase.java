package com.beltato.ringringstory;

import android.os.AsyncTask;

import com.beltato.ringringstory.activity.SetupActivity;
import com.beltato.ringringstory.model.Profile;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.Device;

/** The app's singletons outlive a test in Robolectric: each test starts them afresh, on a new device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void freshDevice() throws Exception {
        Device.setUp();
        Profile.getInstance().reset();
        PlaycountManager.getInstance().reset();
        // apiToken is a private static field. Clearing it by reflection makes every test register
        // anew.
        Field token = NetworkUtils.class.getDeclaredField("apiToken");
        token.setAccessible(true);
        token.set(null, null);
    }

    /** Registers with the stub as setup's last step does: saves the username and loads the stories. */
    static String signIn() {
        // Runs the registration as setup does, and waitFor drives it to FINISHED.
        final SetupActivity.RegisterTask task = new SetupActivity.RegisterTask();
        task.execute(App.uniqueID());
        Device.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return App.getPreferences().getString("App.Username", null);
    }
}
