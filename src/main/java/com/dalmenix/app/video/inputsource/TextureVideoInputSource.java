package com.dalmenix.app.video.inputsource;

/**
 * A source of preview frames. Frames are handed to the frame listener as ARGB pixels, already
 * turned upright for the screen. The source counts as ready once it has delivered a frame since it
 * was last released.
 */
public abstract class TextureVideoInputSource {

    public interface FrameListener {
        /**
         * The pixel array may be reused for the next frame, so a listener copies what it keeps.
         */
        void onFrame(int[] argb, int width, int height);
    }

    private TextureVideoInputSourceErrorListener mErrorListener;
    private FrameListener mFrameListener;
    private volatile boolean mReady;

    public void setCameraOpenErrorListener(TextureVideoInputSourceErrorListener listener) {
        mErrorListener = listener;
    }

    public void setFrameListener(FrameListener listener) {
        mFrameListener = listener;
    }

    /**
     * Opens the input and starts delivering frames. Does nothing while the input is open.
     */
    public abstract void startPreview();

    public void onResume() {
        startPreview();
    }

    /**
     * Closes the input. Subclasses call through so the source stops counting as ready.
     */
    public void release() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    protected void deliverFrame(int[] argb, int width, int height) {
        mReady = true;
        if (mFrameListener != null) {
            mFrameListener.onFrame(argb, width, height);
        }
    }

    protected void notifyError(Exception e, boolean noCameraPermission) {
        if (mErrorListener != null) {
            mErrorListener.onError(e, noCameraPermission);
        }
    }
}
