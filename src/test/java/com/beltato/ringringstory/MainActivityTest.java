/*
 * Tests how MainActivity starts: without a username it opens setup, after recreation it shows a
 * single tab fragment and view, and after sign-in it loads the stories and stays on the keypad.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.beltato.ringringstory.activity.MainActivity;
import com.beltato.ringringstory.activity.SetupActivity;
import com.beltato.ringringstory.model.StoryList;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.Device;

public class MainActivityTest extends AppTestCase {

    @Test
    public void firstStartOpensSetup() {
        // No sign-in happened, so there is no username and setup is started.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreatedMainShowsOneTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreating, as a configuration change does, must not leave the old tab fragment beside
        // the new one.
        main.recreate();
        Device.idle();
        assertEquals(1, main.get().getSupportFragmentManager().getFragments().size());
        assertEquals(1, ((ViewGroup) main.get().findViewById(R.id.fragmentContainer)).getChildCount());
    }

    @Test
    public void startWithUsernameLoadsStoriesOnTheKeypad() {
        signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View progress = main.findViewById(R.id.view_progress);
        Device.waitFor(() -> progress.getVisibility() == View.GONE);

        assertEquals(R.id.navigation_keypad, ((BottomNavigationView) main.findViewById(R.id.navigationView)).getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_call).getVisibility());
        // The story name comes from the list loaded at startup.
        assertEquals("The Boy Who Cried Wolf", StoryList.getInstance().storyWithId("86001001").getName());
        // With a username stored, setup is not started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
