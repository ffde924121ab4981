/*
 * Maps one row of the contacts table to a mutable object and back. createFromCursor reads each
 * column by name, and toContentValues writes the stored fields plus two flags derived at write
 * time: _has_photo from the photo Uri and _is_dalmenix_user from the jid. Because of this,
 * changing the photo Uri or the jid through a setter changes those flags on the next write.
 */
package com.dalmenix.app.data.entity;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the contacts table: an address book contact (with an Android contact id), or a
 * jid-only contact known from an incoming message. A contact with a jid is an app user.
 */
public class ContactEntity implements IContact {
    /**
     * Stays -1 for an object built with new until createFromCursor replaces it. toContentValues
     * never writes it, so a new object can be inserted directly.
     */
    private long mId = -1;
    private String mAndroidContactId;
    private String mName;
    private String mPhotoUri;
    private String mPhoneNumber;
    private String mJid;
    private long mLastSyncTimeWithBackEnd;
    private long mLastInteractionTime;

    public ContactEntity() {
    }

    public static ContactEntity createFromCursor(Cursor cursor) {
        ContactEntity contact = new ContactEntity();
        // getColumnIndexOrThrow throws when a column is missing, so the cursor must come from a
        // query that selects all eight columns read here.
        contact.mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        contact.mAndroidContactId = cursor.getString(cursor.getColumnIndexOrThrow("_android_contact_id"));
        contact.mName = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
        contact.mPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow("_photo_uri"));
        contact.mPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("_phone"));
        contact.mJid = cursor.getString(cursor.getColumnIndexOrThrow("_jid"));
        contact.mLastSyncTimeWithBackEnd = cursor.getLong(cursor.getColumnIndexOrThrow("_last_sync_time_with_back_end"));
        contact.mLastInteractionTime = cursor.getLong(cursor.getColumnIndexOrThrow("_last_interaction_time"));
        return contact;
    }

    /**
     * Leaves out _id and _should_be_deleted, so the values serve both inserts and updates by id.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_android_contact_id", mAndroidContactId);
        cv.put("_name", mName);
        cv.put("_photo_uri", mPhotoUri);
        // Derived at write time, not stored: a non-null photo Uri writes 1 and a null one writes
        // 0.
        cv.put("_has_photo", hasPhoto() ? 1 : 0);
        cv.put("_phone", mPhoneNumber);
        cv.put("_jid", mJid);
        // Derived from the jid: setting any non-null jid, as a jid-only contact from an incoming
        // message gets, writes 1.
        cv.put("_is_dalmenix_user", isDalmenixUser() ? 1 : 0);
        cv.put("_last_sync_time_with_back_end", mLastSyncTimeWithBackEnd);
        cv.put("_last_interaction_time", mLastInteractionTime);
        return cv;
    }

    @Override
    public long getId() {
        return mId;
    }

    public boolean hasPhoto() {
        // Any non-null value counts, including a Uri that points nowhere.
        return mPhotoUri != null;
    }

    public boolean isDalmenixUser() {
        // Being an app user depends only on having a jid, so setJid(null) turns the contact back
        // into a plain address book contact.
        return mJid != null;
    }

    public String getAndroidContactId() {
        return mAndroidContactId;
    }

    public void setAndroidContactId(String androidContactId) {
        mAndroidContactId = androidContactId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(String photoUri) {
        mPhotoUri = photoUri;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    public long getLastSyncTimeWithBackEnd() {
        return mLastSyncTimeWithBackEnd;
    }

    public void setLastSyncTimeWithBackEnd(long lastSyncTimeWithBackEnd) {
        mLastSyncTimeWithBackEnd = lastSyncTimeWithBackEnd;
    }

    public long getLastInteractionTime() {
        return mLastInteractionTime;
    }

    public void setLastInteractionTime(long lastInteractionTime) {
        mLastInteractionTime = lastInteractionTime;
    }
}
