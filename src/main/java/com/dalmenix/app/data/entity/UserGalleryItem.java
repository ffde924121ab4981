package com.dalmenix.app.data.entity;

import android.database.Cursor;

import java.io.Serializable;

/**
 * One row of the gallery table: a saved photo (photo url set) or video (video url set), with its
 * thumbnail and, for character videos, metadata and audio. The urls are local file paths.
 */
public class UserGalleryItem implements Serializable {
    private long mId;
    private String mPhotoUrl;
    private String mVideoUrl;
    private String mThumbnailUrl;
    private String mMetadataUrl;
    private String mAudioUrl;
    private long mTime;

    public static UserGalleryItem createFromCursor(Cursor cursor) {
        UserGalleryItem item = new UserGalleryItem();
        item.mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        item.mPhotoUrl = cursor.getString(cursor.getColumnIndexOrThrow("_photo_url"));
        item.mVideoUrl = cursor.getString(cursor.getColumnIndexOrThrow("_video_url"));
        item.mThumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("_thumbnail_url"));
        item.mMetadataUrl = cursor.getString(cursor.getColumnIndexOrThrow("_metadata_url"));
        item.mAudioUrl = cursor.getString(cursor.getColumnIndexOrThrow("_audio_url"));
        item.mTime = cursor.getLong(cursor.getColumnIndexOrThrow("_time"));
        return item;
    }

    public long getId() {
        return mId;
    }

    public boolean isVideo() {
        return mVideoUrl != null;
    }

    /**
     * The video for a video item, the photo otherwise.
     */
    public String getMainFilePath() {
        return isVideo() ? mVideoUrl : mPhotoUrl;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getMetadataUrl() {
        return mMetadataUrl;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * The item as a capture again, for the preview and share screens.
     */
    public MessageInfo toMessageInfo() {
        if (!isVideo()) {
            return new PhotoMessageInfo(mPhotoUrl, mThumbnailUrl);
        }
        if (mMetadataUrl != null || mAudioUrl != null) {
            return new AvatarVideoMessageInfo(mVideoUrl, mThumbnailUrl, mMetadataUrl, null, mAudioUrl, null);
        }
        return new VideoMessageInfo(mVideoUrl, mThumbnailUrl);
    }
}
