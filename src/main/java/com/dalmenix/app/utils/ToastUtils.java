/*
 * Gives one method per notice, each of which calls show with the notice's string resource and
 * length.
 */
package com.dalmenix.app.utils;

import android.content.Context;
import android.widget.Toast;

import com.dalmenix.app.R;

/**
 * The app's short notices. Each is shown at once and returned so it can be cancelled.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * The only notice that stays on screen for the long duration.
     */
    public static Toast soundOff(Context context) {
        return show(context, R.string.TOAST_SOUND_OFF, Toast.LENGTH_LONG);
    }

    public static Toast uploaded(Context context) {
        return show(context, R.string.TOAST_UPLOADED, Toast.LENGTH_SHORT);
    }

    public static Toast deleted(Context context) {
        return show(context, R.string.TOAST_DELETED, Toast.LENGTH_SHORT);
    }

    public static Toast saved(Context context) {
        return show(context, R.string.TOAST_SAVED, Toast.LENGTH_SHORT);
    }

    public static Toast failed(Context context) {
        return show(context, R.string.TOAST_FAILED, Toast.LENGTH_SHORT);
    }

    /**
     * Toast.makeText looks up the string resource and must be called on a thread with a Looper,
     * normally the UI thread.
     */
    private static Toast show(Context context, int textRes, int duration) {
        Toast toast = Toast.makeText(context, textRes, duration);
        toast.show();
        return toast;
    }
}
