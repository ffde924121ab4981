/*
 * Calls must come from the UI thread, since the progress tick and every listener call run on the
 * activity's main looper. startRecording creates the writer, the face list and a single-thread
 * executor; addFrame queues encoding tasks on that executor; finish queues the closing task behind
 * them and shuts the executor down. Each recording replaces these fields, and the tasks only use
 * values captured at the time, so a new recording can start before the old one's files are
 * finished.
 */
package com.dalmenix.app.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.dalmenix.app.data.FilesManager;
import com.dalmenix.app.ui.listener.ProgressListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records the rendered frames into a Motion-JPEG AVI video in the public captured folder, up to
 * MAX_RECORDING_MS. Frames are encoded and written on a thread of each recording's own; frames
 * that come while it is behind are dropped. Next to the video a metadata file keeps the tracked
 * face of each frame. Listener calls are posted to the UI thread, so a listener set right after
 * startRecording still gets onStarted.
 */
public class RecordingController {

    private static final String TAG = RecordingController.class.getSimpleName();

    /**
     * Progress is reported in milliseconds out of this total, and the tick stops the recording
     * when it is reached.
     */
    public static final int MAX_RECORDING_MS = 15000;
    private static final long PROGRESS_INTERVAL_MS = 100;
    /**
     * Counts frames handed to the executor but not yet written.
     */
    private static final int MAX_PENDING_FRAMES = 3;

    private final FilesManager mFilesManager;
    private final Activity mActivity;
    private final Handler mHandler;
    private final AtomicInteger mPendingFrames = new AtomicInteger();

    private ProgressListener mProgressListener;

    private volatile boolean mRecording;
    private long mStartTime;
    private File mVideoFile;
    private File mMetadataFile;
    private MjpegAviWriter mWriter;
    private JSONArray mFaces;
    private ExecutorService mExecutor;

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.elapsedRealtime() - mStartTime;
            if (mProgressListener != null) {
                // Elapsed time is capped for the listener: at 15040 ms it still reports 15000 of
                // 15000.
                mProgressListener.onProgress((int) Math.min(elapsed, MAX_RECORDING_MS),
                        MAX_RECORDING_MS);
            }

