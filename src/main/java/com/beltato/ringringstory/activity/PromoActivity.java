/*
 * Plays a promotional incoming call for a story the user doesn't own. A looping ring and the
 * caller's details show first, then after a delay the story's promo video is downloaded and played
 * scaled to cover the screen, with a buy button that leads to RedeemActivity. The story id comes
 * from the "story" extra and is looked up in StoryList, and loadVideo finishes the activity when
 * there is no match. The sound pool is rebuilt in each onStart and released in onStop, which also
 * cancels a pending download, while onPause ends the screen, so leaving it never resumes the
 * promo.
 */
package com.beltato.ringringstory.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltato.ringringstory.Downloader;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.model.StoryList;

import java.io.File;
import java.util.HashMap;

public class PromoActivity extends Activity {

    SoundPool soundPool;
    HashMap<String, Integer> audioIds;
    /**
     * Stream id that soundPool.play returns for the ringing loop, kept so the prepared listener
     * can stop that loop when the video is ready.
     */
    int ringStream;
    /**
     * Non-null only while the promo video download runs, so onStop can cancel it.
     */
    Downloader pendingDownload;

    Story story;

    VideoView videoView;
    ImageView imageView;
    Button buyButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promo);

        videoView = findViewById(R.id.promo_video);
        imageView = findViewById(R.id.promo_image);
        buyButton = findViewById(R.id.button_buy);
        cancelButton = findViewById(R.id.button_cancel);

        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            ImageView storyImage = findViewById(R.id.image_photo);
            TextView textView = findViewById(R.id.text_number);
            TextView storyName = findViewById(R.id.text_story);
            ImageView storyThumb = findViewById(R.id.image_story);

            String number = bundle.getString("story", "");
            // The raw number shows first and is replaced by the reader's name when the story is
            // found.
            textView.setText(getResources().getString(R.string.calling_n, number));
            story = StoryList.getInstance().storyWithId(number);
            if (story!=null) {
                textView.setText(getResources().getString(R.string.calling_n, story.getReader()));
                story.setReaderThumbImage(storyImage);  // Load image again.
                storyName.setText(story.getName());
                storyThumb.setImageBitmap(null);
                story.setStoryThumbImage(storyThumb);  // Load image again.
            }
        }

        loadVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (soundPool != null) soundPool.autoPause();
        // endCall finishes the activity, so any interruption closes the promo instead of pausing
        // it.
        endCall(null);
    }

    void loadVideo() {
        // Finishing here lets the code below use story without null checks.
        if (story==null) {
            finish();
            return;
        }

        // The buy button stays hidden until the video is prepared, and the image until the video
        // completes.
        buyButton.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)videoView.getLayoutParams();
                // Scale the video to cover the whole screen, keeping its aspect ratio.
                if (width*videoHeight > height*videoWidth) {
                    params.width = width;
                    params.height = params.width*videoHeight/videoWidth;
                } else {
                    params.height = height;
                    params.width = params.height*videoWidth/videoHeight;
                }
                // Once the video is ready the ringing stops, the caller and story layouts hide and
                // the buy button appears.
                soundPool.stop(ringStream);
                findViewById(R.id.layout_callee).setVisibility(View.GONE);
                findViewById(R.id.layout_story).setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // When the video ends, the story thumbnail that loadVideo loaded into imageView
                // replaces it.
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        });

        // The two-second delay keeps the ringing caller screen up before the download starts;
        // isFinishing skips the download if the activity is already closing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                pendingDownload = new Downloader();
                // The file is saved as promo.mp4 in the story's storage folder, taken from the
                // child of the same name in the story's remote storage. On success the cancel
                // button appears and the file plays; on failure the activity finishes.
                pendingDownload.setOnSuccessListener(new Downloader.OnSuccessListener() {
                    @Override
                    public void onSuccess(File file) {
                        pendingDownload = null;
                        cancelButton.setVisibility(View.VISIBLE);
                        videoView.setVideoPath(file.getAbsolutePath());
                        videoView.start();
                    }
                }).setOnFailureListener(new Downloader.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        pendingDownload = null;
                        finish();
                    }
                }).downloadFile(new File(story.getStorageFolder(), "promo.mp4"), story.getStorage().child("promo.mp4"));
            }
        }, 2000);


        // Loads the thumbnail now while imageView is hidden, so it is ready when the completion
        // listener shows it.
        story.setStoryThumbImage(imageView);
    }

    public void buy(View view) {
        // Stops playback before leaving, whether the user buys or ends the call.
        if (videoView!=null) videoView.stopPlayback();

        Intent intent = new Intent(PromoActivity.this, RedeemActivity.class);
        startActivity(intent);

        finish();
    }

    public void endCall(View view) {
        if (videoView!=null) videoView.stopPlayback();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sounds are loaded again on each start because onStop releases the pool.
        loadSoundEffects();
        Integer id = audioIds.get("ring");
        // Sample ids come from SoundPool.load; a missing "ring" entry falls back to 0.
        int ringId = id!=null? id : 0;
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Plays only when the ring sample loads with status 0, meaning success, and only
                // when no video is playing, so the ring never sounds over the promo. Loop -1
                // repeats it until stream ringStream is stopped.
                if (sampleId == ringId) {
                    if (status == 0) {
                        if (videoView==null || !videoView.isPlaying()) ringStream = soundPool.play(ringId, 1, 1, 0, -1, 1);
                    }
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (soundPool != null) {
            // Releasing frees every loaded sample; nulling the field lets onPause and
            // loadSoundEffects skip the released pool.
            soundPool.release();
            soundPool = null;
        }
        if (pendingDownload != null) {
            pendingDownload.cancel();
            pendingDownload = null;
        }
    }

    void loadSoundEffects() {
        // Any earlier pool is released first, so restarting never leaves two pools holding
        // samples.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        audioIds = new HashMap<>();

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Up to five sounds can play at once, with sonification attributes so they are treated as
        // interface sounds rather than media.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(attributes)
                .build();
        audioIds.put("ring", soundPool.load(this, R.raw.ringing, 1));
        audioIds.put("end", soundPool.load(this, R.raw.end_call, 1));
    }

}
