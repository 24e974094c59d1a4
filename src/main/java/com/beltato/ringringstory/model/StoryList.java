/*
 * Keeps the app's single in-memory catalogue of stories, keyed by story id in sorted order, and
 * fills it from a server listing. GetStoriesTask fetches the listing, falls back to a cached copy
 * in numbers.json when the request fails, and writes every usable answer back to that file. Its
 * listeners hand the text to loadFromJson or, when nothing is usable, to loadTest. parseJson turns
 * the JSON into Story objects and marks ownership from the id set stored in preferences, which
 * MyStoryTask rewrites from the user's own listing and purchase extends.
 */
package com.beltato.ringringstory.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.NetworkUtils;
import com.beltato.ringringstory.ServerReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryList {
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final StoryList ourInstance = new StoryList();

    public static StoryList getInstance() {
        return ourInstance;
    }

    /**
     * Maps story id to Story, and TreeMap keeps iteration, and so getStoryList order, sorted by
     * id. Each load assigns a new map rather than clearing this one, so lists already handed out
     * keep their old Story objects.
     */
    private Map<String,Story> stories = new TreeMap<>();

    private StoryList() {
    }

    /**
     * Empties the catalogue at once, so it reads as empty until the task ends. The bar is hidden
     * in whichever listener runs, and AsyncTask calls both from onPostExecute on the main thread,
     * where touching the view is allowed.
     */
    public void loadFromServer(String userName, String password, final View progressBar) {
        stories = new TreeMap<>();

        progressBar.setVisibility(View.VISIBLE);

        new GetStoriesTask()
                .addOnFailureListener(new ServerReference.OnFailureListener() {
                    @Override
                    public void onFailure(Exception reason) {
                        // Reached only when neither the server nor the cache gave text, so the map
                        // becomes the single built-in story.
                        loadTest();
                        progressBar.setVisibility(View.GONE);
                    }
                })
                .addOnSuccessListener(new GetStoriesTask.OnSuccessListener() {
                    @Override
                    public void onSuccess(String s) {
                        loadFromJson(s);
                        progressBar.setVisibility(View.GONE);
                    }
                }).execute(userName, password);
    }

    /**
     * Blocking variant: both tasks run on the caller's thread, so their network calls hold it
     * until they finish.
     */
    public void loadFromServerSynchronous(String userName, String password) {

        new GetStoriesTask()
                .addOnFailureListener(new ServerReference.OnFailureListener() {
                    @Override
                    public void onFailure(Exception reason) {
                        loadTest();
                    }
                })
                .addOnSuccessListener(new GetStoriesTask.OnSuccessListener() {
                    @Override
                    public void onSuccess(String s) {
                        loadFromJson(s);
                    }
                }).executeSynchronous(userName, password);

        // Runs after the catalogue load so parseJson finds the loaded Story objects and
        // MyStoryTask's owned marks land on them.
        new MyStoryTask().executeSynchronous(userName, password);
    }

    /**
     * The map is replaced before parsing, so parseJson's lookup finds nothing and every entry
     * becomes a new Story; when two entries share an id, the first one is kept.
     */
    private void loadFromJson(String raw) {
        stories = new TreeMap<>();
        for ( Story story : parseJson(raw)) {
            if ( stories.get(story.id) == null )
                stories.put(story.id, story);
        }
    }

    /**
     * Builds one Story per entry of the results array. Stories already in the map are reused and
     * updated in place. Any error is printed and ends the loop, returning what was gathered so
     * far; a missing results array leaves array null and ends up there too, giving an empty list.
     */
    public List<Story> parseJson(String raw) {
        List<Story> list = new ArrayList<>();
        // Ids of owned stories saved in preferences, or an empty set when none are stored.
        Set<String> library = App.getPreferences().getStringSet(App.KEY_LIBRARY, new HashSet<String>());
        Log.d("ASS", "My stories = " + library.size() );
        try {
            JSONObject jObject = new JSONObject(raw);
            JSONArray array = jObject.optJSONArray("results");
            for ( int i=0; i<array.length(); i++ ) {
                JSONObject jo = array.optJSONObject(i);
                // The entry's name field serves as the story id and map key.
                String id = jo.optString("name", "");
                JSONObject book = jo.optJSONObject("book") != null ? jo.optJSONObject("book") : new JSONObject();
                // The title falls back to the book's isbn, then to an empty string; a missing book
                // object counts as empty, so both fallbacks apply.
                String name = book.optString("title", null);
                if ( name == null )
                    name = book.optString("isbn", "");

                Story story = stories.get(id);
                if ( story == null ) {
                    File path = App.getAppContext().getFilesDir();
                    story = new Story(path, id);
                }
                // Ownership is recomputed from the stored set on every parse, overriding any
                // earlier mark.
                story.owned = library.contains(story.id);

                // -1 marks a missing database id; purchase sends this dbId to the server.
                story.dbId = jo.optInt("id", -1);
                story.language = jo.optString("main_st_language", "en-US");
                story.name = name;
                story.reader = jo.optJSONObject("main_story_teller") != null ? jo.optJSONObject("main_story_teller").optString("name", "") : "";

                story.discoverable = jo.optBoolean("is_discoverable", false);

                list.add(story);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return list;
    }

    private void loadTest() {
        stories = new TreeMap<>();
        File path = App.getAppContext().getFilesDir();
        Story story = new Story(path, "860019799");
        story.language = "en-US";
        story.readerLanguage = "zh-CN";
        story.name = "The Boy Who Cried Wolf";
        story.reader = "Happy老师";
        story.owned = false;
        if ( stories.get(story.id) == null )
            stories.put(story.id, story);
    }

    /**
     * Marks a known story owned and new, adds its id to the stored library, then reports the
     * purchase with the story's dbId; wait chooses between blocking on the request and running it
     * as an AsyncTask. An unknown story_id does nothing. The set is copied before adding because
     * the instance returned by getStringSet must not be modified.
     */
    public void purchase(String story_id, boolean wait) {
        Story story = stories.get(story_id);
        if ( story != null ) {
            story.owned = true;
            story.isNew = true;
            Set<String> library = new HashSet<>(App.getPreferences().getStringSet(App.KEY_LIBRARY, new HashSet<String>()));
            library.add(story_id);
            App.getPreferences().edit().putStringSet(App.KEY_LIBRARY, library).apply();

            // The stored user name goes in as both credentials for the token request, and it is
            // null when none is stored.
            String user = App.getPreferences().getString(App.KEY_USERNAME, null);
            if ( wait )
                new AddStoryTask().executeSynchronous(user, user, Integer.toString(story.dbId) );
            else
                new AddStoryTask().execute(user, user, Integer.toString(story.dbId) );
        }
    }

    /**
     * Returns a new list of the stories whose owned flag equals the argument, in id order. The
     * entry with id 123456 is left out unless developer mode is on in preferences.
     */
    public ArrayList<Story> getStoryList(boolean owned) {
        ArrayList<Story> list = new ArrayList<>();
        for ( Story story : stories.values() ) {
            if ( story.id.equals("123456") && App.getPreferences().getBoolean(App.KEY_DEVMODE, false) == false )
                continue;
            if ( story.owned == owned )
                list.add(story);
        }
        return list;
    }

    public Story storyWithId(String id) {
        return stories.get(id);
    }

    /**
     * Linear scan that returns the first story in id order with this dbId, or null.
     */
    public Story storyWithDbId(int dbId) {
        for ( Story story : stories.values() ) {
            if ( story.dbId == dbId )
                return story;
        }
        return null;
    }

    /**
     * Gets a token from the credentials, fetches the listing, and on the main thread either caches
     * and delivers it or falls back to the cached copy. Each add method stores one listener,
     * replacing any earlier one, and returns the task for chaining.
     */
    public static class GetStoriesTask extends AsyncTask<String, Void, String> {

        public interface OnSuccessListener {
            void onSuccess(String s);
        }

        OnSuccessListener successListener;

        GetStoriesTask addOnSuccessListener(OnSuccessListener listener) {
            this.successListener = listener;
            return this;
        }

        ServerReference.OnFailureListener failureListener;

        GetStoriesTask addOnFailureListener(ServerReference.OnFailureListener listener) {
            this.failureListener = listener;
            return this;
        }

        /**
         * Set when the request throws. In onPostExecute a null result without an exception also
         * counts as a failure.
         */
        Exception exception;
        @Override
        protected String doInBackground(String... credentials) {
            try {
                Hashtable<String,String> headers = new Hashtable<>();
                headers.put("Authorization", "JWT " + NetworkUtils.getApiToken(credentials[0], credentials[1]));
                String ret = NetworkUtils.httpGet("https://stories.example/api/v1/calling_numbers/", headers);
                Log.d("ASS","Ret 2 = " + ret);
                return ret;
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            Context context = App.getAppContext();
            String fileName = "numbers.json";
            // Lines from the cache are joined without separators, which JSON parsing does not
            // need. If the read fails as well, both values end up null, so the failure listener is
            // later called with a null exception.
            if ( exception != null || s == null ) {
                // Try pull data from cache
                try {
                    Log.d("Task", "Read cache!");
                    FileInputStream inputStream = context.openFileInput(fileName);
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder = new StringBuilder();
                    String inputString;
                    while ((inputString = in.readLine()) != null) {
                        builder.append(inputString);
                    }
                    in.close();
                    s = builder.toString();
                    exception = null;

                    Log.d("Task", "Cache = " + s);
                } catch (Exception e) {
                    e.printStackTrace();
                    exception = null;
                    s = null;
                }
            }

            // Reached with either a fresh answer or the cached one, and both are written back over
            // numbers.json; a write error is only printed and does not stop delivery to the
            // success listener.
            if ( exception == null && s != null ) {
                // Save data to cache
                try {
                    FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    file.write(s.getBytes());
                    file.flush();
                    file.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (successListener != null)
                    successListener.onSuccess(s);
            } else {
                if (failureListener != null)
                    failureListener.onFailure(exception);
            }
        }

        /**
         * Runs both steps inline on the caller's thread, so the listeners also run there.
         */
        void executeSynchronous(String... credentials) {
            String s = doInBackground(credentials);
            onPostExecute(s);
        }
    }

    /**
     * Posts the story's dbId as calling_number together with the user name, taken from credentials
     * in the order user name, password, dbId. The server's answer is returned to AsyncTask and
     * goes no further.
     */
    public static class AddStoryTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... credentials) {

            Hashtable<String,String> headers = new Hashtable<>();

            headers.put("Authorization", "JWT " + NetworkUtils.getApiToken(credentials[0], credentials[1]));

            Hashtable<String,String> data = new Hashtable<>();
            data.put("calling_number", credentials[2]);
            data.put("username", credentials[0]);

            return NetworkUtils.post("https://stories.example/api/v1/accounts/add_callingnumber", data, headers);
        }

        void executeSynchronous(String... credentials) {
            String s = doInBackground(credentials);
            onPostExecute(s);
        }
    }

    /**
     * Fetches the user's own listing and, if it has a results array, makes its stories the stored
     * library. parseJson reuses Story objects already in the catalogue, so setting owned here also
     * marks them in the map; stories not in the map are new objects used only for their ids.
     */
    public static class MyStoryTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... credentials) {

            Hashtable<String,String> headers = new Hashtable<>();

            headers.put("Authorization", "JWT " + NetworkUtils.getApiToken(credentials[0], credentials[1]));
            String ret = NetworkUtils.httpGet("https://stories.example/api/v1/accounts/calling_numbers/", headers);
            Log.d("ASS", "Ret = " + ret);
            try {
                new JSONObject(ret).getJSONArray("results");
            } catch ( Exception e ) { // the request failed or its answer lists nothing: the stored library stays as it is
                return null;
            }
            List<Story> stories = StoryList.getInstance().parseJson(ret);
            Set<String> ids = new HashSet<>();
            for ( Story story : stories ) {
                story.owned = true;
                // The saved set holds only ids from this answer, so ids the server no longer lists
                // drop out of the library.
                ids.add(story.getId());
            }
            App.getPreferences().edit().putStringSet(App.KEY_LIBRARY, ids).apply();
            return null;
        }


        /**
         * Same inline run as GetStoriesTask's, and the inherited onPostExecute adds nothing here.
         */
        void executeSynchronous(String... credentials) {
            Void s = doInBackground(credentials);
            onPostExecute(s);
        }
    }
}
