/*
 * Builds media URLs by joining slash-separated segments onto a root host chosen from the user's
 * region, and fetches them with Android AsyncTasks. child and getParent each return a new
 * reference, so a reference's path does not change after it is built. getMetadata and getFile
 * return tasks that have not been started: the caller attaches listeners and executes them. The
 * network work runs on a worker thread, and onPostExecute calls the listeners on the main thread,
 * routing any caught exception to the failure listener instead of the success one.
 */
package com.beltato.ringringstory;

import android.os.AsyncTask;
import android.util.Log;

import com.beltato.ringringstory.model.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class ServerReference {




    /**
     * Relative part of the URL: empty at the root, and each child adds a leading slash, so it
     * reads like "/a/b".
     */
    private String path = "";

    /**
     * Evaluated on every call rather than stored, so the region in Profile at request time decides
     * the host; the China check is tested before the US one, and any other user gets the default
     * host.
     */
    private String getRoot() {
        return (Profile.getInstance().isChinaUser()?"https://cn.story-media.example/media/stories":(Profile.getInstance().isUSUser()?"https://us.story-media.example/media/stories":"https://story-media.example/media/stories"));

    }

    /**
     * From the root, child("a") gives "/a" and child("b") on that gives "/a/b"; a segment
     * containing slashes adds several levels at once, and an empty one leaves a trailing slash.
     */
    public ServerReference child(String path) {
        ServerReference ref = new ServerReference();
        ref.path = this.path+"/"+path;
        return ref;
    }

    /**
     * Drops everything from the last slash: "/a/b" becomes "/a", "/a" becomes the empty root path,
     * and the root, having no slash, stays the root.
     */
    public ServerReference getParent() {
        ServerReference ref = new ServerReference();
        ref.path = this.path;
        if (path!=null && path.contains("/")) {
            ref.path = path.substring(0, path.lastIndexOf('/'));
        }
        return ref;
    }

    public String getAbsolutePath() {
        return getRoot()+path;
    }


    /**
     * Returns the task without starting it, so listeners can be attached before execute is called.
     */
    GetMetadataTask getMetadata() {
        return new GetMetadataTask(getAbsolutePath());
    }

    GetFileTask getFile(File file) {
        Log.d("ASS","Root = "+getRoot());
        Log.d("ASS","Path = "+path);
        return new GetFileTask(getAbsolutePath(), file);
    }

    /**
     * Reads only the Content-Length header; the success listener gets -1 when the server sends no
     * length, and a failed request goes to the failure listener instead of reporting the 0 it
     * returns.
     */
    public static class GetMetadataTask extends AsyncTask<Void, Void, Integer> {
        String uri;
        Exception exception;

        GetMetadataTask(String uri) {
            this.uri = uri;
        }

        public interface OnMetadataSuccessListener {
            void onSuccess(Integer size);
        }
        OnMetadataSuccessListener successListener;
        /**
         * Each setter keeps a single listener, replacing any earlier one, and returns the task for
         * chaining.
         */
        GetMetadataTask addOnSuccessListener(OnMetadataSuccessListener successListener) {
            this.successListener = successListener;
            return this;
        }
        OnFailureListener failureListener;
        GetMetadataTask addOnFailureListener(OnFailureListener failureListener) {
            this.failureListener = failureListener;
            return this;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int size = 0;
            try {
                URL url = new URL(uri);
                URLConnection ucon = url.openConnection();
                size = ucon.getContentLength();
                ((HttpURLConnection) ucon).disconnect();

            } catch (Exception e) {
                exception = e;
            }

            return size;

        }

        /**
         * Runs on the main thread after doInBackground; either listener may be unset, in which
         * case the result is dropped.
         */
        @Override
        protected void onPostExecute(Integer size) {
            if (exception!=null) {
                if (failureListener!=null) failureListener.onFailure(exception);
            } else {
                if (successListener!=null) successListener.onSuccess(size);
            }
        }
    }

    /**
     * Streams the response body into the given file in 4096-byte chunks, publishing progress when
     * the length is known.
     */
    public static class GetFileTask extends AsyncTask<Void, Integer, Void> {
        String url;
        File file;
        Exception exception;

        GetFileTask(String url, File file) {
            this.url = NetworkUtils.disableSecurity(url);
            this.file = file;
        }

        public interface OnFileSuccessListener {
            void onSuccess(File file);
        }
        OnFileSuccessListener successListener;
        GetFileTask addOnSuccessListener(OnFileSuccessListener successListener) {
            this.successListener = successListener;
            return this;
        }

        OnProgressListener progressListener;
        GetFileTask addOnProgressListener(OnProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        OnFailureListener failureListener;
        GetFileTask addOnFailureListener(OnFailureListener failureListener) {
            this.failureListener = failureListener;
            return this;
        }
        /**
         * maxSize is the reported Content-Length, -1 when unknown; currentSize counts bytes read
         * so far.
         */
        int maxSize;
        int currentSize;
        @Override
        protected Void doInBackground(Void... voids) {


            exception = null;
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                Log.d("ASS", "Download file from "+url);
                URL url = new URL(this.url);
                // The multi-argument URI constructor quotes characters that are illegal in a URL,
                // such as spaces in the path, and toASCIIString encodes non-ASCII ones before the
                // result goes through escapeUrl.
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                url = new URL(NetworkUtils.escapeUrl(uri.toASCIIString()));
                connection = (HttpURLConnection) url.openConnection();

                connection.connect();

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length

                    maxSize = connection.getContentLength();
                    Log.d("ASS","Max size 1 = "+maxSize);

                    // A file with no parent makes getParentFile return null; the resulting
                    // exception is caught below and reported through the failure listener.
                    file.getParentFile().mkdirs();

                    // download the file
                    input = connection.getInputStream();

                    Log.d("ASS","Max size 2 = "+maxSize);
                // Opening the stream truncates any existing file at this location.
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];

                int count;
                currentSize = 0;

                while ((count = input.read(data)) != -1 && !isCancelled()) {

                    // allow canceling

                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        currentSize += count;

                        // Skipped when the length is unknown; with 20000 bytes reported, two full
                        // reads publish 8192 of 20000.
                        if (maxSize > 0) {
                            publishProgress(currentSize, maxSize);
                        }
                        output.write(data, 0, count);


                }

            } catch (Exception e) {
                // HttpURLConnection throws from getInputStream on error statuses such as 404, so
                // HTTP failures also end up here.
                exception = e;
            } finally {
                // Errors while closing are only printed and do not set exception, so they never
                // turn a finished download into a failure.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * A cancelled task calls neither listener.
         */
        @Override
        protected void onPostExecute(Void v) {
            if (isCancelled()) return;
            if (exception==null) {
                if (successListener!=null) successListener.onSuccess(file);
            } else {
                if (failureListener!=null) failureListener.onFailure(exception);
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (isCancelled()) return;
            super.onProgressUpdate(values);
            // Arguments arrive in the order passed to publishProgress: bytes so far, then total.
            if (progressListener!=null) progressListener.onProgress(values[0], values[1]);
        }
    }
    public interface OnProgressListener {
        void onProgress(int current, int max);
    }
    public interface OnFailureListener {
        void onFailure(Exception exception);
    }
}
