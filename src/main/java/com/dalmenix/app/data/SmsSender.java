/*
 * Builds and sends an SMS that points a contact to a shared file. sendMessage chains three steps
 * in one Observable: shorten the file's public link through NetworkManager, rewrite the link and
 * wrap it in a localized message, then send that text to the contact's phone number.
 */
package com.dalmenix.app.data;

import android.content.Context;

import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.net.NetworkManager;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;

public class SmsSender {
    private static final String TAG = SmsSender.class.getSimpleName();

    private NetworkManager mNetworkManager;
    private DalmenixPreferences mDalmenixPreferences;
    private Context mApplicationContext;
    @Inject
    public SmsSender(NetworkManager networkManager, DalmenixPreferences dalmenixPreferences, Context applicationContext) {
        mNetworkManager = networkManager;
        mDalmenixPreferences = dalmenixPreferences;
        mApplicationContext = applicationContext;
    }

    public Observable<Object> sendMessage(RemoteFilesEntity files, final ContactEntity to) {
        return mNetworkManager.makeUrlShort(files.getPublicLink())
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String longUrl) {
                        // Inserts /p right after the shortener endpoint wherever it appears in the
                        // URL. For example, with E as SHORTER_ENDPOINT, E/abc becomes E/p/abc.
                        final String link = longUrl.replace(
                                Config.BACKEND.SHORTER_ENDPOINT, Config.BACKEND.SHORTER_ENDPOINT + "/p");
                        final String smsText;
                        // Authorization is checked when the short URL arrives, not when
                        // sendMessage is called. A signed-in sender is named by phone number with
                        // a leading +, and otherwise the message names the app.
                        if (mDalmenixPreferences.isAuthorized()) {
                            smsText = mApplicationContext.getString(
                                    R.string.KNOWN_USER_SENT_A_LOOK,
                                    "+" + mDalmenixPreferences.getUserPhoneNumber(),
                                    link);
                        } else {
                            smsText = mApplicationContext.getString(
                                    R.string.UNKNOWN_USER_SENT_A_LOOK,
                                    mApplicationContext.getString(R.string.app_name),
                                    link);
                        }

                        return smsText;
                    }
                })
                .flatMap(new Func1<String, Observable<Object>>() {
                    @Override
                    public Observable<Object> call(String text) {
                        // Errors from either the shortening or the sending reach the subscriber
                        // through the same Observable.
                        return mNetworkManager.shareViaSms(to.getPhoneNumber(), text);
                    }
                });
    }
}
