/*
 * Runs a simulated phone call for a story. It shows the caller's details and loops a ring tone,
 * then either places the call itself (no "media" extra) or waits for the user to answer an
 * incoming call for a named media item. Once the story's script loads, a Rule runs with this
 * activity as both its rule listener and action listener, so the script drives playback through
 * playMedia, scheduleMedia, cancelScheduledMedia and playQuiz. Each media file is downloaded
 * first, with a progress panel and looping loading music; once playback is prepared, a call timer
 * starts and the video feed shrinks into a corner. Pausing the activity ends the call, and onStop
 * releases the sound pool, players, pending download and quiz interaction.
 */
package com.beltato.ringringstory.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.Downloader;
import com.beltato.ringringstory.MCQInteraction;
import com.beltato.ringringstory.PlaycountManager;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.ServerReference;
import com.beltato.ringringstory.VideoFeed;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.model.StoryList;
import com.beltato.ringringstory.notification.NotificationHandler;
import com.beltato.ringringstory.script.Action;
import com.beltato.ringringstory.script.Media;
import com.beltato.ringringstory.script.Rule;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class CallActivity extends Activity implements Rule.RuleListener, Action.ActionListener {
    /**
     * Stays null when the intent has no extras or no story matches the number; several paths below
     * branch on that.
     */
    Story story;
    /**
     * Null means an outgoing call (see isCalling); otherwise it names the media that acceptCall
     * asks the script to play.
     */
    String calledMedia;
    TextView durationText;
    TextView endText;
    TextView statusText;
    ProgressBar progressBar;
    /**
     * The action whose audio or video is playing; the completion listeners in playMedia finish it
     * so the script can continue.
     */
    Action currentAction;

    /**
     * Non-null only while a media or quiz download is in flight; success handlers clear it, and
     * playLoadingMusic and rootTapped read it to tell whether loading is still going on.
     */
    Downloader pendingDownload;
    Handler handler;
    VideoView videoView;
    /**
     * Added to the current playback position when the timer in onMediaPlayerPrepared computes
     * elapsed time.
     */
    int runningDuration = 0;
    VideoFeed videoFeed;
    MediaPlayer audioPlayer;
    MediaPlayer loadingPlayer;
    /**
     * Rebuilt in every onStart by loadSoundEffects and released and nulled in onStop.
     */
    SoundPool soundPool;
    /**
     * Maps the keys "ring", "hang" and "end" to the sample ids returned by SoundPool.load.
     */
    HashMap<String, Integer> audioIds;
    /**
     * Stream id of the looping ring tone, kept so any path that connects, rejects or disconnects
     * can stop it.
     */
    int ringStream;
    /**
     * Quiz overlay created by playQuiz; onStop detaches it.
     */
    MCQInteraction interaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        // Without extras no header text or image is filled, story stays null and calledMedia stays
        // null, so the activity behaves as an outgoing call to an unknown number.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            ImageView imgPhoto1 = findViewById(R.id.image_photo);
            ImageView imgPhoto2 = findViewById(R.id.image_photo2);
            TextView tvNumber1 = findViewById(R.id.text_number);
            TextView tvNumber2 = findViewById(R.id.text_number2);
            TextView tvStoryName = findViewById(R.id.text_story);
            ImageView imgStory = findViewById(R.id.image_story);

            // The same "number" extra is both the displayed number and the story id looked up just
            // below.
            String id = extras.getString("number","");
            tvNumber1.setText(getResources().getString(R.string.calling_n, id));
            tvNumber2.setText(id);

            story = StoryList.getInstance().storyWithId(extras.getString("number",""));
            calledMedia = extras.getString("media", null);
            // Chosen before the story check, so the incoming or outgoing button layout appears
            // even when the number matches no story.
            setCallButtonState(isCalling());

            // When a story matches, the reader's name replaces the raw number in both header
            // labels.
            if(story != null) {
                tvNumber2.setText(story.getReader());
                if(isCalling())
                    tvNumber1.setText(getResources().getString(R.string.calling_n, story.getReader()));
                else
                    tvNumber1.setText(getResources().getString(R.string.n_calling_you, story.getReader()));
                story.setReaderThumbImage(imgPhoto1);
                story.setReaderThumbImage(imgPhoto2);
                tvStoryName.setText(story.getName());
                imgStory.setImageBitmap(null);
                story.setStoryThumbImage(imgStory);
            }
        }

        durationText = findViewById(R.id.text_duration);
        endText = findViewById(R.id.text_cancel);
        statusText = findViewById(R.id.text_status_2);
        videoView = findViewById(R.id.video_call);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                Log.d("VIDEO", "Dim = " + player.getVideoWidth() + " x " + player.getVideoHeight());

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int videoWidth = player.getVideoWidth();
                int videoHeight = player.getVideoHeight();

                // Scale the video so it covers the whole screen, keeping its aspect ratio
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                // Compares screen and video aspect ratios by cross-multiplying instead of
                // dividing. For a 1080x1920 screen and a 640x480 video, 1080*480 = 518400 is not
                // greater than 1920*640 = 1228800, so height becomes 1920 and width 1920*640/480 =
                // 2560; the sides then extend past the screen.
                if(size.x *videoHeight > size.y*videoWidth) {
                    params.width = size.x;
                    params.height = params.width * videoHeight / videoWidth;
                }
                else{
                    params.height = size.y;
                    params.width = params.height * videoWidth / videoHeight;
                }

                Log.d("VIDEO", "Dim 2 = " + params.width + " x " + params.height);
                // Video and audio share the same post-prepare handling: hide the loader, start the
                // timer and move the feed.
                onMediaPlayerPrepared(player);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                Log.d("ASS","Error = "+what+"/ extra = "+extra);
                // Returning false leaves the error unhandled here, so VideoView applies its own
                // error handling.
                return false;
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer player, int what, int extra) {
                Log.d("ASS","Info = "+what+"/ extra = "+extra);
                return false;
            }
        });
        videoFeed = findViewById(R.id.videofeed);
        progressBar = findViewById(R.id.progress);

        handler = new Handler();
        // Animates the status dots once per second, cycling "..." to ".  " to ".. " and back to
        // "...". The loop stops rescheduling once videoView is null (set by onNotResponding) or
        // video is playing, and onStop removes it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(videoView == null || videoView.isPlaying()) return;
                String text = statusText.getText().toString();
                String suffix;
                if(text.endsWith("..."))
                     suffix = ".  ";
                else if(text.endsWith(".  "))
                    suffix = ".. ";
                else
                    suffix = "...";
                statusText.setText(getString(R.string.ring_n, suffix));

                handler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Incoming calls always carry a "media" extra naming what the call will play.
     */
    boolean isCalling() {
        return calledMedia == null;
    }

    /**
     * The end-call and answer views are alternatives, so exactly one of them is visible.
     */
    void setCallButtonState(boolean isCall) {
        findViewById(R.id.view_endcall).setVisibility(isCall ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.view_getcall).setVisibility(isCall ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ASS", "onStart");

        // The pool is rebuilt on every start, so the ring sample is loaded again and its load
        // callback below can start the ring.
        loadSoundEffects();

        Integer id = audioIds.get("ring");
        // Falls back to 0 when no "ring" id is stored, so the comparison below still has an int to
        // test.
        final int ringId = id != null ? id : 0;
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Only the ring sample starts playing, and only when it loaded with status 0; loop
                // -1 repeats it until stopped through ringStream.
                if(sampleId == ringId && status == 0)
                    ringStream = soundPool.play(ringId, 1, 1, 0, -1, 1);
            }
        });

        // Outgoing call: the phone rings for 5 seconds before the other side "answers".
        if(isCalling()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Unknown number: the ring stops and the bundled unused clip plays; its
                    // completion, or any exception while creating or starting the player, leads to
                    // onNotResponding.
                    if(story == null) {
                        if(soundPool != null)
                            soundPool.stop(ringStream);
                        try {
                            audioPlayer = MediaPlayer.create(CallActivity.this, R.raw.unused);
                            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    onNotResponding();
                                }
                            });
                            audioPlayer.start();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            onNotResponding();
                        }
                    }
                    else {
                        story.loadScript(new Story.OnScriptLoadedListener() {
                            @Override
                            public void onScriptLoaded(Story s) {
                                // The script may finish loading after the activity is already
                                // closing; nothing further happens then.
                                if(isFinishing()) return;
                                if(soundPool != null)
                                    soundPool.stop(ringStream);

                                // With no script or no runnable rule, the call is treated as
                                // unanswered.
                                Rule runnableRule = s.getScript() != null ? s.getScript().getRunnableRule() : null;
                                if(runnableRule != null)
                                    runnableRule.run(CallActivity.this, CallActivity.this);
                                else
                                    onNotResponding();
                            }
                        });
                    }
                }
            }, 5000);
        }
        else {
            // Incoming call: the answer view stays hidden until the script has loaded, so
            // acceptCall only runs once a script can be asked for a playback rule.
            findViewById(R.id.view_getcall).setVisibility(View.INVISIBLE);
            if(story == null) {
                // Unknown story on an incoming call disconnects at once.
                soundPool.stop(ringStream);
                onNotResponding();
            }
            else {
                story.loadScript(new Story.OnScriptLoadedListener() {
                    @Override
                    public void onScriptLoaded(Story s) {
                        findViewById(R.id.view_getcall).setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ASS", "onPause");

        // Pausing streams and downloads comes before endCall, so leaving the screen always
        // finishes the call.
        if(soundPool != null)
            soundPool.autoPause();

        if(videoFeed != null)
            videoFeed.stop();

        if(pendingDownload != null)
            pendingDownload.pause();

        if(videoView != null)
            videoView.pause();

        endCall(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ASS", "onResume");

        // Mirrors each step of onPause.
        if(soundPool != null)
            soundPool.autoResume();

        if(videoFeed != null)
            videoFeed.start();

        if(pendingDownload != null)
            pendingDownload.resume();

        if(videoView != null)
            videoView.resume();
    }

    @Override
    protected void onStop() {
        Log.d("ASS", "onStop");

        // Drops every runnable posted here: status dots, the delayed answer, the timer, delayed
        // endCall and button hiding.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);

        if(soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if(loadingPlayer != null) {
            loadingPlayer.stop();
            loadingPlayer.release();
            loadingPlayer = null;
        }

        if(videoView != null)
            videoView.stopPlayback();

        if(pendingDownload != null) {
            pendingDownload.cancel();
            pendingDownload = null;
        }

        if(audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }


        if(interaction != null) {
            interaction.detach();
            interaction = null;
        }

        // super.onStop runs last, after every resource has been released.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Nulling these fields makes later callbacks see null; the progress listeners and download
        // success handlers check for that before touching views.
        super.onDestroy();
        videoView = null;
        videoFeed = null;
        progressBar = null;
        durationText = null;
        endText = null;
        statusText = null;
        story = null;
        currentAction = null;
        handler = null;
    }

    /**
     * Called from both video and audio prepare. It hides the progress bar's parent panel, stops
     * loading music, resets the timer to 00:00, relabels the cancel text and shrinks the video
     * feed.
     */
    void onMediaPlayerPrepared(MediaPlayer player) {
        ((ViewGroup) progressBar.getParent()).setVisibility(View.GONE);
        if(loadingPlayer != null) {
            loadingPlayer.stop();
            loadingPlayer.release();
            loadingPlayer = null;
        }

        durationText.setVisibility(View.VISIBLE);
        durationText.setText(String.format(Locale.US, "%02d:%02d", 0, 0));
        endText.setText(R.string.end_call);
        statusText.setVisibility(View.INVISIBLE);

        animateVideoFeed();

        // Every 500 ms, elapsed time is runningDuration plus the position of whichever player is
        // playing. For example, 75400 ms becomes 75 s, shown as "01:15". When neither player
        // plays, the value is -1 and the loop stops rescheduling.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int duration;
                if(videoView != null && videoView.isPlaying())
                    duration = runningDuration + videoView.getCurrentPosition();
                else if(audioPlayer != null && audioPlayer.isPlaying())
                    duration = runningDuration + audioPlayer.getCurrentPosition();
                else
                    duration = -1;

                if(duration >= 0) {
                    duration /= 1000;
                    int minutes = duration / 60;
                    int seconds = duration % 60;
                    durationText.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
                    handler.postDelayed(this,500);
                }
            }
        }, 500);
    }

    /**
     * Runs when the script's rule starts: the caller and story panels disappear and the end-call
     * button shows, then fades out after 2 seconds.
     */
    void onCallConnected() {
        findViewById(R.id.layout_callee).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_story).setVisibility(View.INVISIBLE);
        setCallButtonState(true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCallButton();
            }
        }, 2000);
    }

    void onNotResponding() {
        if(isFinishing()) return;

        // Nulling videoView also ends the status-dot loop and makes video download success skip
        // playback.
        videoView = null;
        ((TextView) findViewById(R.id.text_status_2)).setText(R.string.disconnected);
        // Plays the "hang" tone, shows "disconnected" and finishes 3 seconds later, giving the
        // tone time to play.
        soundPool.play(audioIds.get("hang"), 1, 1, 0, 0,1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                endCall(null);
            }
        }, 3000);
    }


    /**
     * Serves both as a click handler and as an internal call with a null view; either way it
     * finishes the activity.
     */
    public void endCall(View view) {
        finish();
    }

    /**
     * Fades the end-call view to fully transparent over 500 ms and disables the cancel button;
     * showCallButton undoes both.
     */
    void hideCallButton() {
        findViewById(R.id.view_endcall).animate().alpha(0).setDuration(500);
        findViewById(R.id.button_cancel).setEnabled(false);
    }

    void showCallButton() {
        View v = findViewById(R.id.view_endcall);
        v.setEnabled(true);
        v.animate().alpha(1).setDuration(250);
        findViewById(R.id.button_cancel).setEnabled(true);
    }

    /**
     * A tap always reveals the end-call button; it hides again after 2 seconds only while audio,
     * video or a download is active, otherwise it stays visible.
     */
    public void rootTapped(View view) {
        showCallButton();

        if((videoView == null || !videoView.isPlaying()) && (audioPlayer == null || !audioPlayer.isPlaying()) && pendingDownload == null)
            return;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCallButton();
            }
        }, 2000);
    }

    /**
     * Moves the video feed to the top-end corner with 20 px margins and a 210 px width. Its height
     * keeps the feed's current proportions: a 1080x1920 feed gets 210*1920/1080 = 373 px. The
     * change animates over 500 ms. Nothing happens unless the feed's parent is a ConstraintLayout.
     */
    void animateVideoFeed() {
        if(!(videoFeed.getParent() instanceof ConstraintLayout)) return;
        ConstraintLayout container = (ConstraintLayout) videoFeed.getParent();

        ConstraintSet cs = new ConstraintSet();
        cs.clone(container);
        cs.setMargin(R.id.videofeed, ConstraintSet.TOP, 20);
        cs.setMargin(R.id.videofeed, ConstraintSet.END, 20);
        cs.setHorizontalBias(R.id.videofeed, 1);
        cs.setVerticalBias(R.id.videofeed, 0);
        cs.constrainWidth(R.id.videofeed,210);
        cs.constrainHeight(R.id.videofeed, 210*videoFeed.getHeight()/videoFeed.getWidth());

        AutoTransition transition = new AutoTransition();
        transition.setDuration(500);
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        TransitionManager.beginDelayedTransition(container, transition);

        cs.applyTo(container);
    }


    /**
     * Releases any previous pool before building a new one with up to 5 simultaneous streams and
     * sonification attributes, then queues the ring, hang and end samples for asynchronous
     * loading.
     */
    void loadSoundEffects() {
        if(soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        audioIds = new HashMap<>();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attributes).build();

        audioIds.put("ring", soundPool.load(this, R.raw.ringing, 1));
        audioIds.put("hang", soundPool.load(this, R.raw.invalid, 1));
        audioIds.put("end", soundPool.load(this, R.raw.end_call, 1));
    }


    /**
     * Stops the ring before finishing, so it does not keep sounding during the close.
     */
    public void rejectCall(View view) {
        soundPool.stop(ringStream);
        endCall(view);
    }

    /**
     * Asks the script for a rule that plays calledMedia. The answer view is made visible again
     * only from the script-loaded callback, so story is set by the time this runs. Without a
     * script or a rule, the call is treated as unanswered.
     */
    public void acceptCall(View view) {
        soundPool.stop(ringStream);
        Rule rule = story.getScript() != null ? story.getScript().createPlaybackRule(calledMedia) : null;
        if(rule != null)
            rule.run(CallActivity.this, CallActivity.this);
        else
            onNotResponding();
    }


    /**
     * The rule starting is the moment the call counts as connected.
     */
    @Override
    public void onRuleStarted(Rule rule) {
        onCallConnected();
    }

    /**
     * Hides the video, plays the "end" tone, shows "call ended" with the button visible, and
     * finishes 1 second later.
     */
    @Override
    public void onRuleCompleted(Rule rule) {
        videoView.setVisibility(View.INVISIBLE);
        soundPool.play(audioIds.get("end"), 1, 1, 0, 0,1);
        durationText.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.call_ended);
        showCallButton();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                endCall(null);
            }
        }, 1000);
    }

    /**
     * Dispatches on media.type. Video and audio remember sender so their completion finishes it;
     * any other type finishes sender at once so the script is not blocked.
     */
    @Override
    public void playMedia(final Action sender, final Media media) {
        final boolean devMode = App.getPreferences().getBoolean(App.KEY_DEVMODE, false);
        switch (media.type) {
            case "video":
                currentAction = sender;
                Log.d("SCRIPT","Activity play video: "+media.relativePath);
                // In dev mode, a zero-duration completion is recorded immediately and the
                // completion listener skips recording; otherwise the real duration is recorded
                // when playback completes.
                if(devMode)
                    PlaycountManager.getInstance().recordCompletion(media, 0);

                MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if(!devMode)
                            PlaycountManager.getInstance().recordCompletion(media, mediaPlayer.getDuration());
                        if(currentAction != null)
                            currentAction.finish();
                    }
                };
                // Video replaces the audio-only callee panel with the video feed.
                videoFeed.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_callee_audio).setVisibility(View.GONE);
                playVideo(media, listener);
                break;

            case "audio":
                currentAction = sender;
                Log.d("SCRIPT","Activity play audio: "+media.relativePath);
                // Audio always records the playcount with the player's duration on completion,
                // whatever the dev-mode setting.
                playAudio(media, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        PlaycountManager.getInstance().recordCompletion(media, mediaPlayer.getDuration());
                        if(currentAction != null)
                            currentAction.finish();
                    }
                });
                break;

            default:
                sender.finish();
        }
    }

    @Override
    public void scheduleMedia(Action sender, Media media, long when) {
        NotificationHandler.getInstance().scheduleCall(story.getId(), media.name, when);
        sender.finish();
    }

    @Override
    public void cancelScheduledMedia(Action sender, Media media) {
        NotificationHandler.getInstance().cancelCall(story.getId(), media.name);
    }

    /**
     * Clears any earlier completion listener first, so it cannot fire before the new file's
     * listener is set.
     */
    void playVideo(Media media, MediaPlayer.OnCompletionListener completionListener) {
        videoView.setOnCompletionListener(null);
        ((ViewGroup) progressBar.getParent()).setVisibility(View.GONE);

        // The local copy lives under the story's storage folder at the same relative path as the
        // remote file.
        final File file = new File(story.getStorageFolder(), media.relativePath);
        ServerReference fileRef = story.getStorage().child(media.relativePath);

        pendingDownload = new Downloader();
        pendingDownload.setOnStartListener(new Downloader.OnStartListener() {
            @Override
            public void onStart() {
                ((ViewGroup) progressBar.getParent()).setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                playLoadingMusic();
            }
        })
        .setOnSuccessListener(new Downloader.OnSuccessListener() {
            @Override
            public void onSuccess(File file) {
                // Cleared before playback starts; playLoadingMusic checks this field, so loading
                // music that arrives late will not start.
                pendingDownload = null;
                if(videoView != null) {
                    videoView.setOnCompletionListener(completionListener);
                    videoView.setVideoPath(file.getAbsolutePath());
                    videoView.start();
                }
            }
        }).setOnFailureListener(new Downloader.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("ASS", "Fail lol");
                e.printStackTrace();
                onNotResponding();
            }
        }).setOnProgressListener(new Downloader.OnProgressListener() {
            @Override
            public void onProgress(long current, long max) {
                // Scales bytes to the bar's range in long arithmetic before casting. For example,
                // 3,000,000 of 12,000,000 bytes with a max of 100 gives 25.
                if(progressBar != null)
                    progressBar.setProgress((int)(current * progressBar.getMax() / max));
            }
        }).downloadFile(file, fileRef);
    }

    /**
     * Releases any previous audio player so only one audio player exists at a time.
     */
    void playAudio(Media media, MediaPlayer.OnCompletionListener completionListener) {
        if(audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }

        ((ViewGroup) progressBar.getParent()).setVisibility(View.GONE);

        final File file = new File(story.getStorageFolder(), media.relativePath);
        ServerReference fileRef = story.getStorage().child(media.relativePath);

        pendingDownload = new Downloader();
        pendingDownload.setOnStartListener(new Downloader.OnStartListener() {
            @Override
            public void onStart() {
                ((ViewGroup) progressBar.getParent()).setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                playLoadingMusic();
            }
        }).setOnSuccessListener(new Downloader.OnSuccessListener() {
            @Override
            public void onSuccess(File file) {
                pendingDownload = null;
                try {
                    // prepare() runs synchronously, so the prepared listener fires before the try
                    // block ends. It then swaps the video feed for the audio callee panel and
                    // starts playback.
                    audioPlayer = new MediaPlayer();
                    audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            onMediaPlayerPrepared(mediaPlayer);
                            videoFeed.setVisibility(View.INVISIBLE);
                            findViewById(R.id.layout_callee_audio).setVisibility(View.VISIBLE);
                            mediaPlayer.start();
                        }
                    });
                    audioPlayer.setOnCompletionListener(completionListener);
                    audioPlayer.setDataSource(file.getAbsolutePath());
                    audioPlayer.prepare();
                }
                catch (Exception e) {
                    // A failed setup releases the half-built player and disconnects the call.
                    e.printStackTrace();
                    audioPlayer.release();
                    audioPlayer = null;
                    onNotResponding();
                }
            }
        }).setOnFailureListener(new Downloader.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("ASS", "Fail lol");
                e.printStackTrace();
                onNotResponding();
            }
        }).setOnProgressListener(new Downloader.OnProgressListener() {
            @Override
            public void onProgress(long current, long max) {
                if(progressBar != null)
                    progressBar.setProgress((int)(current * progressBar.getMax() / max));
            }
        }).downloadFile(file, fileRef);
    }

    @Override
    public void playQuiz(Action sender, String resultType, String relativePath, String resultVar) {
        Log.d("ASS","Play quiz");
        final ServerReference fileRef = story.getStorage().child(relativePath);

        pendingDownload = new Downloader(); // cancelled if the call stops first
        pendingDownload.setOnSuccessListener(new Downloader.OnSuccessListener() {
            @Override
            public void onSuccess(File file) {
                pendingDownload = null;
                interaction = new MCQInteraction(story, App.readFromFile(file), resultVar);
                interaction.setStorageReference(fileRef.getParent());
                interaction.setStorageFolder(new File(story.getStorageFolder(), "assets/Interactions"));
                interaction.setVideoView(videoView);
                interaction.setAction(sender);
                interaction.attachToView(findViewById(R.id.root));
            }
        }).setOnFailureListener(new Downloader.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // A failed quiz download closes the activity directly, without the "disconnected"
                // sequence that media failures get.
                finish();
            }
        }).downloadFile(new File(story.getStorageFolder(), relativePath), fileRef);
    }

    /**
     * Stops any previous loading music, then tries the story's own loading.mp3. If that download
     * fails, one of three bundled connecting clips is chosen at random. Either way music starts,
     * looping, only if a media download is still pending; onMediaPlayerPrepared and onStop stop
     * it.
     */
    void playLoadingMusic() {
        if(loadingPlayer != null) {
            loadingPlayer.stop();
            loadingPlayer.release();
            loadingPlayer = null;
        }

        final File file = new File(story.getStorageFolder(), "loading.mp3");
        ServerReference fileRef = story.getStorage().child("loading.mp3");

        new Downloader().setOnSuccessListener(new Downloader.OnSuccessListener() {
            @Override
            public void onSuccess(File file) {
                if(pendingDownload != null) {
                    loadingPlayer = MediaPlayer.create(CallActivity.this, Uri.fromFile(file));
                    loadingPlayer.setLooping(true);
                    loadingPlayer.start();
                }
            }
        }).setOnFailureListener(new Downloader.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(pendingDownload != null) {
                    int[] randomIds = {R.raw.connecting_1, R.raw.connecting_2, R.raw.connecting_3};
                    loadingPlayer = MediaPlayer.create(CallActivity.this, randomIds[new Random().nextInt(randomIds.length)]);
                    loadingPlayer.setLooping(true);
                    loadingPlayer.start();
                }
            }
        }).downloadFile(file, fileRef);
    }
}
