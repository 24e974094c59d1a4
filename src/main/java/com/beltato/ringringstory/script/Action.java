/*
 * Script statement for take, play (at once or after some minutes) and cancel lines. parse looks
 * media up in the script, so setScript must come before it, and run hands the work to the
 * ActionListener, which must be set first. Only cancel completes by itself; for the other forms
 * the listener gets this Action as sender, and completion waits for a call to its finish().
 */
package com.beltato.ringringstory.script;

import android.util.Log;

// play MEDIA [after N minute] | cancel MEDIA | take TYPE from PATH to VAR
public class Action extends Statement {
    private String[] words;
    private Media media;
    private ActionListener actionListener;
    private OnStatementCompletedListener completedListener;

    @Override
    public void setActionListener(ActionListener listener){
        actionListener = listener;
    }

    @Override
    public boolean parse(String[] words){
        this.words = words;
        // The six words of take are read at positions 1, 3 and 5; the joining words at 2 and 4 are
        // not checked.
        if (words[0].equals("take")) return words.length == 6;
        // && binds tighter than ||: a line fails when it is neither play nor cancel, or when no
        // media name follows.
        if (!words[0].equals("play") && !words[0].equals("cancel") || words.length < 2) return false;

        media = script.get().mediaWithName(words[1]);
        // Accepts "play V2", "cancel V2" or "play V2 after 5 minutes"; the "minute" prefix lets
        // singular and plural through.
        return media != null && (words.length == 2 ||
                words[0].equals("play") && words.length == 5 && words[2].equals("after") && words[3].matches("\\d+") && words[4].startsWith("minute"));
    }

    @Override
    public void run(OnStatementCompletedListener listener){
        completedListener = listener;
        Log.d("SCRIPT", "Run action " + words[0] + " " + words[1]);

        if (words[0].equals("take")) {
            actionListener.playQuiz(this, words[1], words[3], words[5]);
        } else if (words[0].equals("cancel")) {
            actionListener.cancelScheduledMedia(this, media);
            finish();
        } else if (words.length == 5) {
            // Five minutes become 5 * 60 * 1000 = 300000 ms added to the current time.
            actionListener.scheduleMedia(this, media, System.currentTimeMillis() + Long.parseLong(words[3]) * 60 * 1000);
        } else {
            actionListener.playMedia(this, media);
        }
    }

    public void finish(){
        completedListener.onStatementCompleted(this);
    }

    public interface ActionListener {
        void playMedia(Action sender, Media media);
        void scheduleMedia(Action sender, Media media, long when);
        void cancelScheduledMedia(Action sender, Media media);
        void playQuiz(Action sender, String resultType, String relativePath, String resultVar);
    }
}
