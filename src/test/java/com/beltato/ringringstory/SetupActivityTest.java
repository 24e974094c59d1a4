package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltato.ringringstory.activity.MainActivity;
import com.beltato.ringringstory.activity.SetupActivity;
import com.beltato.ringringstory.activity.StoreActivity;
import com.beltato.ringringstory.model.StoryList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.Device;

public class SetupActivityTest extends AppTestCase {

    /** A spinner's new selection reaches its listener on the next layout pass. */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void firstStartStepsThroughSetupRegistersThenOpensTheStore() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        TextView step = setup.findViewById(R.id.text_setup);
        assertEquals("Step 1 of 3", step.getText().toString());

        ((EditText) setup.findViewById(R.id.profile_text_name)).setText("Tom");
        Device.tap(setup, "Next");
        select(setup.findViewById(R.id.profile_spinner_location), 6);
        Device.tap(setup, "Back");
        assertEquals("Step 1 of 3", step.getText().toString());
        Device.tap(setup, "Next");
        Device.tap(setup, "Next");
        assertEquals("Step 3 of 3", step.getText().toString());
        JSONObject profile = new JSONObject(App.getPreferences().getString("App.Profile", "{}"));
        assertEquals("Tom", profile.getString("name"));
        assertEquals(6, profile.getInt("location"));

        Device.tap(setup, "Next");
        Device.waitFor(setup::isFinishing);
        assertNotNull(App.getPreferences().getString("App.Username", null));
        assertEquals("The Boy Who Cried Wolf", StoryList.getInstance().storyWithId("86001001").getName());

        main.pause().stop().restart().resume();
        assertEquals(StoreActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
