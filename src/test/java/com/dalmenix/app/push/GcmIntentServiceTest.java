/*
 * Feeds hand-built push intents straight into GcmIntentService.onHandleIntent and checks what they
 * cause, through the shadow notification manager and through rows read back from
 * DalmenixContentProvider. Pushes that lack a field their type needs, and pushes of an unknown
 * type, must post nothing and change no contact. Complete pushes post a notification that opens
 * StartActivity, mark a stored contact as a user, or store a chatbot message. Notifications are
 * looked up by an id equal to the sum of the title's and the message's hash codes.
 */
package com.dalmenix.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.ui.activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /** A thread left from an earlier test may have bound the provider to that test's app. */
    @Before
    public void setUp() {
        // Registering the provider under its authority here makes resolver calls in this test
        // reach a provider created for this test's application.
        Robolectric.setupContentProvider(DalmenixContentProvider.class, DalmenixContentProvider.AUTHORITY);
    }

    @Test
    public void pushTypesNotifyOrUpdateAndIncompletePushesChangeNothing() {
        // create() runs the service's onCreate. onHandleIntent is then called directly on the test
        // thread, so each push is fully handled before the next line runs.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
        ContactEntity pat = new ContactEntity();
        pat.setName("Pat");
        pat.setPhoneNumber("+15550002001");
        // The returned row uri ends in the new _id, which the later lookups use as their key.
        Uri patUri = mResolver.insert(DalmenixContentProvider.CONTACTS_URI, pat.toContentValues());

        service.onHandleIntent(push("push_type", "news", "title", "News"));
        service.onHandleIntent(push("push_type", "announcement", "message", "Today"));
        service.onHandleIntent(push("push_type", "contact_joined_dalmenix", "phone", "+15550002001"));
        service.onHandleIntent(push("push_type", "unknown", "title", "News", "message", "Today"));
        // Each of the four pushes above lacks something: news has no message, announcement has no
        // title, contact_joined_dalmenix has no jid, and the last type is not one the service
        // handles.
        assertEquals(0, notifications.size());
        assertNull(column(DalmenixContentProvider.CONTACTS_URI, "_jid", "_id", patUri.getLastPathSegment()));

        service.onHandleIntent(push("push_type", "contact_joined_dalmenix", "phone", "+15550002001", "jid", "7@dalmenix.local"));
        assertEquals("7@dalmenix.local", column(DalmenixContentProvider.CONTACTS_URI, "_jid", "_id", patUri.getLastPathSegment()));
        assertEquals("1", column(DalmenixContentProvider.CONTACTS_URI, "_is_dalmenix_user", "_id", patUri.getLastPathSegment()));

        service.onHandleIntent(push("push_type", "news", "title", "News", "message", "New filters"));
        // Java int addition wraps on overflow, so the lookup needs exactly this sum of the two
        // hash codes, whatever its sign.
        Notification news = notifications.getNotification("News".hashCode() + "New filters".hashCode());
        assertEquals("New filters", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(StartActivity.class.getName(), shadowOf(news.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onHandleIntent(push("push_type", "announcement", "title", "Sale", "message", "Today"));
        // The announcement's text must reach StartActivity as the "title" and "message" extras of
        // the notification's saved intent.
        Intent target = shadowOf(notifications.getNotification("Sale".hashCode() + "Today".hashCode()).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("Sale", target.getStringExtra("title"));
        assertEquals("Today", target.getStringExtra("message"));

        // GCM hands every value over as a string; the chatbot's sent time is in seconds.
        service.onHandleIntent(push("push_type", "message_from_chatbot_for_unauthorized", "messageId", "bot-1",
                "link", Config.BACKEND.ENDPOINT + "/bot.jpg", "sent_time", "1700000000"));
        // The stored _time is in milliseconds: 1700000000 seconds times 1000 gives 1700000000000.
        assertEquals("1700000000000", column(DalmenixContentProvider.INCOMING_MESSAGES_URI, "_time", "_message_id", "bot-1"));
    }

    /**
     * Takes alternating key and value strings. An odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Intent push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * Returns the named column of the first row whose key column equals value, as a string. A null
     * column comes back as null, which the jid check above relies on. A matching row must exist,
     * and the cursor is closed even when reading fails.
     */
    private String column(Uri table, String column, String key, String value) {
        Cursor cursor = mResolver.query(table, new String[]{column}, key + " = ?", new String[]{value}, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }
}
