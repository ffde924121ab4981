/*
 * Each change notification queries the observed view for OutNew rows, oldest _time first, and
 * sends them one at a time. Each send marks the row OutInProgress, then blocks while it loads the
 * contact and local files, has the subclass upload, persists the returned remote files and has the
 * subclass deliver. The row ends as OutSent, or as OutFailed on any exception. Status writes go to
 * the combined outgoing view, not the observed one. uploadFile is a blocking helper for
 * subclasses: it creates the remote file and then PUTs the bytes.
 */
package com.dalmenix.app.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalmenix.app.data.ContactsManager;
import com.dalmenix.app.data.chat.MessageFilesManager;
import com.dalmenix.app.data.entity.ContactEntity;
import com.dalmenix.app.data.entity.MessagePublicityType;
import com.dalmenix.app.data.entity.retrofit.UploadFileInfo;
import com.dalmenix.app.db.DalmenixContentProvider;
import com.dalmenix.app.db.entities.LocalFilesEntity;
import com.dalmenix.app.db.entities.MessageStatus;
import com.dalmenix.app.db.entities.RemoteFilesEntity;

/**
 * Sends the new outgoing messages of one view (private or public), one after another on the
 * observer's thread: OutNew -> OutInProgress -> OutSent, or OutFailed. Subclasses upload the files
 * and deliver the message.
 */
abstract class OutgoingMessageObserver extends ContentObserver {
    private static final String TAG = OutgoingMessageObserver.class.getSimpleName();

    /**
     * Used only to find new messages; every write goes to OUTGOING_MESSAGES_URI instead.
     */
    private final Uri mUri;
    /**
     * Fixed for each observer and passed along with every remote file it creates.
     */
    private final MessagePublicityType mPublicityType;
    private final ContentResolver mContentResolver;
    private final MessageFilesManager mMessageFilesManager;
    private final ContactsManager mContactsManager;
    private final FileUploader mFileUploader;

    OutgoingMessageObserver(Handler handler, Uri uri, MessagePublicityType publicityType,
                            ContentResolver contentResolver, MessageFilesManager messageFilesManager,
                            ContactsManager contactsManager, FileUploader fileUploader) {
        super(handler);
        mUri = uri;
        mPublicityType = publicityType;
        mContentResolver = contentResolver;
        mMessageFilesManager = messageFilesManager;
        mContactsManager = contactsManager;
        mFileUploader = fileUploader;
    }

    /**
     * Uploads the files the receiver needs and returns where they are.
     */
    protected abstract RemoteFilesEntity upload(LocalFilesEntity localFiles, ContactEntity to) throws Exception;

    /**
     * Sends the message to the contact with the remote files it was uploaded to. Any exception
     * thrown here marks the message OutFailed.
     */
    protected abstract void deliver(String messageId, long time, RemoteFilesEntity remoteFiles, ContactEntity to) throws Exception;

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Forwards to the one-argument form, so both notification paths run the same scan.
        onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Selecting only OutNew means a row that is already OutInProgress, OutSent or OutFailed is
        // never picked up again by a later notification. Sorting by _time sends messages in the
        // order they were created.
        Cursor cursor = mContentResolver.query(mUri, null, "_status = ?",
                new String[]{MessageStatus.OutNew.toString()}, "_time");
        try {
            while (cursor.moveToNext()) {
                send(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("_message_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("_time")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("_to")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("_local_files_id")));
            }
        } finally {
            cursor.close();
        }
    }

    private void send(long id, String messageId, long time, long toId, long localFilesId) {
        ContentValues cv = new ContentValues();
        // The row is marked before any network work, so a notification that arrives while this
        // send blocks no longer selects it.
        cv.put("_status", MessageStatus.OutInProgress.toString());
        update(id, cv);
        // Emptied so that the final update carries only what this send produced.
        cv.clear();
        try {
            // single() throws when the contact lookup emits nothing or more than one item; the
            // catch turns that into OutFailed, as it does for a failed upload.
            ContactEntity to = mContactsManager.getContactObservableById(toId).toBlocking().single();
            RemoteFilesEntity remoteFiles = upload(mMessageFilesManager.getLocalFilesById(localFilesId).toBlocking().single(), to);
            // If deliver fails after this point, the final update still stores this remote files
            // id together with OutFailed.
            cv.put("_remote_files_id", mMessageFilesManager.persist(remoteFiles));
            deliver(messageId, time, remoteFiles, to);
            cv.put("_status", MessageStatus.OutSent.toString());
        } catch (Exception e) {
            Log.e(TAG, "Can't send message " + id, e);
            cv.put("_status", MessageStatus.OutFailed.toString());
        }
        // The outcome is written in this one update, whether the send succeeded or failed.
        update(id, cv);
    }

    /**
     * Updates through the combined view, which does not notify this observer's view.
     */
    private void update(long id, ContentValues cv) {
        // This is the only place that writes rows, and it keys them by _id.
        mContentResolver.update(DalmenixContentProvider.OUTGOING_MESSAGES_URI, cv, "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Uploads the file and returns what its receiver asks for it by: the public URL of a public
     * file, the name of a private one.
     */
    protected String uploadFile(String path) {
        // For example, "clip.MP4" maps to Video and "video/mp4". A path without a known ending
        // makes fromPath return null, and getContentType then throws; inside send this becomes
        // OutFailed.
        final String contentType = FileExtension.fromPath(path).getContentType();
        // Blocks until the backend returns the upload URL and the shared URL for a new remote file
        // of this publicity.
        UploadFileInfo uploadFileInfo = mFileUploader.getRemoteFile(path, contentType, mPublicityType).toBlocking().single();
        return mFileUploader.uploadFile(path, uploadFileInfo.getUploadUrl(), contentType, mPublicityType,
                uploadFileInfo.getSharedUrl()).toBlocking().single();
    }
}
