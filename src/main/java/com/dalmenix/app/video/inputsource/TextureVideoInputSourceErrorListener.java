package com.dalmenix.app.video.inputsource;

/**
 * Told when an input source can't be opened. It may be called off the UI thread.
 */
public interface TextureVideoInputSourceErrorListener {

    /**
     * noCameraPermission is true when the app is not allowed to use the camera, which is the usual
     * reason for a failed open.
     */
    void onError(Exception e, boolean noCameraPermission);
}
