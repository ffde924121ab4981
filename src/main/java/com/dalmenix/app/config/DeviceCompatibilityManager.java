package com.dalmenix.app.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalmenix.app.R;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.data.entity.retrofit.AppVersion;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.utils.MarketUtils;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Tells whether this app version may still be used. When the backend says it must be updated,
 * UPDATE_ACTION is broadcast locally and BaseActivity shows showUpdateAlert.
 */
@Singleton
public class DeviceCompatibilityManager {
    private static final String TAG = DeviceCompatibilityManager.class.getSimpleName();

    public static final String UPDATE_ACTION = TAG + ".action.update";

    /** The backend is asked at most once in this time, unless an update is already required. */
    private static final long CHECK_PERIOD = TimeUnit.HOURS.toMillis(24);

    private final DalmenixPreferences mPrefs;
    private final NetworkManager mNetworkManager;
    private final LocalBroadcastManager mLocalBroadcastManager;

    @Inject
    public DeviceCompatibilityManager(DalmenixPreferences prefs, NetworkManager networkManager,
                                      LocalBroadcastManager localBroadcastManager) {
        mPrefs = prefs;
        mNetworkManager = networkManager;
        mLocalBroadcastManager = localBroadcastManager;
    }

    /**
     * Manufacturer and model, e.g. "LGE Nexus 5", or the model alone when it already starts with
     * the manufacturer.
     */
    public String getDeviceName() {
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Asks the backend whether this version must be updated, at most once per CHECK_PERIOD. Once it
     * has said so, every call asks again and the answer is kept: a later "no" (after the update)
     * clears it, and while the backend cannot be reached the kept "yes" still sends UPDATE_ACTION.
     */
    public void checkAppVersion() {
        final boolean updateRequired = mPrefs.getForceUpdateTime() != 0;
        if (!updateRequired && System.currentTimeMillis() - mPrefs.getDeviceVersionLastCheckTime() < CHECK_PERIOD) {
            return;
        }
        mNetworkManager.checkAppVersion(new Callback<AppVersion>() {
            @Override
            public void success(AppVersion appVersion, Response response) {
                mPrefs.setDeviceVersionLastCheckTime(System.currentTimeMillis());
                if (appVersion.isUpdateRequired()) {
                    if (!updateRequired) {
                        mPrefs.setForceAppUpdate(System.currentTimeMillis());
                    }
                    sendUpdateBroadcast();
                } else {
                    mPrefs.setForceAppUpdate(0);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "App version check failed", error);
                if (updateRequired) {
                    sendUpdateBroadcast();
                }
            }
        });
    }

    private void sendUpdateBroadcast() {
        mLocalBroadcastManager.sendBroadcast(new Intent(UPDATE_ACTION));
    }

    /**
     * Shows the update alert for an UPDATE_ACTION broadcast. It cannot be dismissed: its only button
     * opens the app's store page.
     */
    public static AlertDialog showUpdateAlert(final Activity activity, Intent intent) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.UPDATE_REQUIRED_TITLE)
                .setMessage(R.string.UPDATE_REQUIRED_MESSAGE)
                .setCancelable(false)
                .setPositiveButton(R.string.UPDATE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarketUtils.openAppInGooglePlay(activity);
                    }
                })
                .show();
    }
}
