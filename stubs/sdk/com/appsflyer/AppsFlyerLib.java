// Stand-in for the AppsFlyer attribution SDK (a plain stand-in, not the vendor's code): tracking
// calls are written to the device log and sent nowhere. With no attribution server there is no
// conversion data, so a registered listener is told the conversion failed.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static String sKey;
    private static String sAppId;
    private static String sUserId;

    public static void setAppsFlyerKey(final String key) {
        sKey = key;
    }

    public static void setAppId(final String appId) {
        sAppId = appId;
    }

    public static void setAppUserId(final String userId) {
        sUserId = userId;
    }

    public static void sendTracking(final Context context) {
        Log.d(TAG, "launch of " + sAppId + " by " + sUserId + " (key " + sKey + ")");
    }

    public static void sendTrackingWithEvent(final Context context, final String eventName,
                                             final String eventValue) {
        Log.d(TAG, "event " + eventName + " = " + eventValue + " by " + sUserId);
    }

    public static void registerConversionListener(final Context context,
                                                  final AppsFlyerConversionListener listener) {
        listener.onInstallConversionFailure("no attribution server in this build");
    }
}
