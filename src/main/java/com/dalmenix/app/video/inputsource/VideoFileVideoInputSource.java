/*
 * Plays a video asset in a loop as frame input. startPreview copies the asset into the cache
 * folder if it is not there yet, opens it with MediaMetadataRetriever, reads its duration and
 * posts a runnable to a main-looper handler. Each run of that runnable grabs the frame nearest the
 * current position, passes its ARGB pixels to deliverFrame, moves the position on and posts itself
 * again. Frames keep coming until release removes the callback and frees the retriever. A non-null
 * retriever is what marks the source as open.
 */
package com.dalmenix.app.video.inputsource;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays a bundled video asset in a loop as the input, for builds that run without a camera. The
 * asset is copied to the cache folder once, and frames are read from it on the UI thread.
 */
public class VideoFileVideoInputSource extends TextureVideoInputSource {

    /**
     * Used both as the delay between frames and as the step the position moves per frame, so
     * playback runs at roughly real speed at ten frames a second.
     */
    private static final long FRAME_INTERVAL_MS = 100;

    private final Context mContext;
    private final String mAsset;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaMetadataRetriever mRetriever;
    private long mDurationMs;
    private long mPositionMs;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            // getFrameAtTime takes microseconds, so milliseconds are multiplied by 1000.
            // OPTION_CLOSEST asks for the frame nearest that time, not only a sync frame.
            Bitmap frame = mRetriever.getFrameAtTime(mPositionMs * 1000,
                    MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame != null) {
                // A fresh array is allocated for every frame.
                int[] argb = new int[frame.getWidth() * frame.getHeight()];
                frame.getPixels(argb, 0, frame.getWidth(), 0, 0, frame.getWidth(),
                        frame.getHeight());
                deliverFrame(argb, frame.getWidth(), frame.getHeight());
            }
            // Wrapping at the duration makes the video loop: with a 1000 ms video, 900 + 100 gives
            // 0. A zero duration, such as missing metadata, keeps the position at 0 and avoids a
            // modulo by zero.
            mPositionMs = mDurationMs > 0 ? (mPositionMs + FRAME_INTERVAL_MS) % mDurationMs : 0;
            mHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public VideoFileVideoInputSource(Context context, String asset) {
        mContext = context;
        mAsset = asset;
    }

    @Override
    public void startPreview() {
        // A second start would post mNextFrame again and run two frame loops at once.
        if (mRetriever != null) {
            return;
        }

        try {
            File file = new File(mContext.getCacheDir(), mAsset);
            // The cached copy is reused on later starts and is not copied again.
            if (!file.exists()) {
                copyAsset(file);
            }
            mRetriever = new MediaMetadataRetriever();
            mRetriever.setDataSource(file.getAbsolutePath());
            String duration = mRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration becomes 0, and the frame loop then always reads position 0.
            mDurationMs = duration != null ? Long.parseLong(duration) : 0;
            mHandler.post(mNextFrame);
        } catch (IOException | RuntimeException e) {
            // release drops the half-opened retriever so that a later startPreview can try again.
            // noCameraPermission is false because no camera is involved.
            release();
            notifyError(e, false);
        }
    }

    @Override
    public void release() {
        super.release();
        // Removing the callback first keeps the loop from posting itself again once the retriever
        // is gone.
        mHandler.removeCallbacks(mNextFrame);
        if (mRetriever != null) {
            try {
                mRetriever.release();
            } catch (Exception e) {
                // Newer platforms declare an IOException here; there is nothing left to free.
            }
            // Setting the field back to null lets the next startPreview open the file afresh.
            mRetriever = null;
        }
    }

    private void copyAsset(File file) throws IOException {
        InputStream in = mContext.getAssets().open(mAsset);
        OutputStream out = new FileOutputStream(file);
        try {
            // The asset is copied in 64 KB chunks until read returns -1.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A partial copy would be taken for the whole file next time.
            file.delete();
            throw e;
        } finally {
            in.close();
            out.close();
        }
    }
}
