/*
 * Handles incoming GCM messages on the IntentService worker thread. onCreate injects the file,
 * message and contact managers through a Dagger component. onHandleIntent then ignores anything
 * that is not a data message, reads the push_type extra and dispatches to one handler per known
 * type. Chatbot pushes become stored chat messages, contact-joined pushes update a contact's jid,
 * and news and announcement pushes post system notifications that open StartActivity. Each branch
 * ends by calling releaseWakeLock, which completes the wakeful intent.
 */
package com.dalmenix.app.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.R;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.chat.MessageManager;
import com.dalmenix.app.db.entities.MessageType;
import com.dalmenix.app.db.entities.RemoteFilesEntity;
import com.dalmenix.app.net.FileExtension;
import com.dalmenix.app.ui.activity.StartActivity;
import com.dalmenix.app.utils.StringUtils;
import com.dalmenix.app.utils.TimeUtils;

import javax.inject.Inject;

public class GcmIntentService extends IntentService {

    private static final String TAG = "GCMMessage." + GcmIntentService.class.getSimpleName();

    /**
     * Values of the push_type extra recognized by onHandleIntent; any other value is reported to
     * Crashlytics and otherwise ignored.
     */
    private static final String PUSH_TYPE_MESSAGE_FROM_CHATBOT_FOR_UNAUTHORIZED =
            "message_from_chatbot_for_unauthorized";
    private static final String PUSH_TYPE_CONTACT_JOINED_DALMENIX = "contact_joined_dalmenix";
    private static final String PUSH_TYPE_NEWS = "news";
    private static final String PUSH_TYPE_NEW_XMPP_MESSAGE = "new_xmpp_message";
    private static final String PUSH_TYPE_ANNOUNCEMENT = "announcement";

    private static final String ERROR_EXTRAS_NULL = "extras can't be null";
    private static final String ERROR_PUSH_TYPE_NULL = "push type can't be null";
    private static final String ERROR_PUSH_TYPE_IS_NOT_SUPPORTED = "push_type \"%s\" isn't supported";
    private static final String ERROR_PUSH_REQUIRED_FIELDS_ARE_MISSING = "required fields are missing";

    /**
     * Filled in by the injection in onCreate; the handlers use these without null checks, which
     * holds because IntentService runs onCreate before any onHandleIntent.
     */
    @Inject
    MessageFilesManager mMessageFilesManager;
    @Inject
    MessageManager mMessageManager;
    @Inject
    ContactsManager mContactsManager;

    public static final int NOTIFICATION_ID_NEW_XMPP_MESSAGE = 1;

