/*
 * Maps an incoming message between a database row and Java fields: fromCursor reads a row into the
 * fields, and toContentValues writes them back for an insert or update. Status and type are stored
 * as enum constant names, and the private flag as 1 or 0.
 */
package com.dalmenix.app.db.entities;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the incoming messages table. File ids of 0 mean "none yet".
 */
public class IncomingMessageEntity {
    private long mId;
    private String mMessageId;
    private long mFrom;
    private MessageStatus mStatus;
    private MessageType mMessageType;
    private long mTime;
    private boolean mIsPrivate;
    private long mLocalFilesId;
    private long mRemoteFilesId;

    public IncomingMessageEntity() {
    }

    /**
     * Fills this entity from the cursor's current row, which must hold every column of the table.
     */
    public void fromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mMessageId = cursor.getString(cursor.getColumnIndexOrThrow("_message_id"));
        mFrom = cursor.getLong(cursor.getColumnIndexOrThrow("_from"));
        String status = cursor.getString(cursor.getColumnIndexOrThrow("_status"));
        // A null column stays null; any other text must equal a MessageStatus constant name
        // exactly, or valueOf throws IllegalArgumentException and the read fails.
        mStatus = status != null ? MessageStatus.valueOf(status) : null;
        String type = cursor.getString(cursor.getColumnIndexOrThrow("_type"));
        // The same rule holds for the type; the outgoing table has neither _type nor _from, so
        // this method cannot read an outgoing row.
        mMessageType = type != null ? MessageType.valueOf(type) : null;
        mTime = cursor.getLong(cursor.getColumnIndexOrThrow("_time"));
        // Any nonzero integer reads as true, matching the 1 or 0 that toContentValues writes.
        mIsPrivate = cursor.getInt(cursor.getColumnIndexOrThrow("_is_private")) != 0;
        mLocalFilesId = cursor.getLong(cursor.getColumnIndexOrThrow("_local_files_id"));
        mRemoteFilesId = cursor.getLong(cursor.getColumnIndexOrThrow("_remote_files_id"));
    }

    /**
     * Every column except _id and _is_notification_sent, which the notification observer owns.
     */
    public ContentValues toContentValues() {
        // Leaving _id out lets an insert get a fresh AUTOINCREMENT id and lets an update keep the
        // row's existing id.
        ContentValues cv = new ContentValues();
        cv.put("_message_id", mMessageId);
        cv.put("_from", mFrom);
        // An enum's toString returns its constant name unless overridden, which valueOf in
        // fromCursor relies on; a null status is written as SQL NULL.
        cv.put("_status", mStatus != null ? mStatus.toString() : null);
        cv.put("_type", mMessageType != null ? mMessageType.toString() : null);
        cv.put("_time", mTime);
        cv.put("_is_private", mIsPrivate ? 1 : 0);
        // A zero id is written as it is; it matches no file row, since those ids start at 1.
        cv.put("_local_files_id", mLocalFilesId);
        cv.put("_remote_files_id", mRemoteFilesId);
        return cv;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public long getFrom() {
        return mFrom;
    }

    public void setFrom(long from) {
        mFrom = from;
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MessageStatus status) {
        mStatus = status;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public void setMessageType(MessageType messageType) {
        mMessageType = messageType;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        mIsPrivate = isPrivate;
    }

    public long getLocalFilesId() {
        return mLocalFilesId;
    }

    public void setLocalFilesId(long localFilesId) {
        mLocalFilesId = localFilesId;
    }

    public long getRemoteFilesId() {
        return mRemoteFilesId;
    }

    public void setRemoteFilesId(long remoteFilesId) {
        mRemoteFilesId = remoteFilesId;
    }
}
