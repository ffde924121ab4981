package com.dalmenix.app.data.entity;

import java.io.Serializable;

/**
 * The face filter and post effect a photo or video was taken with; either may be null.
 */
public class MediaInfo implements Serializable {
    private final String mFaceFilterId;
    private final String mPostFilterId;

    public MediaInfo(String faceFilterId, String postFilterId) {
        mFaceFilterId = faceFilterId;
        mPostFilterId = postFilterId;
    }

    public String getFaceFilterId() {
        return mFaceFilterId;
    }

    public String getPostFilterId() {
        return mPostFilterId;
    }
}
