// Stand-in for the Flurry analytics agent (a plain stand-in, not the vendor's code): events are
// written to the device log at or above the set log level and sent nowhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static int sLogLevel = Log.WARN;

    public static void setLogLevel(final int logLevel) {
        sLogLevel = logLevel;
    }

    public static void init(final Context context, final String apiKey) {
        log("init " + context.getPackageName() + " with key " + apiKey);
    }

    public static void logEvent(final String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(final String eventId, final Map<String, String> parameters) {
        log("event " + eventId + " " + parameters);
    }

    private static void log(final String message) {
        if (Log.DEBUG >= sLogLevel) {
            Log.d(TAG, message);
        }
    }
}
