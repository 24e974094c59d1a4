/*
 * Tests the keypad in MainActivity after sign-in. Digit keys play sounds, the number shows in
 * groups, and Delete removes the last digit. Call opens CallActivity for a number that is no story
 * or is owned, opens PromoActivity for a story not owned, and handles special codes. Helpers tap
 * buttons by their labels and return the intent Call started, which is null when nothing started.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.beltato.ringringstory.activity.CallActivity;
import com.beltato.ringringstory.activity.MainActivity;
import com.beltato.ringringstory.activity.PromoActivity;
import com.beltato.ringringstory.fragment.KeypadFragment;
import com.beltato.ringringstory.model.StoryList;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import stubs.Device;

public class KeypadFragmentTest extends AppTestCase {

    static MainActivity main() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The progress view going away marks the stories as loaded.
        Device.waitFor(() -> main.findViewById(R.id.view_progress).getVisibility() == View.GONE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return main;
    }

    static void dial(MainActivity main, String keys) {
        for (char key : keys.toCharArray()) Device.tap(main, String.valueOf(key));
    }

    static Intent call(MainActivity main) {
        Device.tap(main, "Call");
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void dialsWithSoundsFormatsDeletesAndCalls() throws Exception {
        signIn();
        MainActivity main = main();
        TextView number = main.findViewById(R.id.text_number);
        dial(main, "5");
        Intent unknown = call(main);
        assertEquals(CallActivity.class.getName(), unknown.getComponent().getClassName());
        // A number that is no story still starts CallActivity with the raw digits.
        assertEquals("5", unknown.getStringExtra("number"));
        // One Delete empties the single digit before the next number is dialed.
        Device.tap(main, "Delete");

        dial(main, "8600100");
        // Digits are grouped 2, 3 and the rest, split by two spaces; Delete then drops the final 0
        // before 02 completes 86001002.
        assertEquals("86  001  00", number.getText().toString());
        Device.tap(main, "Delete");
        dial(main, "02");
        assertEquals("86  001  002", number.getText().toString());
        // soundPool is private, so reflection reads it from the fragment to check that the 8 key's
        // sound played.
        Field pool = KeypadFragment.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(main.getSupportFragmentManager().getFragments().get(0))).wasResourcePlayed(R.raw.numpad_8));

        // 86001002 was not purchased in this test, so Call opens the promo screen for that story.
        Intent promo = call(main);
        assertEquals(PromoActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("86001002", promo.getStringExtra("story"));
    }

    @Test
    public void storyCallButtonSetsTheHintThatOnlyItsDigitsFollow() {
        signIn();
        // After the purchase, the contacts tab offers a Call button that fills the keypad with the
        // story's number.
        StoryList.getInstance().purchase("86001001", true);
        MainActivity main = main();
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.navigation_contact);
        Device.idle();
        Device.tap(main, "Call");

        TextView number = main.findViewById(R.id.text_number);
        View delete = main.findViewById(R.id.button_delete);
        assertEquals("86  001  001", number.getText().toString());
        dial(main, "9");
        // A digit that is not the story's next one is not taken, so Delete stays hidden; typing
        // the number itself shows Delete and leaves the text unchanged.
        assertEquals(View.GONE, delete.getVisibility());
        dial(main, "86001001");
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals("86  001  001", number.getText().toString());
        Intent owned = call(main);
        assertEquals(CallActivity.class.getName(), owned.getComponent().getClassName());
        assertEquals("86001001", owned.getStringExtra("number"));
    }

    @Test
    public void codesSwitchDevModeAndReset() {
        signIn();
        MainActivity main = main();
        View five = main.findViewById(R.id.button_5);
        dial(main, "*97656836");
        // A code starts no activity; this one turns dev mode on, selects the 5 key and shows a
        // dialog.
        assertNull(call(main));
        assertTrue(App.getPreferences().getBoolean("App.DevMode", false));
        assertTrue(five.isSelected());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        while (main.findViewById(R.id.button_delete).isShown()) Device.tap(main, "Delete");
        dial(main, "*97987191");
        call(main);
        assertFalse(App.getPreferences().contains("App.DevMode"));
        assertFalse(five.isSelected());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        while (main.findViewById(R.id.button_delete).isShown()) Device.tap(main, "Delete");
        dial(main, "*6636");
        call(main);
        assertFalse(App.getPreferences().contains("App.Username"));
        // Confirming the dialog after the username was removed finishes MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(main.isFinishing());
    }
}
