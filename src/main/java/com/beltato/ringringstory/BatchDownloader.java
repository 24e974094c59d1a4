/*
 * Downloads a list of files one at a time, pairing each local file with the server reference at
 * the same index. The next download starts only from the success callback of the one before it.
 * Progress is reported per file together with its index and the file count, the success listener
 * receives the whole file list once every pair is done, and the first failure, or a cancel seen
 * between files, ends the batch through the failure listener. The listener fields are read each
 * time a callback fires, not copied when a download starts.
 */
package com.beltato.ringringstory;

import java.io.File;
import java.util.List;

public class BatchDownloader {
    private List<File> files;
    private List<ServerReference> references;

    private OnProgressListener progressListener;
    private OnSuccessListener successListener;
    private OnFailureListener failureListener;

    private Downloader currentDownload;

    private boolean isCancelled;

    /**
     * Resets the cancel flag, so the same instance can run a new batch after an earlier one was
     * cancelled.
     */
    public void downloadFiles(List<File> _files, List<ServerReference> _references) {
        files = _files;
        references = _references;

        isCancelled = false;

        downloadAtIndex(0);
    }

    /**
     * Runs as a recursion through the success callbacks: success at 0 calls this with 1, and so
     * on. It stops at the shorter of the two lists, so 3 files with 2 references downloads two
     * files and then reports success with all three files.
     */
    private void downloadAtIndex(final int index) {
        // The flag is checked only when moving to the next index; a cancel seen here reports
        // failure instead of starting the next file.
        if(isCancelled) {
            if(failureListener != null) {
                failureListener.onFailure(new Exception("Download Cancelled"));
            }
        }
        else {
            if (index < files.size() && index < references.size()) {
                currentDownload = new Downloader();
                currentDownload.setOnStartListener(new Downloader.OnStartListener() {
                    @Override
                    public void onStart() {
                        if (progressListener != null) {
                            // Reports 0 of 100 when a real transfer begins, so a listener can show
                            // an empty bar before byte counts arrive.
                            progressListener.onProgress(0, 100, index, files.size());
                        }
                    }
                }).setOnFailureListener(new Downloader.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Clearing the reference here and on success means a later cancel does not
                        // touch a downloader that has already finished.
                        currentDownload = null;

                        if (failureListener != null) {
                            failureListener.onFailure(e);
                        }
                    }
                }).setOnSuccessListener(new Downloader.OnSuccessListener() {
                    @Override
                    public void onSuccess(File file) {
                        currentDownload = null;

                        if (progressListener != null) {
                            // Completion is reported as 100 of 100 whatever the file's size, and
                            // also when a cached file was reused without any transfer.
                            progressListener.onProgress(100, 100, index, files.size());
                        }

                        // The next download starts from inside this callback, which keeps the
                        // files strictly in order.
                        downloadAtIndex(index + 1);
                    }
                }).setOnProgressListener(new Downloader.OnProgressListener() {
                    @Override
                    public void onProgress(long current, long max) {
                        if (progressListener != null) {
                            progressListener.onProgress(current, max, index, files.size());
                        }
                    }
                }).downloadFile(files.get(index), references.get(index));
            } else {
                // Reached once the index passes the shorter list; with an empty list success fires
                // at once with no download.
                if (successListener != null) {
                    successListener.onSuccess(files);
                }
            }
        }
    }

    public BatchDownloader setOnSuccessListener(OnSuccessListener listener) {
        successListener = listener;

        return this;
    }

    public BatchDownloader setOnFailureListener(OnFailureListener listener) {
        failureListener = listener;

        return this;
    }

    BatchDownloader setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;

        return this;
    }

    public void cancel() {
        isCancelled = true;

        if(currentDownload != null) {
            currentDownload.cancel();
        }
    }

    public interface OnSuccessListener {
        void onSuccess(List<File> files);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    public interface OnProgressListener {
        void onProgress(long bytes, long totalBytes, int taskIndex, int taskCount);
    }
}
