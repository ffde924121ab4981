// Stand-in for the maker's native core library's face tracker (a plain stand-in, not the vendor's
// code): it takes the skin-coloured area of a frame as the face, smoothed from frame to frame.
package com.dalmenix.core;

import android.graphics.Rect;

public class LSFaceTracker {
    /** Every STEP-th pixel of every STEP-th row is looked at. */
    private static final int STEP = 4;
    /** Less skin than this share of the frame means no face. */
    private static final float MIN_SKIN_SHARE = 0.02f;
    /** For an evenly filled box, half its width is about 1.7 standard deviations. */
    private static final float HALF_SIZE_IN_DEVIATIONS = 1.7f;
    /** Weight of the new position against the tracked one. */
    private static final float SMOOTHING = 0.5f;

    private Rect mFace;

    /**
     * Finds the face in an ARGB frame. Returns null when there is none, else a copy of the tracked
     * face's bounds in frame pixels.
     */
    public synchronized Rect track(int[] argb, int width, int height) {
        long count = 0;
        double sumX = 0, sumY = 0, sumXX = 0, sumYY = 0;
        for (int y = 0; y < height; y += STEP) {
            for (int x = 0; x < width; x += STEP) {
                if (isSkin(argb[y * width + x])) {
                    count++;
                    sumX += x;
                    sumY += y;
                    sumXX += (double) x * x;
                    sumYY += (double) y * y;
                }
            }
        }

        if (count * STEP * STEP < MIN_SKIN_SHARE * width * height) {
            mFace = null;
            return null;
        }

        double cx = sumX / count;
        double cy = sumY / count;
        double halfW = HALF_SIZE_IN_DEVIATIONS * Math.sqrt(Math.max(sumXX / count - cx * cx, 0));
        double halfH = HALF_SIZE_IN_DEVIATIONS * Math.sqrt(Math.max(sumYY / count - cy * cy, 0));
        Rect found = new Rect((int) (cx - halfW), (int) (cy - halfH), (int) (cx + halfW),
                (int) (cy + halfH));

        if (mFace == null) {
            mFace = found;
        } else {
            mFace.set(mix(mFace.left, found.left), mix(mFace.top, found.top),
                    mix(mFace.right, found.right), mix(mFace.bottom, found.bottom));
        }
        return new Rect(mFace);
    }

    /** Forgets the tracked face, so the next frame finds it afresh. */
    public synchronized void restart() {
        mFace = null;
    }

    private static int mix(int tracked, int found) {
        return Math.round(tracked + (found - tracked) * SMOOTHING);
    }

    /** The usual YCbCr skin range: Cb 77..127 and Cr 133..173. */
    private static boolean isSkin(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        int cb = 128 + (-43 * r - 85 * g + 128 * b) / 256;
        int cr = 128 + (128 * r - 107 * g - 21 * b) / 256;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }
}
