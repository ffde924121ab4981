/*
 * Decides when to ask the user to rate the app, based on persisted intro and share counters. Each
 * check increments its own counter. It asks only when the prompt has never been marked as shown
 * and the counter equals its threshold exactly. checkShouldShow then confirms that the backend is
 * reachable before acting.
 */
package com.dalmenix.app.data;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalmenix.app.data.entity.retrofit.AppVersion;
import com.dalmenix.app.net.NetworkManager;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RateAppManager {
    private static final String TAG = RateAppManager.class.getSimpleName();

    public static final String RATE_ACTION = TAG + ".extra.rate.action";

    /**
     * The thresholds are exact matches: the fifth intro check or the seventh share check can ask.
     * Later checks pass the threshold and never ask again until resetCounters sets both counters
     * to 0.
     */
    public static final int SHOW_ON_INTRO_COUNTER = 5;
    public static final int SHOW_ON_SHARE_COUNTER = 7;

    private final DalmenixPreferences mPrefs;
    private final NetworkManager mNetworkManager;
    private final LocalBroadcastManager mLocalBroadcastManager;

    @Inject
    public RateAppManager(DalmenixPreferences preferenceManager,
                          NetworkManager networkManager,
                          LocalBroadcastManager broadcastManager) {
        mPrefs = preferenceManager;
        mNetworkManager = networkManager;
        mLocalBroadcastManager = broadcastManager;
    }

    public boolean shouldAskRateFromIntro() {
        // Increments before comparing, so every call counts, including calls made after the prompt
        // was shown.
        mPrefs.incrementIntroCounter();
        Log.d(TAG, "Intro counter " + mPrefs.getIntroCounter());
        Log.d(TAG, "Rate showed " + mPrefs.isRateAppShowed());
        return !mPrefs.isRateAppShowed() && mPrefs.getIntroCounter() == SHOW_ON_INTRO_COUNTER;
    }

    public boolean shouldAskRateFromShare() {
        mPrefs.incrementShareCounter();
        Log.d(TAG, "Share counter " + mPrefs.getShareCounter());
        Log.d(TAG, "Rate showed " + mPrefs.isRateAppShowed());
        return !mPrefs.isRateAppShowed() && mPrefs.getShareCounter() == SHOW_ON_SHARE_COUNTER;
    }

    public void setRateShowed(boolean isShowed) {
        // Once this is true, both checks return false no matter what the counters hold.
        mPrefs.setRateAppShowed(isShowed);
    }

    public void checkRateShare() {
        checkShouldShow(shouldAskRateFromShare(), true);
    }

    public void checkRateIntro() {
        checkShouldShow(shouldAskRateFromIntro(), false);
    }

    /**
     * On success, RATE_ACTION is sent through the local broadcast manager. On failure the share or
     * intro counter that asked steps back by one, so its next call reaches the threshold again.
     */
    public void checkShouldShow(boolean shouldShow, final boolean fromShare) {
        if (shouldShow) {
            // Reachability is tested through an asynchronous callback, so the broadcast or the
            // counter step-back happens later, not before this method returns.
            mNetworkManager.isBackendAvailable(new Callback<AppVersion>() {
                @Override
                public void success(AppVersion appVersion, Response response) {
                    Log.d(TAG, "Backend Available true");
                    mLocalBroadcastManager.sendBroadcast(new Intent(RATE_ACTION));
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d(TAG, "Backend Available false");
                    if (fromShare) {
                        mPrefs.decrementShareCounter();
                    } else {
                        mPrefs.decrementIntroCounter();
                    }
                }
            });
        }
    }

    public void resetCounters() {
        mPrefs.setIntroCounter(0);
        mPrefs.setShareCounter(0);
    }

}
