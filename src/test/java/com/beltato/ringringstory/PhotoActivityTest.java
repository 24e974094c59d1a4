/*
 * Tests that the profile photo can be picked from the gallery. The profile photo tap opens
 * PhotoActivity pointed at the profile's photo path, and its Gallery button sends a pick intent.
 * The test answers that intent with a real PNG that galleryPicture puts into the media store. It
 * then checks that the saved file is a scaled-down JPEG and that the activity closes.
 * SetupActivityTest reuses galleryPicture.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.beltato.ringringstory.activity.MainActivity;
import com.beltato.ringringstory.activity.PhotoActivity;
import com.beltato.ringringstory.model.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.Device;

public class PhotoActivityTest extends AppTestCase {

    /** Puts a PNG of the given size into the device's gallery. */
    static Uri galleryPicture(Activity activity, int width, int height) throws Exception {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting the row gives a content uri, but no image bytes exist behind it yet.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // The _data column holds the file path the media store gave the new row, so the PNG is
        // written there and a later read through the uri finds real image data.
        Cursor row = activity.getContentResolver().query(picked, new String[]{"_data"}, null, null, null);
        row.moveToFirst();
        File png = new File(row.getString(0));
        // The store's directory may not exist yet, and FileOutputStream fails without it.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // A blank ARGB bitmap of the requested size is enough, since only the dimensions are
            // checked later; PNG is lossless, so the quality value 100 has no effect.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picked;
    }

    @Test
    public void profilePhotoTapPicksFromTheGalleryIntoTheProfilePhoto() throws Exception {
        MainActivity main = ProfileFragmentTest.unlockedProfile();
        main.findViewById(R.id.profile_image_photo).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The photo activity receives the profile's photo path as its target file, so the picked
        // picture lands where Profile reads it.
        assertEquals(Profile.getInstance().photoPath(), opened.getStringExtra("file"));
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, opened).setup().get();

        // The gallery pick reads external storage, so the permission is granted before Gallery is
        // tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Device.tap(photo, "Gallery");
        Intent gallery = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        Uri picked = galleryPicture(photo, 2100, 1050); // a full-size picture: saved at most 1024 wide
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(Profile.getInstance().photoPath())) {
            // Two bytes are read here, which are enough for the file signature check that follows.
            in.read(head);
        }
        // A JPEG file starts with the bytes FF D8, so the saved photo is a JPEG even though a PNG
        // was picked; the two bytes are joined big-endian into one value.
        assertEquals(0xFFD8, (head[0] & 0xFF) << 8 | head[1] & 0xFF);
        // 525 is 2100 divided by 4; halving only once would leave 1050, which is still above 1024.
        assertEquals(525, BitmapFactory.decodeFile(Profile.getInstance().photoPath()).getWidth());
        assertTrue(photo.isFinishing());
    }
}
