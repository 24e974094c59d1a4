/*
 * Replaces the picture at the path in the "file" extra with one from the gallery or the camera,
 * saved as a JPEG no larger than 1024 pixels a side. onCreate sets filePath, which the camera
 * writes into and the save step overwrites, so it must run before either picker. On Android 6.0
 * and later each button asks for its missing permission, and onRequestPermissionsResult reopens
 * the same picker once it is granted. onActivityResult decodes the picture, saves it and finishes.
 */
package com.beltato.ringringstory.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.beltato.ringringstory.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Picks the profile photo from the gallery or the camera and saves it as JPEG into the "file" extra.
 */
public class PhotoActivity extends Activity {

    /**
     * Each code is both the permission request code and the activity request code, so one value
     * tells which picker to resume and which result came back.
     */
    private static final int INTENT_GALLERY = 1000;
    private static final int INTENT_CAMERA = 1001;

    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        filePath = getIntent().getStringExtra("file");
        // decodeFile returns null when nothing decodable is at the path yet, so the view keeps its
        // layout's image.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.image_photo)).setImageBitmap(bitmap);
        }
    }

    public void pickFromGallery(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, INTENT_GALLERY);
        } else {
            pickFromGallery();
        }
    }

    public void pickFromCamera(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, INTENT_CAMERA);
        } else {
            pickFromCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty array means the request was interrupted, and a denial leaves the screen as it
        // was; only entry 0 is read because each request asks for one permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == INTENT_GALLERY) {
            pickFromGallery();
        } else if (requestCode == INTENT_CAMERA) {
            pickFromCamera();
        }
    }

    void pickFromCamera() {
        File file = new File(filePath);
        Log.d("ASS", "Take photo to:" + file.getPath());
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        } else {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
        }
        startActivityForResult(takePictureIntent, INTENT_CAMERA);
    }

    void pickFromGallery() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, INTENT_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        // For the camera the full-size picture is already at filePath, so only the gallery branch
        // replaces this path.
        String picturePath = filePath;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (requestCode == INTENT_GALLERY) {
            if (data == null || data.getData() == null) return;
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
            if (cursor == null) return;
            int column = cursor.getColumnIndex(filePathColumn[0]);
            // An empty cursor or a missing DATA column leaves the path null; decoding then yields
            // no bitmap, and the method returns below without saving.
            picturePath = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
            cursor.close();
        }
        // The gallery's and the camera's pictures come full-size: scale them down to at most 1024 pixels
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        options.inSampleSize = 1;
        // Doubles the sample size until both sides fit: for 4000 x 3000 the width goes 4000, 2000,
        // 1000, so inSampleSize ends at 4 and the decode is about 1000 x 750. If the bounds pass
        // failed, both sizes are -1 and the loop does not run.
        while (options.outWidth / options.inSampleSize > 1024 || options.outHeight / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        // Without resetting the flag, the second decode would again return only the size.
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
        if (bitmap == null) return;
        try {
            File f = new File(filePath);
            // Creates the folder when it does not exist yet, as before the first save.
            f.getParentFile().mkdirs();
            try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(f))) {
                // Overwrites the target, which for the camera holds the full-size original, with
                // the scaled JPEG at quality 90; try-with-resources closes the stream even when
                // compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return; // not saved: the picker stays open
        }
        finish();
    }
}
