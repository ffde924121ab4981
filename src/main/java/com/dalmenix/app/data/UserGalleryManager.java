/*
 * Keeps the in-app gallery table behind the content provider at USER_GALLERY_URI. Each row holds
 * up to five file paths (photo or video, thumbnail, metadata, audio) and an insert time. Items are
 * added from a MessageInfo and looked up by any one of their paths. They are removed either with
 * their files or, for the whole table, without them. The external-gallery sync switch is only
 * stored in and read from DalmenixPreferences here.
 */
package com.dalmenix.app.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.data.entity.UserGalleryItem;
import com.dalmenix.app.db.DalmenixContentProvider;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The in-app gallery: rows of the gallery table that point at captured files, and the switch that
 * also copies new items to the device gallery.
 */
@Singleton
public class UserGalleryManager {
    /**
     * One placeholder per path column, so a lookup binds the same path five times and matches
     * whichever column holds it.
     */
    private static final String PATH_COLUMNS_SELECTION =
            "_audio_url = ? OR _photo_url = ? OR _video_url = ? OR _thumbnail_url = ? OR _metadata_url = ?";

    private final ContentResolver mContentResolver;
    private final DalmenixPreferences mPrefs;

    @Inject
    public UserGalleryManager(ContentResolver contentResolver, DalmenixPreferences prefs) {
        mContentResolver = contentResolver;
        mPrefs = prefs;
    }

    public void addToGallery(MessageInfo messageInfo) {
        // Any type other than Photo goes into the _video_url column, and the other main-file
        // column stays unset.
        boolean isPhoto = MessageInfo.Type.Photo.toString().equals(messageInfo.getType());
        ContentValues cv = new ContentValues();
        cv.put(isPhoto ? "_photo_url" : "_video_url", messageInfo.getMainFilePath());
        cv.put("_thumbnail_url", messageInfo.getThumbFilePath());
        cv.put("_metadata_url", messageInfo.getMetadataFilePath());
        cv.put("_audio_url", messageInfo.getAudioFilePath());
        cv.put("_time", System.currentTimeMillis());
        mContentResolver.insert(DalmenixContentProvider.USER_GALLERY_URI, cv);
    }

    /**
     * True when any gallery row names this path as one of its files.
     */
    public boolean isFileInGallery(String path) {
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(DalmenixContentProvider.USER_GALLERY_URI,
                    new String[]{"_id"}, PATH_COLUMNS_SELECTION,
                    new String[]{path, path, path, path, path}, null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean shouldSyncWithExternalGallery() {
        return mPrefs.shouldExternalGallerySync();
    }

    public void setShouldSync(boolean shouldSync) {
        mPrefs.setExternalGallerySync(shouldSync);
    }

    /**
     * Removes the gallery rows with these ids and their files.
     */
    public void deleteFiles(List<Long> ids) {
        // An empty list would build "_id IN ()", which is not valid SQL, so nothing is queried or
        // deleted.
        if (ids.isEmpty()) {
            return;
        }
        // One "?" per id, e.g. three ids give "_id IN (?,?,?)" with the ids bound as strings; the
        // same selection and args serve both the query and the delete.
        String selection = "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }

        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(DalmenixContentProvider.USER_GALLERY_URI, null, selection, args, null);
            while (cursor.moveToNext()) {
                UserGalleryItem item = UserGalleryItem.createFromCursor(cursor);
                for (String path : new String[]{item.getPhotoUrl(), item.getVideoUrl(), item.getThumbnailUrl(),
                        item.getMetadataUrl(), item.getAudioUrl()}) {
                    if (path != null) {
                        // The result of delete is ignored, so a file that is already gone or
                        // cannot be deleted does not stop its row from being removed.
                        new File(path).delete();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rows are deleted only after their files, because the file paths are known only from the
        // rows.
        mContentResolver.delete(DalmenixContentProvider.USER_GALLERY_URI, selection, args);
    }

    /**
     * Empties the gallery table; the files stay for the files eraser.
     */
    public void deleteAllGalleryItems() {
        mContentResolver.delete(DalmenixContentProvider.USER_GALLERY_URI, null, null);
    }
}
