/*
 * Runs SyncService under Robolectric and inserts private incoming messages to check the
 * notification with id 1. One sender gives a title with that sender's name and a text with the
 * message count. Several senders give a title with the total and a text listing names, where a
 * sender id without a contact row shows as "Someone". Because the notification appears only after
 * the service reacts, waitForNotification polls while idling the main looper.
 */
package com.dalmenix.app.net;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;

import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.IncomingMessageEntity;
import com.dalmenix.app.db.entities.MessageStatus;
import com.dalmenix.app.db.entities.MessageType;
import com.dalmenix.app.net.sync.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class IncomingNotificationsObserverTest {
    private final DalmenixApplication mApp = (DalmenixApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /** A thread left from an earlier test may have bound the provider to that test's app. */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DalmenixContentProvider.class, DalmenixContentProvider.AUTHORITY);
    }

    @Test
    public void notificationNamesOneSenderAndCountsSeveral() throws Exception {
        mApp.component().preferences().setLastSyncGroupMessages(System.currentTimeMillis());
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        ContactEntity alice = new ContactEntity();
        alice.setName("Alice");
        // Alice's generated id is the sender of the first two messages; aliceId + 100 names no
        // contact row.
        long aliceId = ContentUris.parseId(mResolver.insert(DalmenixContentProvider.CONTACTS_URI, alice.toContentValues()));
        try {
            receive(aliceId);
            receive(aliceId);
            // Two messages from one sender give a title with her name and a text with the count.
            waitForNotification("Alice", "sent you 2 messages");
            receive(aliceId + 100);
            waitForNotification("Dalmenix: 3 new messages", null);
            // The order of the names in the text is not fixed, so both orders are accepted.
            String text = notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            assertTrue(text, text.equals("Alice, Someone") || text.equals("Someone, Alice"));
        } finally {
            // The service is destroyed in finally, so it stops even when an assertion fails.
            service.destroy();
        }
    }

    /**
     * A random message id makes each call add a new ready-for-download photo row through the
     * private view.
     */
    private void receive(long from) {
        IncomingMessageEntity message = new IncomingMessageEntity();
        message.setMessageId(UUID.randomUUID().toString());
        message.setFrom(from);
        message.setStatus(MessageStatus.InReadyForDownload);
        message.setMessageType(MessageType.Photo);
        message.setTime(System.currentTimeMillis());
        mResolver.insert(DalmenixContentProvider.INCOMING_PRIVATE_MESSAGES_URI, message.toContentValues());
    }

    private Notification notification() {
        // Reads notification id 1 from the shadow NotificationManager, which is null until one has
        // been posted.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private void waitForNotification(String title, String text) throws Exception {
        // Polls for up to 30 seconds at 50 ms steps, idling the main looper on each pass so posted
        // work runs.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            Notification notification = notification();
            // A null text checks only the title. String.valueOf turns a missing extra into "null",
            // so a missing extra is simply no match.
            if (notification != null && title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && (text == null || text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))))) {
                return;
            }
        }
        fail("No notification " + title);
    }
}
