/*
 * Registers the device for GCM pushes and reports the registration id to the back end. It caches
 * the id in private preferences together with the app versionCode and the time it was last sent.
 * register and registerForce check Google Play Services on the calling thread, then start a
 * GCMRegistrationAsync task when the cached id is missing or stale, a resend is forced, or the
 * last send is more than three days old. The task reuses a still-valid cached id or asks GCM for a
 * new one, posts it through NetworkManager, and only then writes id, version and timestamp, so a
 * failed post leaves the cache untouched and a later call tries again.
 */
package com.dalmenix.app.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.net.NetworkManager;

import java.util.concurrent.TimeUnit;

public class GCMHelper {

    static final boolean DEBUG = true;

    private static final String TAG = "GCMMessage." + GCMHelper.class.getSimpleName();

    private static final String ERROR_GOOGLE_PLAY_SERVICE_NOT_AVAILABLE =
            "GCM does not supported, because GooglePlayServices not available, resultCode=";

    /**
     * Runs the blocking GCM and network calls off the main thread; any exception is logged and
     * swallowed, so the caller gets no failure signal beyond the cache staying as it was.
     */
    public static class GCMRegistrationAsync extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        NetworkManager mNetworkManager;

        public GCMRegistrationAsync(Context context, NetworkManager nm) {
            mContext = context;
            mNetworkManager = nm;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A forced registration still reaches this point with a valid cached id, so it
                // resends the existing id rather than requesting a new one from GCM.
                String regId = getRegistrationId(mContext);
                if (TextUtils.isEmpty(regId)) {
                    Log.d(TAG, "generate regId");
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    regId = gcm.register(Config.BACKEND.GCM_SENDER_ID);
                } else {
                    Log.d(TAG, "reuse regId");
                }
                // The id is stored only after the post returns; if postDeviceToken throws, the
                // stored sync time is not refreshed and the three-day check keeps asking for a
                // resend.
                mNetworkManager.postDeviceToken(regId);
                Log.d(TAG, "regId: " + regId);
                storeRegistrationId(mContext, regId);
            } catch (Exception ex) {
                Log.e(TAG, "gcm reg failed", ex);
            }
            return null;
        }
    }

    public static void register(Context context, NetworkManager networkManager) {
        register(context, networkManager, false);
    }

    /**
     * Skips the cache and age checks in register, but the task may still reuse the cached id, as
     * noted in doInBackground.
     */
    public static void registerForce(Context context, NetworkManager networkManager) {
        register(context, networkManager, true);
    }

    /**
     * Register for gcm messages on device if not registered already
     * or if <p>isForce</p> is <b>true</b> or if we synced data with back end
     * more than three days ago
     *
     * @param context
     * @param networkManager
     * @param isForce true to force registration
     */
    private static void register(Context context, NetworkManager networkManager, boolean isForce) {
        Log.d(TAG, "try register device, is force=" + isForce);
        if (checkPlayServices(context)) {
            String regid = getRegistrationId(context);
            // getRegistrationId returns an empty string both when nothing is stored and when the
            // app version changed, so either case starts a registration.
            if (TextUtils.isEmpty(regid) || isForce
                    || shouldResyncWithBackEnd(context)) {
                Log.d(TAG, "start registration async task");
                GCMRegistrationAsync gcmRegisterAsync = new GCMRegistrationAsync(context,
                        networkManager);
                gcmRegisterAsync.execute();
            } else {
                Log.d(TAG, "skip gcm registration");
            }
        }
    }

    /**
     * Non-interactive check: a failure is reported to Crashlytics as a non-fatal exception
     * carrying the result code, and no dialog is shown.
     */
    public static boolean checkPlayServices(Context context) {
        boolean gcmSupported = false;

        int playServicesResultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        if (playServicesResultCode != ConnectionResult.SUCCESS) {
            String errorMessage = ERROR_GOOGLE_PLAY_SERVICE_NOT_AVAILABLE + playServicesResultCode;
            Crashlytics.logException(new Throwable(errorMessage));
            Log.e(TAG, errorMessage);
        } else {
            Log.d(TAG, "checkPlayServices all ok");
            gcmSupported = true;
        }
        return gcmSupported;
    }

    /**
     * Interactive variant: for a user-recoverable error it shows the Play Services error dialog,
     * whose result comes back to the activity under the given request code; it returns false for
     * any non-success code, with or without a dialog.
     */
    public static boolean checkPlayServicesForResolution(Activity activity, int onGooglePlayServicesResultCode) {
        int playServicesResultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(activity);
        if (playServicesResultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(playServicesResultCode)) {
                GooglePlayServicesUtil.getErrorDialog(playServicesResultCode, activity,
                        onGooglePlayServicesResultCode).show();
            }
            return false;
        }
        return true;
    }

    /**
     * All three keys live in the same preferences file and are written together by
     * storeRegistrationId.
     */
    private static final String PREF_KEY_REG_ID = "registration_id";
    private static final String PREF_KEY_REGISTERED_APP_VERSION = "appVersion";
    private static final String PREF_KEY_LAST_BACK_END_SYNC_TIME = "lastSyncTime";

    private static void storeRegistrationId(Context context, String regId) {
        Log.d(TAG, "Saving regId " + regId);
        SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_REG_ID, regId);
        editor.putInt(PREF_KEY_REGISTERED_APP_VERSION, appVersion);
        // shouldResyncWithBackEnd compares against this timestamp, so it marks the last successful
        // post to the back end, not the moment GCM issued the id.
        editor.putLong(PREF_KEY_LAST_BACK_END_SYNC_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID or the app version has changed since it was stored.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PREF_KEY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            Log.d(TAG, "Registration not found.");
            return "";
        }
        // check if app was updated; if so, the stored registration id is not used
        int registeredVersion = prefs.getInt(PREF_KEY_REGISTERED_APP_VERSION,
                -1);

        // With the -1 default, an id stored without a version counts as stale unless the current
        // versionCode is also -1.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.e(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static boolean shouldResyncWithBackEnd(Context context) {
        boolean resync = false;
        final SharedPreferences prefs = getGcmPreferences(context);
        final long lastRegistrationResendTime = prefs.getLong(PREF_KEY_LAST_BACK_END_SYNC_TIME, 0);
        // For example, a last sync at time T asks for a resync once the clock passes T +
        // 259,200,000 ms; when no time was ever stored, the default 0 puts that sum far in the
        // past, so a resync is due.
        if (lastRegistrationResendTime + TimeUnit.DAYS.toMillis(3L) <
                System.currentTimeMillis()) {
            resync = true;
        }
        return resync;

    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This versionCode drives the staleness check in getRegistrationId, so any app update
            // invalidates the cached id.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        // The file name is this class's fully qualified name, and every read and write in the
        // class goes through it.
        return context.getSharedPreferences(GCMHelper.class.getName(),
                Context.MODE_PRIVATE);
    }
}
