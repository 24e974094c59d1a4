/*
 * Fetches one server reference into a local file, and skips the transfer when a local copy already
 * exists whose length matches the size in the reference's metadata. If the size differs, the file
 * is downloaded again. If the metadata lookup or the download fails, success is still reported
 * when a file is present at the path, and failure only when nothing is there. The start listener
 * fires only when a real transfer begins, so a reused file gives success with no start or progress
 * events. Cancel sets a flag that the metadata callbacks check, cancels any running transfer task
 * and deletes the local file.
 */
package com.beltato.ringringstory;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;

public class Downloader {
    private File file;
    private ServerReference storageReference;

    private OnProgressListener progressListener;
    private OnSuccessListener successListener;
    private OnStartListener startListener;
    private OnFailureListener failureListener;

    /**
     * Set when a transfer starts and cleared in its success callback, so cancel only stops a
     * transfer that has not succeeded.
     */
    private ServerReference.GetFileTask task;

    private boolean isCancelled;

    public void downloadFile(File _file, ServerReference _storageReference) {
        file = _file;
        storageReference = _storageReference;

        isCancelled = false;

        // Makes sure the target folder exists before the file is checked or written.
        file.getParentFile().mkdirs();

        Log.d("Download","Download file " + file.getAbsolutePath());
        if(file.exists()) {
            Log.d("Download","Exists");
            storageReference.getMetadata().addOnSuccessListener(new ServerReference.GetMetadataTask.OnMetadataSuccessListener() {
                @Override
                public void onSuccess(Integer metadata) {
                    // After a cancel these metadata callbacks do nothing, so neither listener
                    // hears about the lookup.
                    if(!isCancelled) {
                        // The Integer size is unboxed and widened to long: 2048 against a
                        // 2048-byte file reuses it, while 2048 against 1500 downloads again.
                        if (metadata != file.length()) {
                            Log.d("Download", "Newer");

                            downloadReference();
                        } else {
                            Log.d("Download", "Reuse");

                            if (successListener != null) {
                                successListener.onSuccess(file);
                            }
                        }
                    }
                }
            }).addOnFailureListener(new ServerReference.OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if(!isCancelled) {
                        Log.d("Download", "Meta fail");

                        // Checks again because the file may have been removed since the first
                        // check, for example by cancel.
                        if (file.exists()) {
                            Log.d("Download", "Fallback " + file.getAbsolutePath());
                            if (successListener != null) {
                                successListener.onSuccess(file);
                            }
                        } else {
                            if (failureListener != null) {
                                failureListener.onFailure(e);
                            }
                        }
                    }
                }
            }).execute();
        } else {
            Log.d("Download","Not exists " + file.getAbsolutePath());

            downloadReference();
        }
    }

    public Downloader setOnSuccessListener(OnSuccessListener listener) {
        successListener = listener;

        return this;
    }

    public Downloader setOnFailureListener(OnFailureListener listener) {
        failureListener = listener;

        return this;
    }

    public Downloader setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;

        return this;
    }

    public Downloader setOnStartListener(OnStartListener listener) {
        startListener = listener;

        return this;
    }

    private void downloadReference() {
        Log.d("Download","Download ref");
        if(startListener != null) {
            startListener.onStart();
        }


        // All listeners are attached before execute runs below, so the task has them from its
        // first callback.
        task = storageReference.getFile(file)
            .addOnSuccessListener(new ServerReference.GetFileTask.OnFileSuccessListener() {
                @Override
                public void onSuccess(File file) {
                    Log.d("Download","Success ref");
                    task = null;

                    if (successListener != null) {
                        successListener.onSuccess(file);
                    }
                }
            })
            .addOnFailureListener(new ServerReference.OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("Download","Fail ref");

                    // If any file remains at the path after a failed transfer, it is passed to the
                    // success listener instead of reporting the error.
                    if(file.exists()) {
                        Log.d("Download","Fallback");
                        if (successListener != null) {
                            successListener.onSuccess(file);
                        }
                    } else {
                        if (failureListener != null) {
                            failureListener.onFailure(e);
                        }
                    }
                }
            })
            .addOnProgressListener(new ServerReference.OnProgressListener() {
                @Override
                public void onProgress(int current, int max) {
                    // The task's int counts are widened to long for this class's listener.
                    if(progressListener != null)
                        progressListener.onProgress(current, max);
                }
            });

        task.execute();
    }

    public void pause() {
        Log.d("Download","paused");
    }

    public void resume() {
        Log.d("Download","resumed");
    }

    /**
     * Deletes the local file whatever its state: partly written, freshly completed, or an earlier
     * copy that was being reused.
     */
    public void cancel() {
        Log.d("Download","cancelled");

        isCancelled = true;

        if(task != null) {
            task.cancel(true);
        }

        if(file != null) {
            if(!file.delete()) {
                Log.d("ASS","File delete fail at " + file.getAbsolutePath());
            }
        }
    }

    public interface OnStartListener {
        void onStart();
    }

    public interface OnSuccessListener {
        void onSuccess(File file);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    public interface OnProgressListener {
        void onProgress(long current, long max);
    }
}
