/*
 * Holds one row of the local files table: its row id and four path strings. fromCursor copies
 * every field from a Cursor's current row by column name, and toContentValues writes the four
 * paths back out without the id. The id is therefore kept apart and moves only through fromCursor,
 * getId and setId.
 */
package com.dalmenix.app.db.entities;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Paths on this device of one message's files. Parts a message does not have are null.
 */
public class LocalFilesEntity {
    /**
     * Row id; stays 0 until fromCursor or setId sets it.
     */
    private long mId;
    private String mMainPath;
    private String mThumbPath;
    private String mAudioPath;
    private String mMetadataPath;

    public LocalFilesEntity() {
    }

    /**
     * Reads the row the cursor is already on, so the caller must move it there first.
     * getColumnIndexOrThrow throws IllegalArgumentException when the query did not return one of
     * the five columns. A NULL column comes back as a null path.
     */
    public void fromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mMainPath = cursor.getString(cursor.getColumnIndexOrThrow("_main_path"));
        mThumbPath = cursor.getString(cursor.getColumnIndexOrThrow("_thumb_path"));
        mAudioPath = cursor.getString(cursor.getColumnIndexOrThrow("_audio_path"));
        mMetadataPath = cursor.getString(cursor.getColumnIndexOrThrow("_metadata_path"));
    }

    /**
     * Leaves out _id.
     */
    public ContentValues toContentValues() {
        // A null field is put as an explicit null, so writing these values over an existing row
        // clears that column instead of leaving it as it was.
        ContentValues cv = new ContentValues();
        cv.put("_main_path", mMainPath);
        cv.put("_thumb_path", mThumbPath);
        cv.put("_audio_path", mAudioPath);
        cv.put("_metadata_path", mMetadataPath);
        return cv;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getMainPath() {
        return mMainPath;
    }

    public void setMainPath(String mainPath) {
        mMainPath = mainPath;
    }

    public String getThumbPath() {
        return mThumbPath;
    }

    public void setThumbPath(String thumbPath) {
        mThumbPath = thumbPath;
    }

    public String getAudioPath() {
        return mAudioPath;
    }

    public void setAudioPath(String audioPath) {
        mAudioPath = audioPath;
    }

    public String getMetadataPath() {
        return mMetadataPath;
    }

    public void setMetadataPath(String metadataPath) {
        mMetadataPath = metadataPath;
    }
}