            if (elapsed >= MAX_RECORDING_MS) {
                stopRecording();
            } else {
                // Runs every 100 ms until the limit or until finish removes it.
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public RecordingController(FilesManager filesManager, Activity activity) {
        mFilesManager = filesManager;
        mActivity = activity;
        mHandler = new Handler(activity.getMainLooper());
    }

    public void setProgressListener(ProgressListener listener) {
        mProgressListener = listener;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void startRecording() {
        if (mRecording) {
            return;
        }

        File videoFile = null;
        File metadataFile = null;
        try {
            videoFile = mFilesManager.getNewPublicFileForVideo();
            // If the metadata file or the writer fails, the video file may already exist, so
            // deleteFiles is given whatever was created.
            metadataFile = mFilesManager.getNewPrivateFileForMetadata();
            mWriter = new MjpegAviWriter(videoFile);
        } catch (IOException e) {
            Log.e(TAG, "Can't create the recording files.", e);
            deleteFiles(videoFile, metadataFile);
            post(CANCELLED);
            return;
        }

        mVideoFile = videoFile;
        mMetadataFile = metadataFile;
        mFaces = new JSONArray();
        mExecutor = Executors.newSingleThreadExecutor();
        mStartTime = SystemClock.elapsedRealtime();
        // Set only after every field is ready, because addFrame runs on the frame thread and
        // checks only this flag.
        mRecording = true;
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        post(STARTED);
        mHandler.post(mProgressTick);
    }

    /**
     * Adds a rendered frame, and the face tracked in it (or null), while a recording runs.
     */
    void addFrame(final Bitmap frame, Rect face) {
        if (!mRecording) {
            return;
        }

        try {
            // The face entry is added before the drop check, so the metadata has one entry per
            // offered frame, including frames left out of the video. Its time is in milliseconds
            // from the start.
            JSONObject entry = new JSONObject()
                    .put("time", SystemClock.elapsedRealtime() - mStartTime);
            if (face != null) {
                entry.put("face", new JSONArray()
                        .put(face.left).put(face.top).put(face.right).put(face.bottom));
            }
            mFaces.put(entry);
        } catch (JSONException e) {
            Log.e(TAG, "Can't add the frame's face.", e);
        }

        // With 3 frames queued or being encoded, the next one is skipped rather than letting the
        // queue and its bitmaps pile up.
        if (mPendingFrames.get() >= MAX_PENDING_FRAMES) {
            Log.d(TAG, "Frame dropped: the writer is behind.");
            return;
        }
        mPendingFrames.incrementAndGet();

        // Captured so a task that runs after a new recording starts still writes to its own file.
        final MjpegAviWriter writer = mWriter;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.addFrame(frame);
                } catch (IOException e) {
                    Log.e(TAG, "Can't write a frame.", e);
                } finally {
                    mPendingFrames.decrementAndGet();
                }
            }
        });
    }

    /**
     * Finishes the video. A recording without a single frame counts as cancelled.
     */
    public void stopRecording() {
        finish(false);
    }

    /**
     * Ends the recording and deletes its files.
     */
    public void cancelRecording() {
        finish(true);
    }

    /**
     * Cancels a running recording. Listener calls already posted are still delivered.
     */
    public void release() {
        cancelRecording();
    }

    private void finish(final boolean cancel) {
        if (!mRecording) {
            return;
        }
        // Cleared first so that addFrame stops queueing frames behind the closing task.
        mRecording = false;
        mHandler.removeCallbacks(mProgressTick);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final long durationMs = SystemClock.elapsedRealtime() - mStartTime;
        final MjpegAviWriter writer = mWriter;
        final File videoFile = mVideoFile;
        final File metadataFile = mMetadataFile;
        // These are copied because the task below runs later, when a new startRecording may
        // already have replaced the fields.
        final JSONArray faces = mFaces;

        // The single-thread executor runs this only after every frame task queued before it, so
        // every accepted frame is in the file before close.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    // The writer is closed even when cancelling, so that the file is released
                    // before it is deleted.
                    writer.close(durationMs);
                    if (!cancel && writer.getFrameCount() > 0) {
                        writeMetadata(metadataFile, faces);
                        done = true;
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Can't finish the recording.", e);
                }

                if (done) {
                    post(new ListenerCall() {
                        @Override
                        void call(ProgressListener listener) {
                            // Whole seconds, rounded down: 14999 ms gives 14.
                            listener.onStopped(durationMs / 1000);
                            listener.onFilesReady(videoFile, metadataFile);
                        }
                    });
                } else {
                    // Reached on cancel, with no frame written, or after a failure.
                    deleteFiles(videoFile, metadataFile);
                    post(CANCELLED);
                }
            }
        });
        // Tasks already queued still run; the executor accepts no new ones.
        mExecutor.shutdown();
    }

    private static void writeMetadata(File file, JSONArray faces) throws IOException, JSONException {
        OutputStream out = new FileOutputStream(file);
        try {
            // Written as {"faces":[{"time":ms,"face":[left,top,right,bottom]}, ...]} in UTF-8.
            out.write(new JSONObject().put("faces", faces).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void deleteFiles(File... files) {
        for (File file : files) {
            if (file != null) {
                file.delete();
            }
        }
    }

    private void post(final ListenerCall call) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the call runs, and a call is dropped when none is set
                // then.
                if (mProgressListener != null) {
                    call.call(mProgressListener);
                }
            }
        });
    }

    private abstract static class ListenerCall {
        abstract void call(ProgressListener listener);
    }

    private static final ListenerCall STARTED = new ListenerCall() {
        @Override
        void call(ProgressListener listener) {
            listener.onStarted();
        }
    };

    private static final ListenerCall CANCELLED = new ListenerCall() {
        @Override
        void call(ProgressListener listener) {
            listener.onCancelled();
        }
    };
}
