/*
 * Tests the profile tab. It is locked behind a multiplication question that is answered as the
 * text changes. Its edits are saved straight to preferences, and it locks again when the user
 * leaves the tab and comes back. unlockedProfile is shared with PhotoActivityTest as the way to
 * reach an unlocked profile.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltato.ringringstory.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Device;

public class ProfileFragmentTest extends AppTestCase {

    static void openTab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(item);
        // The tab switch is handled asynchronously, so the device is idled before callers look up
        // the tab's views.
        Device.idle();
    }

    /** Opens the profile tab, answers wrong (still locked), then right: unlocked. */
    static MainActivity unlockedProfile() {
        signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        openTab(main, R.id.navigation_profile);
        View lock = main.findViewById(R.id.profile_view_quiz);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The question holds two single digits, for example "What is 3 × 4?".
        Matcher q = Pattern.compile("What is (\\d) × (\\d)\\?").matcher(((TextView) main.findViewById(R.id.profile_text_quiz)).getText());
        assertTrue(q.matches());
        // For 3 × 4 this gives 12; the wrong answer typed first is then 13.
        int product = Integer.parseInt(q.group(1)) * Integer.parseInt(q.group(2));
        EditText answer = main.findViewById(R.id.profile_field_quiz);
        answer.setText(String.valueOf(product + 1));
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The lock hides on the text change itself, with no submit step.
        answer.setText(String.valueOf(product));
        assertEquals(View.GONE, lock.getVisibility());
        return main;
    }

    @Test
    public void unlockedProfileSavesItsEditsAndLocksAgain() throws Exception {
        MainActivity main = unlockedProfile();
        ((EditText) main.findViewById(R.id.profile_text_name)).setText("Tom");
        // Selecting index 3 of the timeout spinner is stored as time_out 240.
        SetupActivityTest.select(main.findViewById(R.id.profile_spinner_timeout), 3);
        // The profile JSON is read straight from preferences with no save action, so edits are
        // persisted as they are made.
        JSONObject profile = new JSONObject(App.getPreferences().getString("App.Profile", "{}"));
        assertEquals("Tom", profile.getString("name"));
        assertEquals(240, profile.getInt("time_out"));

        // Leaving the tab and coming back must show the quiz lock again.
        openTab(main, R.id.navigation_keypad);
        openTab(main, R.id.navigation_profile);
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_view_quiz).getVisibility());
    }
}
