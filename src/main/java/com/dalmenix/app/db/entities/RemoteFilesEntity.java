/*
 * Holds one row of the remote files table: a row id, a public link and three file names, copied
 * from a Cursor row by column name and written back as ContentValues without the id. The
 * one-argument constructor sets only the public link and leaves the three file names null. This
 * suits a message that is reached by its link alone. The id moves only through fromCursor, getId
 * and setId.
 */
package com.dalmenix.app.db.entities;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Where one message's files live on the back end: file names in the sender's private storage
 * (private messages), or a public link (public and chatbot messages). Missing parts are null.
 */
public class RemoteFilesEntity {
    /**
     * Row id; stays 0 until fromCursor or setId sets it.
     */
    private long mId;
    private String mPublicLink;
    private String mMainFileName;
    private String mAudioFileName;
    private String mMetadataFileName;

    public RemoteFilesEntity() {
    }

    /**
     * Only the link is set; the id stays 0 and the file names stay null.
     */
    public RemoteFilesEntity(String publicLink) {
        mPublicLink = publicLink;
    }

    /**
     * The cursor must already be on a row that has all five columns; getColumnIndexOrThrow throws
     * IllegalArgumentException for any column that is missing. NULL columns come back as null
     * strings.
     */
    public void fromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mPublicLink = cursor.getString(cursor.getColumnIndexOrThrow("_public_link"));
        mMainFileName = cursor.getString(cursor.getColumnIndexOrThrow("_main_file_name"));
        mAudioFileName = cursor.getString(cursor.getColumnIndexOrThrow("_audio_file_name"));
        mMetadataFileName = cursor.getString(cursor.getColumnIndexOrThrow("_metadata_file_name"));
    }

    /**
     * Leaves out _id.
     */
    public ContentValues toContentValues() {
        // A null field is put as an explicit null, so an update with these values clears that
        // column. For example, it clears the file names of a row that has only a public link.
        ContentValues cv = new ContentValues();
        cv.put("_public_link", mPublicLink);
        cv.put("_main_file_name", mMainFileName);
        cv.put("_audio_file_name", mAudioFileName);
        cv.put("_metadata_file_name", mMetadataFileName);
        return cv;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getPublicLink() {
        return mPublicLink;
    }

    public void setPublicLink(String publicLink) {
        mPublicLink = publicLink;
    }

    public String getMainFileName() {
        return mMainFileName;
    }

    public void setMainFileName(String mainFileName) {
        mMainFileName = mainFileName;
    }

    public String getAudioFileName() {
        return mAudioFileName;
    }

    public void setAudioFileName(String audioFileName) {
        mAudioFileName = audioFileName;
    }

    public String getMetadataFileName() {
        return mMetadataFileName;
    }

    public void setMetadataFileName(String metadataFileName) {
        mMetadataFileName = metadataFileName;
    }
}
