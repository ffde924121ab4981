package com.dalmenix.app.ui.listener;

import java.io.File;

/**
 * Follows a video recording. Every method is called on the UI thread.
 */
public interface ProgressListener {

    /**
     * Elapsed recording time against the maximum length, both in milliseconds.
     */
    void onProgress(int progress, int max);

    void onStopped(long recordingTimeInSeconds);

    /**
     * The recording ended without a video; its files are deleted.
     */
    void onCancelled();

    void onStarted();

    /**
     * Follows onStopped once the video and its metadata are written.
     */
    void onFilesReady(File videoFile, File metadataFile);
}