    /**
     * The name passed to super labels the service's worker thread.
     */
    public GcmIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DaggerGcmIntentServiceComponent.builder()
                .applicationComponent(DalmenixApplication.getComponent(this))
                .build()
                .inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "received gcm message with extras "
                + StringUtils.bundle2String(intent.getExtras()));
        Bundle extras = null;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // Only data messages are handled; send errors, deleted-message notices and any other type
        // fall to the final else and are only logged.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            extras = intent.getExtras();
            if (extras == null) {
                Log.e(TAG, ERROR_EXTRAS_NULL);
                releaseWakeLock(intent);
            } else {
                String pushType = extras.getString("push_type");
                // The literal string "null" counts as missing, the same as an absent key.
                if (pushType != null && !"null".equals(pushType)) {
                    // handle push according to its type
                    if (PUSH_TYPE_MESSAGE_FROM_CHATBOT_FOR_UNAUTHORIZED.equals(pushType)) {
                        handleChatBotMessageForUnauthorizedPush(extras);
                    } else if (PUSH_TYPE_CONTACT_JOINED_DALMENIX.equals(pushType)) {
                        handleContactJoinedDalmenixPush(extras);
                    } else if (PUSH_TYPE_NEWS.equals(pushType)) {
                        handleNewsPush(extras);
                    } else if (PUSH_TYPE_NEW_XMPP_MESSAGE.equals(pushType)) {
                        // New xmpp message pushes are only logged here, yet they still reach
                        // trackNotificationReceived and the wake lock release below.
                        Log.d(TAG, "new xmpp message received");
                    } else if (PUSH_TYPE_ANNOUNCEMENT.equals(pushType)) {
                        handleAnnouncementPush(extras);
                    } else {
                        // Unknown types return early and skip trackNotificationReceived; the
                        // bundle is logged first so the non-fatal report carries its contents.
                        Crashlytics.log(StringUtils.bundle2String(extras));
                        Crashlytics.logException(new Throwable(
                                String.format(ERROR_PUSH_TYPE_IS_NOT_SUPPORTED, pushType)));
                        Log.e(TAG, String.format(ERROR_PUSH_TYPE_IS_NOT_SUPPORTED, pushType));
                        releaseWakeLock(intent);
                        return;
                    }
                    trackNotificationReceived(extras);
                    releaseWakeLock(intent);
                } else {
                    Log.e(TAG, ERROR_PUSH_TYPE_NULL);
                    releaseWakeLock(intent);
                }
            }
        } else {
            Log.d(TAG, "ignore gcm message with type " + messageType);
            releaseWakeLock(intent);
        }
    }

    /**
     * Passes the very intent the service received to GcmBroadcastReceiver.completeWakefulIntent;
     * each branch of onHandleIntent calls this once.
     */
    private static void releaseWakeLock(Intent intent) {
        Log.d(TAG, "release wake lock");
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Stores the media link as a RemoteFilesEntity first, because the chat message refers to that
     * row by the id persist returns.
     */
    private void handleChatBotMessageForUnauthorizedPush(Bundle extras) {
        Log.d(TAG, "handleChatBotMessageForUnauthorizedPush starts");
        String messageId = extras.getString("messageId");
        String link = extras.getString("link");
        // The sent time arrives in seconds, as a string like every GCM value, and a missing key reads as 0.
        long sentTimeSeconds = Long.parseLong(extras.getString("sent_time", "0"));
        long sentTimeMillis = TimeUtils.fromSecondsToMillis(sentTimeSeconds);
        RemoteFilesEntity chatBotMessageFilesEntity = new RemoteFilesEntity();
        chatBotMessageFilesEntity.setPublicLink(link);
        long mediaFilesId = mMessageFilesManager.persist(chatBotMessageFilesEntity);
        // The message type follows the link's extension: a path recognized as Photo gives a photo
        // message, and every other value gives Video.
        mMessageManager.addPublicMessageFromJabber(mediaFilesId,
                Config.BACKEND.XMPP_CHATBOT_JID,
                FileExtension.fromPath(link) == FileExtension.Photo ? MessageType.Photo
                        : MessageType.Video, messageId, sentTimeMillis);
        Log.d(TAG, "handleChatBotMessageForUnauthorizedPush ends");
    }

    private void handleContactJoinedDalmenixPush(Bundle extras) {
        Log.d(TAG, "handleContactJoinedDalmenixPush starts");
        String phone = extras.getString("phone");
        String jid = extras.getString("jid");
        // Both fields are required; if either is empty or absent, the push is reported and dropped
        // without touching contacts.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(jid)) {
            Crashlytics.log(StringUtils.bundle2String(extras));
            Crashlytics.logException(new Throwable(
                    String.format(ERROR_PUSH_REQUIRED_FIELDS_ARE_MISSING)));
            Log.e(TAG, "handleContactJoinedDalmenixPush phone or jid is null");
            return;
        }
        // The returned flag is only logged, so a phone that updates nothing is not treated as an
        // error here.
        boolean isUpdated = mContactsManager.updateContactJid(phone, jid);
        Log.d(TAG, "handleContactJoinedDalmenixPush ends, is updated " + isUpdated);
    }

    private void handleNewsPush(Bundle extras) {
        Log.d(TAG, "handleNewsPush starts");
        String title = extras.getString("title");
        String message = extras.getString("message");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
            Crashlytics.log(StringUtils.bundle2String(extras));
            Crashlytics.logException(new Throwable(
                    String.format(ERROR_PUSH_REQUIRED_FIELDS_ARE_MISSING)));
            Log.e(TAG, "handleNewsPush title or message is null");
            return;
        }
        // Summing the two hash codes gives the same id for the same title and message, so a
        // repeated push replaces its notification instead of adding another; e.g. title "a" (97)
        // and message "b" (98) give 195. Different texts can still collide, and the int sum wraps
        // on overflow.
        int notificationId = title.hashCode() + message.hashCode();
        Intent targetIntent = new Intent(this, StartActivity.class);
        // The same id is the PendingIntent request code, so FLAG_CANCEL_CURRENT replaces only an
        // earlier pending intent with that code and an equal intent.
        PendingIntent notificationIntent = PendingIntent.getActivity(this, notificationId,
                targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        sendNotification(notificationId, title, message, notificationIntent);
        Log.d(TAG, "handleNewsPush ends");
    }

    /**
     * Same checks and id scheme as handleNewsPush, but the title and message are also put on the
     * target intent as extras.
     */
    private void handleAnnouncementPush(Bundle extras) {
        Log.d(TAG, "handleAnnouncementPush starts");
        String title = extras.getString("title");
        String message = extras.getString("message");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
            Crashlytics.log(StringUtils.bundle2String(extras));
            Crashlytics.logException(new Throwable(
                    String.format(ERROR_PUSH_REQUIRED_FIELDS_ARE_MISSING)));
            Log.e(TAG, "handleAnnouncementPush title or message is null");
            return;
        }
        int notificationId = title.hashCode() + message.hashCode();
        Intent targetIntent = new Intent(this, StartActivity.class);
        targetIntent.putExtra("title", title);
        targetIntent.putExtra("message", message);
        // The action takes part in intent matching, so an announcement's PendingIntent stays
        // distinct from a news one with the same request code, and FLAG_CANCEL_CURRENT hands the
        // new extras to the replacement.
        targetIntent.setAction("com.pelnovel.app.announcement");
        PendingIntent notificationIntent = PendingIntent.getActivity(this, notificationId,
                targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        sendNotification(notificationId, title, message, notificationIntent);
        Log.d(TAG, "handleAnnouncementPush ends");
    }

    private void trackNotificationReceived(Bundle extras) {
    }

    // Put the message into a notification and post it.
    private void sendNotification(int notificationId, String title, String msg,
                                  PendingIntent contentIntent) {
        // Posting with an id already shown replaces that notification; setAutoCancel removes it
        // when tapped, and DEFAULT_ALL applies the default sound, vibration and lights.
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // BigTextStyle shows the whole message when the notification is expanded, while
        // setContentText supplies the collapsed single line.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent).setDefaults(
                                Notification.DEFAULT_ALL);

        mNotificationManager.notify(notificationId, mBuilder.build());

    }

}
