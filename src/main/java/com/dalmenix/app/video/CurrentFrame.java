package com.dalmenix.app.video;

import android.graphics.Bitmap;

/**
 * The last frame rendered for the screen, through the current filter. The filter controller
 * publishes each frame here and clears it when it is released; PhotoManager takes its photos from
 * here. Published bitmaps are never changed afterwards, so any thread may read them.
 */
public final class CurrentFrame {

    private static volatile Bitmap sFrame;

    private CurrentFrame() {
    }

    /**
     * Null while no camera frame has been rendered since the preview was last released.
     */
    public static Bitmap get() {
        return sFrame;
    }

    static void set(Bitmap frame) {
        sFrame = frame;
    }
}
