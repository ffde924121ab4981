/*
 * Handles incoming SMS broadcasts to finish phone login without the user typing the code. For each
 * message whose body contains the build's app flavor name, case ignored, it takes the first
 * six-digit run as the auth code. It then logs in through NetworkManager with the stored phone
 * number and country code. On success it sends a local ACTION_LOGIN_FINISHED broadcast carrying
 * the code, which SyncService's login receiver reacts to.
 */
package com.dalmenix.app.net.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.BuildConfig;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.data.DalmenixPreferences;
import com.dalmenix.app.net.NetworkManager;
import com.dalmenix.app.net.listener.OnLoginListener;
import com.dalmenix.app.ui.activity.BroadcastsReceiverScope;
import com.dalmenix.app.ui.activity.auth.AuthBaseActivity;

import dagger.Component;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class IncomingSmsReceiver extends BroadcastReceiver {

    private static final String TAG = IncomingSmsReceiver.class.getSimpleName();

    @Inject
    DalmenixPreferences mDalmenixPreferences;
    @Inject
    NetworkManager mNetworkManager;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Fields are injected at the start of every onReceive, so the preferences and network
        // manager exist before the login call below.
        DaggerIncomingSmsReceiver_BroadcastReceiverComponent.builder()
                .applicationComponent(DalmenixApplication.getComponent(context))
                .build().inject(this);

        final Bundle bundle = intent.getExtras();
        SmsMessage[] msgs;
        if (bundle != null) {
            // The "pdus" extra holds one raw byte array per message part; if it is absent, the
            // method returns without trying to log in.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus == null) {
                return;
            }
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }

            for (final SmsMessage message : msgs) {
                String messageBody = message.getMessageBody();

                // The message doesn't contain our key - just pass it.
                if (!messageBody.toLowerCase().contains(BuildConfig.FLAVOR_app.toLowerCase())) {
                    continue;
                }

                // Only the first six consecutive digits are taken: "code 123456" gives "123456",
                // and "1234567" gives "123456". A matching message with no such run is ignored.
                Pattern p = Pattern.compile("(\\d{6})");
                Matcher m = p.matcher(messageBody);
                if (m.find()) {
                    final String authCode = m.group(0);
                    // Each matching message in the broadcast starts its own login request.
                    mNetworkManager.doLogin(mDalmenixPreferences.getUserPhoneNumber(), authCode, mDalmenixPreferences.getUserCountryCode(), new OnLoginListener() {
                        @Override
                        public void onLoginSuccess() {
                            Log.i(TAG, "Login success.");

                            final Intent loginFinishedIntent = new Intent(AuthBaseActivity.ACTION_LOGIN_FINISHED);
                            // The code is put on the broadcast so local listeners can read which
                            // code succeeded.
                            loginFinishedIntent.putExtra(AuthBaseActivity.EXTRA_AUTH_CODE, authCode);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(loginFinishedIntent);
                        }

                        @Override
                        public void onLoginFailed() {

                        }

                        @Override
                        public void onInvalidAuthCode() {

                        }

                        @Override
                        public void onConnectionError() {

                        }
                    });
                }
            }
        }
    }

    @BroadcastsReceiverScope
    @Component(dependencies = ApplicationComponent.class)
    public interface BroadcastReceiverComponent {
        /**
         * Wires the application-level bindings into this receiver's injected fields.
         */
        void inject(IncomingSmsReceiver incomingSmsReceiver);
    }
}
