package com.dalmenix.app.data.entity;

/**
 * A video recorded with a character filter: besides the video it carries the tracking metadata
 * and the filter id, so the recipient can replay the filter, and optionally a separate audio
 * track and the filter's name.
 */
public class AvatarVideoMessageInfo extends VideoMessageInfo {
    private final String mMetadataFilePath;
    private final String mFilterId;
    private final String mAudioFilePath;
    private final String mFilterName;

    public AvatarVideoMessageInfo(String videoFilePath, String thumbFilePath, String metadataFilePath,
                                  String filterId, String audioFilePath, String filterName) {
        super(videoFilePath, thumbFilePath);
        mMetadataFilePath = metadataFilePath;
        mFilterId = filterId;
        mAudioFilePath = audioFilePath;
        mFilterName = filterName;
    }

    @Override
    public String getMetadataFilePath() {
        return mMetadataFilePath;
    }

    @Override
    public String getAudioFilePath() {
        return mAudioFilePath;
    }

    public String getFilterId() {
        return mFilterId;
    }

    public String getFilterName() {
        return mFilterName;
    }
}
