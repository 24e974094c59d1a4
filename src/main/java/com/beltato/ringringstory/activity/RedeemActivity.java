/*
 * Runs a two-step flow for redeeming a code for stories. In step one the user types a code and
 * next() starts RedeemListTask, which fetches the stories that code covers. If any of those
 * stories are not yet owned, they are listed in step two. submit() then starts RedeemTask, which
 * redeems the code and marks each matching unowned story as purchased in the StoryList singleton.
 * Both tasks take the username twice and then the code, do their network work off the main thread,
 * and call the attached listeners from onPostExecute, so listeners must be set before execute().
 */
package com.beltato.ringringstory.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.NetworkUtils;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.ServerReference;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.model.StoryList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedeemActivity extends Activity {

    /**
     * These two views are the activity's only record of which step is showing. Exactly one of them
     * is visible at a time, and back() reads stepTwoView's visibility to decide whether to step
     * back or close.
     */
    View stepOneView;
    View stepTwoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);

        stepOneView = findViewById(R.id.view_step1);
        stepTwoView = findViewById(R.id.view_step2);

        // Always start on the code-entry step, even if the layout declares other visibility.
        stepOneView.setVisibility(View.VISIBLE);
        stepTwoView.setVisibility(View.GONE);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    public void next(View v) {

        // Falls back to an empty string when no username is stored, and that value is still sent
        // to the token request.
        String username = App.getPreferences().getString(App.KEY_USERNAME, "");

        // Get the redeem code
        EditText field_code = findViewById(R.id.field_code);
        String code = field_code.getText().toString();

        // Focus is cleared and the soft keyboard dismissed before the request starts, so the
        // keyboard is down when the progress view or a dialog appears.
        field_code.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field_code.getWindowToken(), 0);

        final View progressView = findViewById(R.id.view_progress);


        // The progress view shown here is hidden again in both the failure and success callbacks,
        // so any new outcome path must hide it too.
        progressView.setVisibility(View.VISIBLE);
        new RedeemListTask()
                .addOnFailureListener(new ServerReference.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        progressView.setVisibility(View.GONE);

                        new AlertDialog.Builder(RedeemActivity.this)
                                .setTitle("Error")
                                .setMessage("Could not retrieve the redeem code.")
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                })
                .addOnSuccessListener(new RedeemListTask.OnSuccessListener() {
                    @Override
                    public void onSuccess(List<Story> stories) {
                        progressView.setVisibility(View.GONE);

                        // Only stories not already owned are offered. For example, if a code
                        // covers three stories and two are owned, step two lists one; if all three
                        // are owned, the alert below is shown and the flow stays on step one.
                        List<Story> storiesToRedeem = new ArrayList<>();
                        for (Story story : stories) {
                            if (!story.isOwned())
                                storiesToRedeem.add(story);
                        }

                        if (storiesToRedeem.size() > 0) {
                            loadStories(storiesToRedeem);
                            stepTwoView.setVisibility(View.VISIBLE);
                            stepOneView.setVisibility(View.GONE);

                        } else {
                            new AlertDialog.Builder(RedeemActivity.this)
                                    .setTitle("Alert")
                                    .setMessage("You have redeemed all books in this code.")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                })
                .execute(username, username, code);
    }

    /**
     * Rebuilds the list in step two with one row per story. The list is cleared first, so calling
     * next() again does not stack duplicate rows.
     */
    void loadStories(List<Story> stories) {
        // Get the view group
        ViewGroup storiesView = findViewById(R.id.view_stories);

        // Remove all book views if any
        storiesView.removeAllViews();

        // Build the views
        for (Story story : stories) {
            // Inflating with attachToRoot false gives the row the parent's layout params, and the
            // row is then added explicitly on the next line.
            View view = LayoutInflater.from(this).inflate(R.layout.row_story, storiesView, false);

            // Add the view
            storiesView.addView(view);

            // Load its images as the thumbnails
            ImageView imageView = view.findViewById(R.id.image_story);
            // Image loading for both thumbnails is handed to the Story, which receives the target
            // ImageView.
            story.setStoryThumbImage(imageView);

            ImageView imageViewReader = view.findViewById(R.id.image_reader);
            story.setReaderThumbImage(imageViewReader);
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back button through the same logic as the on-screen back control, so
        // from step two it returns to step one instead of closing.
        back(null);
    }

    public void back(View v) {

        if (stepTwoView.getVisibility() == View.VISIBLE) {
            stepOneView.setVisibility(View.VISIBLE);
            // The story rows are removed as well, so returning to step two later always shows
            // freshly loaded data.
            stepTwoView.setVisibility(View.GONE);

            // Get the view group
            ViewGroup storiesView = findViewById(R.id.view_stories);

            // Remove all book views if any
            storiesView.removeAllViews();
        } else {
            finish();
        }
    }

    /**
     * Redeems whatever code is currently in the field, not the list shown in step two. The list of
     * stories the task reports is not read here; the dialog only confirms success.
     */
    public void submit(View v) {

        String username = App.getPreferences().getString(App.KEY_USERNAME, "");

        // Get the redeem code
        EditText field_code = findViewById(R.id.field_code);
        String code = field_code.getText().toString();

        final View progressView = findViewById(R.id.view_progress);
        progressView.setVisibility(View.VISIBLE);

        // Redeem the code
        new RedeemTask()
                .addOnFailureListener(new ServerReference.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        progressView.setVisibility(View.GONE);

                        new AlertDialog.Builder(RedeemActivity.this)
                                .setTitle("Error")
                                .setMessage("Could not redeem this code.")
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                })
                .addOnSuccessListener(new RedeemTask.OnSuccessListener() {
                    @Override
                    public void onSuccess(List<Story> stories) {
                        progressView.setVisibility(View.GONE);
                        new AlertDialog.Builder(RedeemActivity.this)
                                .setTitle("Success")
                                .setMessage("Books redeemed successfully.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The activity closes only when the user confirms the
                                        // success dialog.
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                })
                .execute(username, username, code);
    }

    /**
     * Takes a View so it can be bound as a click handler; it simply closes the activity.
     */
    public void finish(View v) {
        finish();
    }

    /**
     * Sends a PUT to redeem the code and reads the response as a JSON array. Each entry's
     * calling_number is matched to a story through StoryList, and every matched story not already
     * owned is collected and marked purchased.
     */
    public static class RedeemTask extends AsyncTask<String, Void, List<Story>> {

        /**
         * Set on the background thread and read in onPostExecute on the main thread. AsyncTask
         * makes fields written in doInBackground visible in onPostExecute.
         */
        Exception exception;

        OnSuccessListener successListener;
        ServerReference.OnFailureListener failureListener;

        /**
         * Holds a single listener, so a second call replaces the first.
         */
        RedeemTask addOnSuccessListener(OnSuccessListener successListener) {
            this.successListener = successListener;
            return this;
        }

        RedeemTask addOnFailureListener(ServerReference.OnFailureListener failureListener) {
            this.failureListener = failureListener;
            return this;
        }

        @Override
        protected List<Story> doInBackground(String... strings) {
            try {
                // Get the API token
                Hashtable<String, String> headers = new Hashtable<>();
                headers.put("Authorization", "JWT " + NetworkUtils.getApiToken(strings[0], strings[1]));


                String retJson = NetworkUtils.put("https://api.example/api/v1/sales/redeem_codes/" + strings[2] + "/redeem", headers);
                Log.d("ASS","Ret 2 = "+ retJson);
                // Parse the result
                JSONArray jsonArray = new JSONArray(retJson);

                // Get the list of purchased books
                StoryList storyList = StoryList.getInstance();
                List<Story> storiesToReturn = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Retrieve the story
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // A missing calling_number becomes -1. Whatever storyWithDbId returns for it,
                    // a null result is skipped below.
                    int databaseId = jsonObject.optInt("calling_number", -1);
                    Story story = storyList.storyWithDbId(databaseId);

                    // Stories that are already owned are neither returned nor purchased again.
                    if (story != null && !story.isOwned()) {
                        // Mark the story as purchased
                        storiesToReturn.add(story);
                        storyList.purchase(story.getId(), true);
                    }
                }

                return storiesToReturn;

            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
                // The empty list is returned only to satisfy the return type. Because exception is
                // set, onPostExecute still reports failure.
                return new ArrayList<>();
            }

        }

        @Override
        protected void onPostExecute(List<Story> stories) {
            // A recorded exception takes precedence over the returned list.
            if (exception != null || stories == null) {
                // Failed
                if (failureListener != null)
                    failureListener.onFailure(exception);

            } else {
                // Success
                if (successListener != null) {
                    successListener.onSuccess(stories);
                }
            }
        }

        public interface OnSuccessListener {
            void onSuccess(List<Story> stories);
        }
    }

    /**
     * Fetches the stories a code covers without redeeming it. doInBackground returns the raw JSON
     * text, and the text is turned into stories by StoryList.parseJson inside onPostExecute, which
     * runs on the main thread.
     */
    public static class RedeemListTask extends AsyncTask<String, Void, String> {

        Exception exception;

        OnSuccessListener successListener;
        ServerReference.OnFailureListener failureListener;

        RedeemListTask addOnSuccessListener(OnSuccessListener successListener) {
            this.successListener = successListener;
            return this;
        }

        RedeemListTask addOnFailureListener(ServerReference.OnFailureListener failureListener) {
            this.failureListener = failureListener;
            return this;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {


                // Get the API token
                Hashtable<String, String> headers = new Hashtable<>();
                headers.put("Authorization", "JWT " + NetworkUtils.getApiToken(strings[0], strings[1]));


                String retJson = NetworkUtils.httpGet("https://api.example/api/v1/sales/redeem_codes/" + strings[2] +"/calling_numbers",headers);
                Log.d("ASS","Ret 2 = "+ retJson);
                return retJson;

            } catch (Exception e) {
                exception = e;
                // A null result together with a stored exception sends onPostExecute down the
                // failure path.
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            // If the request itself returns null without throwing, the failure listener is still
            // called, but it receives a null exception.
            if (exception != null || result == null) {
                // Failed
                if (failureListener != null)
                    failureListener.onFailure(exception);

            } else {
                // Success
                if (successListener != null) {
                    successListener.onSuccess(StoryList.getInstance().parseJson(result));
                }
            }
        }

        public interface OnSuccessListener {
            void onSuccess(List<Story> stories);
        }
    }
}
