// Stand-in for Google Analytics' Tracker (a plain stand-in, not the vendor's code): hits are
// written to the device log and sent nowhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String mTrackingId;

    Tracker(final String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(final Map<String, String> hit) {
        Log.d(TAG, mTrackingId + " " + hit);
    }
}
