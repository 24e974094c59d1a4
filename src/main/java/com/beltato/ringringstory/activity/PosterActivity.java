/*
 * Shows one achievement poster and lets the user share it as an image. The achievement arrives as
 * a JSON string in the "achievement" extra, is parsed in onCreate and drawn into the poster
 * ImageView in onStart. Share first gets write permission for external storage on API 23 and
 * later, then saves the shown bitmap to the media store and offers it through a send chooser; Done
 * just finishes.
 */
package com.beltato.ringringstory.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.model.Achievement;

import org.json.JSONObject;

public class PosterActivity extends Activity {

    /**
     * Stays null when there are no extras or parsing fails, and onStart then leaves the poster
     * empty.
     */
    Achievement achievement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poster);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWithPermission();
            }
        });
        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            try {
                // Any exception while reading or parsing the extra is printed and leaves the
                // achievement null rather than closing the screen.
                achievement = new Achievement(new JSONObject(bundle.getString("achievement")));
            } catch (Exception e) {
                e.printStackTrace();
                achievement = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (achievement!=null) {
            ImageView imageView = findViewById(R.id.image_poster);
            // Drawing in onStart repeats each time the activity becomes visible again, not just
            // once after creation.
            achievement.drawToView(imageView);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1001 is the request code used in shareWithPermission; a denial or an empty result does
        // nothing.
        if (requestCode == 1001) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Share the poster.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        share();
                    }
                });
            }
        }
    }

    private Uri getImageUri(Context inContext, Bitmap inImage) {
        // insertImage adds the bitmap to the device image collection under the title "poster" and
        // returns its content URI as a string, so each share adds another copy.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "poster", null);
        return Uri.parse(path);
    }

    void shareWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Request the permission to write to external storage.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                        1001);
            } else {
                // Permission is already granted.
                share();
            }
        } else {
            // Permission is already granted.
            share();
        }
    }

    private void share() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("image/*");

        ImageView imageView = findViewById(R.id.image_poster);
        // Shares whatever the ImageView currently shows, which must be a BitmapDrawable or the
        // cast throws.
        Uri imagePath = getImageUri(App.getAppContext(), ((BitmapDrawable)imageView.getDrawable()).getBitmap());
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imagePath);
        try {
            // If no app can take the send intent, the error is printed and the user stays on the
            // poster.
            startActivity(Intent.createChooser(shareIntent, "My Achievement"));
        } catch (ActivityNotFoundException err) {
            err.printStackTrace();
        }
    }

}
