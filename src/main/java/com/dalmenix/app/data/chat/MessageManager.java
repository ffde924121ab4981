package com.dalmenix.app.data.chat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalmenix.app.config.Config;
import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.IncomingMessageEntity;
import com.dalmenix.app.db.entities.MessageStatus;
import com.dalmenix.app.db.entities.MessageType;
import com.dalmenix.app.net.NetworkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Writes and updates the rows of the incoming and outgoing message tables. The observers of
 * those tables do the uploading, downloading and notifying.
 */
@Singleton
public class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();
    /**
     * Finished outgoing messages are kept this long, so the share screen can still mark them.
     */
    private static final long FINISHED_OUTGOING_MESSAGE_AGE = TimeUnit.DAYS.toMillis(1);

    private final ContentResolver mContentResolver;
    private final ContactsManager mContactsManager;
    private final NetworkManager mNetworkManager;

    @Inject
    public MessageManager(ContentResolver contentResolver, ContactsManager contactsManager,
                          NetworkManager networkManager, MessageFilesManager messageFilesManager,
                          Context context) {
        mContentResolver = contentResolver;
        mContactsManager = contactsManager;
        mNetworkManager = networkManager;
    }

    /**
     * Queues the files for the contact as a new outgoing message: private when the contact is an
     * app user, public (sent as an SMS link) otherwise. The contact moves to the front of the
     * share list.
     */
    public void sendNewMessage(long filesId, ContactEntity contact) {
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("_message_id", UUID.randomUUID().toString());
        cv.put("_to", contact.getId());
        cv.put("_local_files_id", filesId);
        cv.put("_status", MessageStatus.OutNew.toString());
        cv.put("_time", now);
        mContentResolver.insert(contact.isDalmenixUser()
                ? DalmenixContentProvider.OUTGOING_PRIVATE_MESSAGES_URI
                : DalmenixContentProvider.OUTGOING_PUBLIC_MESSAGES_URI, cv);
        mContactsManager.updateContactLastInteractionById(contact.getId(), now);
    }

    /**
     * Records a public message (a public link, e.g. from the chatbot) as received. A message id
     * already stored is ignored.
     */
    public void addPublicMessageFromJabber(long remoteFilesId, String fromJid, MessageType messageType,
                                           String messageId, long time) {
        addMessageFromJabber(DalmenixContentProvider.INCOMING_PUBLIC_MESSAGES_URI, remoteFilesId,
                fromJid, messageType, messageId, time);
    }

    /**
     * Records a private message (files in the sender's private storage) as received. A message id
     * already stored is ignored.
     */
    public void addPrivateMessageFromJabber(long remoteFilesId, String fromJid, MessageType messageType,
                                            String messageId, long time) {
        addMessageFromJabber(DalmenixContentProvider.INCOMING_PRIVATE_MESSAGES_URI, remoteFilesId,
                fromJid, messageType, messageId, time);
    }

    private void addMessageFromJabber(Uri uri, long remoteFilesId, String fromJid, MessageType messageType,
                                      String messageId, long time) {
        // A chatbot message can come both by push and by the scheduled poll.
        if (existMessageWithId(messageId)) {
            Log.d(TAG, "message " + messageId + " is already stored");
            return;
        }
        IncomingMessageEntity message = new IncomingMessageEntity();
        message.setMessageId(messageId);
        message.setFrom(getContactIdByJid(fromJid));
        message.setStatus(MessageStatus.InReceivedByJabber);
        message.setMessageType(messageType);
        message.setTime(time);
        message.setRemoteFilesId(remoteFilesId);
        // The uri sets the private flag.
        mContentResolver.insert(uri, message.toContentValues());
    }

    /**
     * The contact with this jid. Otherwise the back end is asked for the jid's phone, and an
     * address book contact with that phone takes the jid; failing that a jid-only contact is
     * added. The chatbot is never looked up, as users who are not signed in get its messages too.
     */
    private long getContactIdByJid(String jid) {
        ContactEntity contact = mContactsManager.getContactByJid(jid);
        if (contact != null) {
            return contact.getId();
        }

        String phone = null;
        if (!Config.BACKEND.XMPP_CHATBOT_JID.equals(jid)) {
            try {
                phone = mNetworkManager.getPhoneNumber(jid);
            } catch (Exception e) {
                Log.w(TAG, "Can't get phone number of " + jid, e);
            }
        }
        if (phone != null && mContactsManager.updateContactJid(phone, jid)) {
            contact = mContactsManager.getContactByJid(jid);
            if (contact != null) {
                return contact.getId();
            }
        }

        ContactEntity jidContact = new ContactEntity();
        jidContact.setJid(jid);
        jidContact.setPhoneNumber(phone);
        jidContact.setName(phone != null ? phone : jid.split("@")[0]);
        return ContentUris.parseId(mContentResolver.insert(DalmenixContentProvider.CONTACTS_URI,
                jidContact.toContentValues()));
    }

    /**
     * Writes every field of the message but its notification flag, matched by _id.
     */
    public void update(IncomingMessageEntity message) {
        mContentResolver.update(DalmenixContentProvider.INCOMING_MESSAGES_URI, message.toContentValues(),
                "_id = ?", new String[]{String.valueOf(message.getId())});
    }

    public void updateIncomingStatus(long id, MessageStatus status) {
        ContentValues cv = new ContentValues();
        cv.put("_status", status.toString());
        mContentResolver.update(DalmenixContentProvider.INCOMING_MESSAGES_URI, cv,
                "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Puts every message being downloaded back to ready, since only one download runs at a time.
     */
    public void cancelAllInProgress() {
        ContentValues cv = new ContentValues();
        cv.put("_status", MessageStatus.InReadyForDownload.toString());
        mContentResolver.update(DalmenixContentProvider.INCOMING_MESSAGES_URI, cv,
                "_status = ?", new String[]{MessageStatus.InInProgress.toString()});
    }

    public boolean existMessageWithId(String messageId) {
        if (messageId == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(DalmenixContentProvider.INCOMING_MESSAGES_URI,
                    new String[]{"_id"}, "_message_id = ?", new String[]{messageId}, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * False while a message still needs the file: an outgoing one not yet sent, or an incoming one
     * being downloaded or not yet viewed.
     */
    public boolean isFileNotUseful(String path) {
        List<String> filesIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(DalmenixContentProvider.LOCAL_FILES_URI, new String[]{"_id"},
                    "_main_path = ? OR _thumb_path = ? OR _audio_path = ? OR _metadata_path = ?",
                    new String[]{path, path, path, path}, null);
            while (cursor.moveToNext()) {
                filesIds.add(String.valueOf(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filesIds.isEmpty()
                || (!hasMessages(DalmenixContentProvider.OUTGOING_MESSAGES_URI, filesIds,
                        MessageStatus.OutNew, MessageStatus.OutInProgress)
                && !hasMessages(DalmenixContentProvider.INCOMING_MESSAGES_URI, filesIds,
                        MessageStatus.InReadyForDownload, MessageStatus.InInProgress, MessageStatus.InDownloaded));
    }

    private boolean hasMessages(Uri uri, List<String> filesIds, MessageStatus... statuses) {
        List<String> args = new ArrayList<>(filesIds);
        for (MessageStatus status : statuses) {
            args.add(status.toString());
        }
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(uri, new String[]{"_id"},
                    "_local_files_id IN (" + placeholders(filesIds.size()) + ") AND _status IN ("
                            + placeholders(statuses.length) + ")",
                    args.toArray(new String[args.size()]), null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String placeholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Deletes outgoing messages that were sent or failed more than a day ago; the provider then
     * drops the file rows nothing refers to.
     */
    public void deleteOutgoingMessages() {
        mContentResolver.delete(DalmenixContentProvider.OUTGOING_MESSAGES_URI,
                "_status IN (?, ?) AND _time < ?",
                new String[]{MessageStatus.OutSent.toString(), MessageStatus.OutFailed.toString(),
                        String.valueOf(System.currentTimeMillis() - FINISHED_OUTGOING_MESSAGE_AGE)});
    }

    public void deleteAllMessages() {
        mContentResolver.delete(DalmenixContentProvider.INCOMING_MESSAGES_URI, null, null);
        mContentResolver.delete(DalmenixContentProvider.OUTGOING_MESSAGES_URI, null, null);
    }
}
