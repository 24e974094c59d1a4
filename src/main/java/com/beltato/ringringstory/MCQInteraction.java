/*
 * Runs a picture quiz. The constructor parses the question XML into question and response-video
 * paths and shuffles the questions. attachToView inflates the quiz layout, downloads every
 * referenced file and loads the click sound. After the download, showNextQuestion takes the next
 * shuffled question, shows its picture beside two other questions' pictures in random slots, and
 * plays its audio. A click picks a response video by correctness and position, and the end of that
 * video calls showNextQuestion again, until a full score is stored and detach frees the players
 * and the view.
 */
package com.beltato.ringringstory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.beltato.ringringstory.model.Achievement;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.script.Action;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public class MCQInteraction {
    private View view;
    /**
     * Root that files are downloaded from; it must be set before attachToView, because
     * downloadContent calls child on it for every path.
     */
    private ServerReference storageReference;
    /**
     * Local folder that downloads are saved under and that the image, audio and video playback
     * read from; each path in the XML is taken relative to it.
     */
    private File storageFolder;
    private BatchDownloader downloader;
    private VideoView videoView;
    private MediaPlayer audioPlayer;
    /**
     * All questions in document order; also the source of distractors and the count a score must
     * reach to be perfect.
     */
    private ArrayList<Question> questions;
    /**
     * Questions still to ask, in shuffled order; showNextQuestion removes them from the front.
     */
    private ArrayList<Question> currentQuestions;
    /**
     * Response video paths keyed by the response name attribute; the click handlers look up
     * Correct, CorrectEnd, CorrectPerfect, Wrong and WrongEnd.
     */
    private HashMap<String,String> responses;
    private ProgressBar progressBar;
    private Story story;
    private Action action;
    private String resultVar;

    /**
     * Number of correct clicks so far, compared with questions.size() for the perfect result.
     */
    private int score;
    private SoundPool soundPool;
    /**
     * SoundPool sample ids by effect name, filled by loadSoundEffects.
     */
    private HashMap<String, Integer> audioIds;

    public void setStorageReference(ServerReference storageReference) {
        this.storageReference = storageReference;
    }

    public void setStorageFolder(File storageFolder) {
        this.storageFolder = storageFolder;
    }

    /**
     * Shared player for response videos; playVideo replaces its completion listener on every
     * answer.
     */
    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Its finish is called when the quiz ends or the download fails, so it must be set before
     * attachToView.
     */
    public void setAction(Action action) {
        this.action = action;
    }

    public MCQInteraction(Story story, String xml, String resultVar) {
        this.story = story;
        this.resultVar = resultVar;
        // parse must run before randomize, which reads the questions list that parse builds.
        parse(xml);

        //Randomize order of questions
        randomize();

        Log.d("ASS", "Has " + currentQuestions.size() + " questions");
        for (Question question : currentQuestions) {
            Log.d("ASS", "Has question: " + question.name + "/" + question.imagePath + "/" + question.audioPath);
        }

        score = 0;
    }

    /**
     * Holds one question: its name attribute and the text of its image and audio elements, both
     * paths relative to storageFolder.
     */
    class Question {
        String name;
        String imagePath;
        String audioPath;
    }

    /**
     * Walks pull-parser events and keeps a stack of open element names, so each text event is
     * credited to its innermost element. A question tag adds to the list made by the questions
     * tag, so the questions element must open first. Any exception is printed and parsing stops,
     * keeping what was read so far.
     */
    private void parse(String xml) {
        Stack<String> tag_stack = new Stack<>();

        String thisResponseName=null;
        Question thisQuestion=null;

        try {
            XmlPullParser   parser = Xml.newPullParser();
            parser.setInput(new StringReader ( xml ));
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_DOCUMENT) {
                    Log.d ("TAG", "Start document");
                } else if(eventType == XmlPullParser.START_TAG) {
                    Log.d ("TAG", "Start tag: " + parser.getName());
                    tag_stack.push(parser.getName());
                    switch (parser.getName()) {
                        case "questions":
                            questions = new ArrayList<>();
                            break;
                        case "question":
                            thisQuestion = new Question();
                            thisQuestion.name = parser.getAttributeValue(null, "name");
                            questions.add(thisQuestion);
                            // falls through: a question tag also starts a fresh response map
                        case "responses":
                            responses = new HashMap<>();
                            break;
                        case "response":
                            thisResponseName = parser.getAttributeValue(null, "name");
                            break;
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    Log.d ("TAG", "End tag: " + parser.getName());
                    // Popping on each end tag keeps peek pointing at the element that encloses the
                    // next text.
                    tag_stack.pop();
                } else if(eventType == XmlPullParser.TEXT) {
                    Log.d ("TAG", "Text: " + parser.getText());
                    // Text under any other element, such as whitespace between tags, matches no
                    // case and is dropped.
                    switch (tag_stack.peek()) {
                        case "image":
                            // Image and audio text always go to the most recently opened question.
                            thisQuestion.imagePath = parser.getText();
                            break;
                        case "audio":
                            thisQuestion.audioPath = parser.getText();
                            break;
                        case "response":
                            responses.put(thisResponseName, parser.getText());
                            break;
                    }
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a random permutation by inserting each question at a uniformly chosen slot. For
     * example, with two questions already placed, nextInt(3) picks slot 0, 1 or 2.
     */
    private void randomize() {
        currentQuestions = new ArrayList<>();
        for (Question question : questions) {
            int pos = new Random().nextInt(currentQuestions.size() + 1);
            currentQuestions.add(pos, question);
        }
    }

    public void attachToView(ViewGroup contentLayout) {
        LayoutInflater inflater = LayoutInflater.from(contentLayout.getContext());
        // Inflated without attaching and then added by hand, with a fresh id; downloadContent and
        // loadSoundEffects both read view, so they must follow this.
        this.view = inflater.inflate(R.layout.view_mcq, contentLayout, false);
        this.view.setId(View.generateViewId());
        contentLayout.addView(this.view);
        downloadContent();
        loadSoundEffects();
    }

    /**
     * Cancels a running download, releases both audio players and removes the quiz view from its
     * parent. The players and view are nulled, so a repeat call skips them.
     */
    public void detach() {
        if (downloader != null) {
            downloader.cancel();
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (view != null) {
            ViewGroup vg = (ViewGroup) view.getParent();
            vg.removeView(view);
            view = null;
        }
    }

    /**
     * Shows the progress panel and downloads every question image and audio plus every response
     * video into storageFolder. fileList and sourceList are filled in step, so index i of one
     * matches index i of the other.
     */
    private void downloadContent() {
        view.findViewById(R.id.mcq_view_options).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.mcq_view_progress).setVisibility(View.VISIBLE);

        progressBar = view.findViewById(R.id.mcq_progress);

        ArrayList<File> fileList = new ArrayList<>();
        ArrayList<ServerReference> sourceList = new ArrayList<>();

        for (Question question : questions) {
            if (question.imagePath != null) {
                fileList.add(new File(storageFolder, question.imagePath));
                sourceList.add(storageReference.child(question.imagePath));
            }
            if (question.audioPath != null) {
                fileList.add(new File(storageFolder, question.audioPath));
                sourceList.add(storageReference.child(question.audioPath));
            }
        }

        // Only the map left by parse is used, which is the one created at the last question or
        // responses start tag.
        for (String path : responses.values()) {
            fileList.add(new File(storageFolder, path));
            sourceList.add(storageReference.child(path));
        }

        downloader = new BatchDownloader();
        downloader.setOnFailureListener(new BatchDownloader.OnFailureListener() {
            @Override
            public void onFailure(Exception error) {
                // Cleared before detach, so detach does not cancel the downloader that has just
                // reported.
                downloader = null;
                detach();
                action.finish();
            }
        }).setOnSuccessListener(new BatchDownloader.OnSuccessListener() {
            @Override
            public void onSuccess(List<File> files) {
                downloader = null;
                view.findViewById(R.id.mcq_view_options).setVisibility(View.VISIBLE);
                view.findViewById(R.id.mcq_view_progress).setVisibility(View.INVISIBLE);

                showNextQuestion();
            }
        }).setOnProgressListener(new BatchDownloader.OnProgressListener() {
            @Override
            public void onProgress(long bytes, long totalBytes, int taskIndex, int taskCount) {
                // A negative total means the size is unknown, so the bar is left as it is.
                if (totalBytes < 0) return;
                // Finished tasks plus the fraction of the current one, over the task count. For
                // example, task 2 at 50 of 100 bytes with 4 tasks gives (2 + 0.5) / 4 = 0.625,
                // which is 62 on a bar with max 100.
                float progress = (taskIndex + bytes * 1f / totalBytes) / taskCount;
                progressBar.setProgress((int)(progress * progressBar.getMax()));
            }
        }).downloadFiles(fileList, sourceList);
    }

    private void showNextQuestion() {
        if (currentQuestions.size() == 0) {
            //No questions left

            if (score >= questions.size()) {
                Achievement achievement = new Achievement(new Date(), story.getId());
                App.getPreferences().edit().putInt(resultVar, 1).putString(App.KEY_NEW_ACHIEVEMENT, achievement.jsonRepresentation()).apply();
            }

            // detach runs before finish so that the players and the view are freed as the quiz
            // ends.
            detach();
            action.finish();
            return;
        }

        // Reverses the hiding done by playVideo for the previous answer.
        view.setVisibility(View.VISIBLE);

        Question thisQuestion = currentQuestions.remove(0);
        // The distractors are the neighbours in document order, wrapping at both ends: with 4
        // questions, index 0 gets indices 3 and 1. With two questions both distractors are the
        // other question, and with one question all three pictures are the same.
        Question thisLeftDistractor = questions.get( (questions.indexOf(thisQuestion) - 1 + questions.size()) % questions.size());
        Question thisRightDistractor = questions.get( (questions.indexOf(thisQuestion) + 1) % questions.size());

        ImageView img1 = view.findViewById(R.id.mcq_image1);
        ImageView img2 = view.findViewById(R.id.mcq_image2);
        ImageView img3 = view.findViewById(R.id.mcq_image3);

        //Randomize order of images
        ArrayList<ImageView> ivList = new ArrayList<>();
        // Inserting the three views at random slots shuffles them, so whichever view lands at
        // index 0 gets the right answer.
        int pos = new Random().nextInt(ivList.size() + 1);
        ivList.add(pos, img1);

        pos = new Random().nextInt(ivList.size() + 1);
        ivList.add(pos, img2);

        pos = new Random().nextInt(ivList.size() + 1);
        ivList.add(pos, img3);

        //Get images back out of the list
        img1 = ivList.get(0);
        img2 = ivList.get(1);
        img3 = ivList.get(2);

        //Assign images to questions
        setImageToView(thisQuestion.imagePath, img1);
        setImageToView(thisLeftDistractor.imagePath, img2);
        setImageToView(thisRightDistractor.imagePath, img3);

        // Rebuilt in the new order; only its members matter for the dimming below.
        ivList = new ArrayList<>();
        ivList.add(img1);
        ivList.add(img2);
        ivList.add(img3);

        // Read after the removal, so it is true only while the final question is shown; it selects
        // the End variants of the responses.
        final boolean isLast = currentQuestions.isEmpty();
        View.OnClickListener correct = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                score += 1;

                String ans = "Correct";
                if (isLast) ans = ans + "End";
                // Replaces the other keys once the score reaches the question count. For example,
                // with 3 questions the third correct click gives 3 >= 3.
                if (score >= questions.size()) ans = "CorrectPerfect";

                // Plays the answer sample at full volume on both channels, priority 0, no loop and
                // normal rate.
                soundPool.play(audioIds.get("answer"), 1, 1, 0, 0, 1);
                playVideo(responses.get(ans));
            }
        };
        View.OnClickListener wrong = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ans = "Wrong";
                if (isLast) ans = ans + "End";
                soundPool.play(audioIds.get("answer"), 1, 1, 0, 0, 1);
                playVideo(responses.get(ans));
            }
        };
        img1.setOnClickListener(correct);
        img2.setOnClickListener(wrong);
        img3.setOnClickListener(wrong);

        // The pictures stay dimmed and unclickable until playAudio's completion listener restores
        // them.
        for (ImageView iv : ivList) {
            iv.setAlpha(0.25f);
            iv.setClickable(false);
        }

        playAudio(thisQuestion.audioPath);
    }

    /**
     * Prepares the local file synchronously and plays it. On completion the player releases itself
     * and all three pictures become fully opaque and clickable, which is the point where the user
     * can answer.
     */
    private void playAudio(String path) {
        Log.d("ASS", "Play audio: " + path);
        File audioFile = new File(storageFolder, path);

        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();

                    // The pictures are looked up again by id because this runs after
                    // showNextQuestion has returned.
                    ArrayList<ImageView> views = new ArrayList<ImageView>() {{
                        add(view.findViewById(R.id.mcq_image1));
                        add(view.findViewById(R.id.mcq_image2));
                        add(view.findViewById(R.id.mcq_image3));
                    }};

                    for (ImageView view : views) {
                        view.setAlpha(1f);
                        view.setClickable(true);
                    }
                }
            });
            audioPlayer.setDataSource(audioFile.getAbsolutePath());
            audioPlayer.prepare();
            audioPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // without the question's audio the answers are offered at once
            audioPlayer.release();
            for (int id : new int[]{R.id.mcq_image1, R.id.mcq_image2, R.id.mcq_image3}) {
                view.findViewById(id).setAlpha(1f);
                view.findViewById(id).setClickable(true);
            }
        }
    }

    /**
     * Hides the quiz and plays the response video in the shared view; its completion calls
     * showNextQuestion, which is what moves the quiz to the next question.
     */
    private void playVideo(String path) {
        view.setVisibility(View.INVISIBLE);

        File videoFile = new File(storageFolder, path);
        Log.d("ASS", "Play response from " + videoFile.getAbsolutePath());

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                showNextQuestion();
            }
        });

        videoView.setVideoPath(videoFile.getAbsolutePath());
        videoView.start();
    }

    private void setImageToView(String path, ImageView imageView) {
        File imageFile = new File(storageFolder, path);
        // decodeFile returns null for a missing or undecodable file, which leaves the view without
        // an image.
        Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        imageView.setImageBitmap(imageBitmap);
    }

    /**
     * Replaces any previous pool with one that plays up to 5 sonification streams at once. load
     * returns a sample id at once and decodes the sample in the background.
     */
    private void loadSoundEffects() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        audioIds = new HashMap<>();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(audioAttributes)
                .build();
        audioIds.put("perfect", soundPool.load(view.getContext(), R.raw.sf6, 1));
        audioIds.put("answer", soundPool.load(view.getContext(), R.raw.beep4, 1));
    }

}
