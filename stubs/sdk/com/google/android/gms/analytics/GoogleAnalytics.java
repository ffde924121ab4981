// Stand-in for Google Analytics' GoogleAnalytics entry point (a plain stand-in, not the vendor's
// code): it makes Trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(final String trackingId) {
        return new Tracker(trackingId);
    }
}
