/*
 * Drives MessageManager against the content provider of the Robolectric app and reads the results
 * back as raw column values. One test checks that a new message goes to the private outgoing view
 * for a contact with a jid and to the public view for one without. The other checks that incoming
 * jabber messages are stored once per message id, and that cancelling in-progress downloads resets
 * only those rows.
 */
package com.dalmenix.app.data.chat;

import static com.dalmenix.app.data.DataTestSupport.await;
import static com.dalmenix.app.db.DalmenixContentProvider.*;
import static com.dalmenix.app.db.entities.MessageType.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalmenix.app.ApplicationComponent;
import com.dalmenix.app.DalmenixApplication;
import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.db.entities.MessageStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    private final ApplicationComponent mC = DalmenixApplication.getComponent(RuntimeEnvironment.getApplication());
    private final ContentResolver mCr = mC.contentResolver();
    private final MessageManager mMm = mC.messageManager();

    /**
     * Returns the column of the first row matching the raw selection, or null when no row matches,
     * and closes the cursor before returning.
     */
    private String get(Uri uri, String column, String selection) {
        Cursor c = mCr.query(uri, new String[]{column}, selection, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /**
     * Inserts a contact with only the given jid, which may be null, then reads it back so the
     * entity carries the id the provider generated.
     */
    private ContactEntity contact(String jid) {
        ContentValues cv = new ContentValues();
        cv.put("_jid", jid);
        Cursor c = mCr.query(CONTACTS_URI, null, "_id = " + ContentUris.parseId(mCr.insert(CONTACTS_URI, cv)), null, null);
        c.moveToFirst();
        return ContactEntity.createFromCursor(c);
    }

    @Test
    public void sendNewMessageIsPrivateToAppUsersAndPublicToOthers() throws Exception {
        // The user has a jid and the other contact has none, so the two sends are expected to land
        // in different views.
        ContactEntity user = contact("u@x"), other = contact(null);
        mMm.sendNewMessage(7, user);
        mMm.sendNewMessage(8, other);
        assertEquals("7", get(OUTGOING_PRIVATE_MESSAGES_URI, "_local_files_id", "_to = " + user.getId()));
        assertEquals("8", get(OUTGOING_PUBLIC_MESSAGES_URI, "_local_files_id", "_to = " + other.getId()));
        // A new outgoing message starts in the OutNew status.
        assertEquals("OutNew", get(OUTGOING_MESSAGES_URI, "_status", "_to = " + other.getId()));
        // The contact's last interaction time changes only after the send, so the test polls with
        // await until it is no longer "0".
        await(() -> !"0".equals(get(CONTACTS_URI, "_last_interaction_time", "_id = " + user.getId())));
    }

    @Test
    public void incomingMessagesAreStoredOnceAndCancelResetsOnlyDownloads() {
        String bot = Config.BACKEND.XMPP_CHATBOT_JID;
        // The three calls reuse message id "m1" with a different files id and type; the stored
        // remote files id of 5 shows that the second call added nothing.
        mMm.addPublicMessageFromJabber(5, bot, Photo, "m1", 100);
        mMm.addPublicMessageFromJabber(6, bot, Video, "m1", 200);
        mMm.addPublicMessageFromJabber(6, bot, Video, "m2", 200);
        assertTrue(mMm.existMessageWithId("m1"));
        // A null message id counts as not existing.
        assertFalse(mMm.existMessageWithId("m3") || mMm.existMessageWithId(null));
        assertEquals("5", get(INCOMING_PUBLIC_MESSAGES_URI, "_remote_files_id", "_message_id = 'm1'"));
        // The sender is stored as a contact row id, and resolving that id gives back the chatbot
        // jid.
        assertEquals(bot, get(CONTACTS_URI, "_jid", "_id = " + get(INCOMING_MESSAGES_URI, "_from", "_message_id = 'm2'")));
        // Rows 1 and 2 are the two incoming rows this test added, one for m1 and one for m2.
        mMm.updateIncomingStatus(1, MessageStatus.InInProgress);
        mMm.updateIncomingStatus(2, MessageStatus.InDownloaded);
        // Only the InInProgress row goes back to InReadyForDownload; the InDownloaded row keeps
        // its status.
        mMm.cancelAllInProgress();
        assertEquals("InReadyForDownload", get(INCOMING_MESSAGES_URI, "_status", "_id = 1"));
        assertEquals("InDownloaded", get(INCOMING_MESSAGES_URI, "_status", "_id = 2"));
    }
}
