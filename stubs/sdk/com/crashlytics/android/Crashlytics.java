// Stand-in for the Crashlytics crash reporting kit (a plain stand-in, not the vendor's code):
// what is reported is written to the device log and sent nowhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void logException(final Throwable throwable) {
        Log.e(TAG, "reported exception", throwable);
    }

    public static void log(final String message) {
        Log.i(TAG, message);
    }
}
