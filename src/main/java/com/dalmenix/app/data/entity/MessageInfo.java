package com.dalmenix.app.data.entity;

import java.io.Serializable;

/**
 * A captured photo or video on its way to the preview and share screens. The thumbnail, audio and
 * metadata paths are null when the capture has no such file.
 */
public abstract class MessageInfo implements Serializable {
    public enum Type {Photo, Video}

    private final Type mType;
    private final String mMainFilePath;
    private final String mThumbFilePath;
    private MediaInfo mMediaInfo;

    protected MessageInfo(Type type, String mainFilePath, String thumbFilePath) {
        mType = type;
        mMainFilePath = mainFilePath;
        mThumbFilePath = thumbFilePath;
    }

    /**
     * The Type constant's name, "Photo" or "Video".
     */
    public String getType() {
        return mType.toString();
    }

    public String getMainFilePath() {
        return mMainFilePath;
    }

    public String getThumbFilePath() {
        return mThumbFilePath;
    }

    public String getAudioFilePath() {
        return null;
    }

    public String getMetadataFilePath() {
        return null;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        mMediaInfo = mediaInfo;
    }
}
