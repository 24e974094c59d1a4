/*
 * Tests the first-start setup flow. A fresh main screen launches SetupActivity, whose three steps
 * save the name and location into the profile as the user goes and keep them across Back. The last
 * step registers an account and loads the story list, after which the main screen opens the store.
 * A second test feeds gallery results into setup: a real picture is saved scaled down and shown,
 * while a uri with no picture behind it leaves the saved photo alone. select is shared with
 * ProfileFragmentTest.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltato.ringringstory.activity.MainActivity;
import com.beltato.ringringstory.activity.SetupActivity;
import com.beltato.ringringstory.activity.StoreActivity;
import com.beltato.ringringstory.model.Profile;
import com.beltato.ringringstory.model.StoryList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.Device;

public class SetupActivityTest extends AppTestCase {

    /** A spinner's new selection reaches its listener on the next layout pass. */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // 100 ms of main-looper time are run so that the selection listener's effects are visible
        // when select returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void firstStartStepsThroughSetupRegistersThenOpensTheStore() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no account yet, the main screen starts SetupActivity, and that started intent is
        // used to build it.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        TextView step = setup.findViewById(R.id.text_setup);
        assertEquals("Step 1 of 3", step.getText().toString());

        ((EditText) setup.findViewById(R.id.profile_text_name)).setText("Tom");
        Device.tap(setup, "Next");
        // The location is chosen on step 2; Back and then Next twice must keep it and the name
        // from step 1.
        select(setup.findViewById(R.id.profile_spinner_location), 6);
        Device.tap(setup, "Back");
        assertEquals("Step 1 of 3", step.getText().toString());
        Device.tap(setup, "Next");
        Device.tap(setup, "Next");
        assertEquals("Step 3 of 3", step.getText().toString());
        // Both values are already in the stored profile by step 3, before the last Next.
        JSONObject profile = new JSONObject(App.getPreferences().getString("App.Profile", "{}"));
        assertEquals("Tom", profile.getString("name"));
        assertEquals(6, profile.getInt("location"));

        Device.tap(setup, "Next");
        // The last Next registers in the background, so the test waits for the activity to finish.
        Device.waitFor(setup::isFinishing);
        assertNotNull(App.getPreferences().getString("App.Username", null));
        assertEquals("The Boy Who Cried Wolf", StoryList.getInstance().storyWithId("86001001").getName());

        // Coming back to the main screen after setup now starts the store.
        main.pause().stop().restart().resume();
        assertEquals(StoreActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes a missing picture as a phone does: to nothing
    public void galleryPhotoIsSavedScaledDownAndShownAndAPickWithoutAPictureIsIgnored() throws Exception {
        SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The click handler is called directly with no view.
        setup.pickFromGallery(null);
        Intent gallery = shadowOf(setup).getNextStartedActivityForResult().intent;
        shadowOf(setup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(PhotoActivityTest.galleryPicture(setup, 2100, 1050)));
        // As in PhotoActivityTest, a 2100-wide picture is saved 525 wide, a quarter.
        assertEquals(525, BitmapFactory.decodeFile(Profile.getInstance().photoPath()).getWidth());
        ImageView photo = setup.findViewById(R.id.image_photo);
        // The image view shows the scaled bitmap, not the full-size pick.
        assertEquals(525, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // No row with id 999 was inserted, so this uri has no picture behind it.
        Uri missing = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999");
        shadowOf(setup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(missing));
        // The saved photo is still the earlier 525-wide one, so the empty pick was ignored.
        assertEquals(525, BitmapFactory.decodeFile(Profile.getInstance().photoPath()).getWidth());
    }
}
