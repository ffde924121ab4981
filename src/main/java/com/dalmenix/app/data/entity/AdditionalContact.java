package com.dalmenix.app.data.entity;

/**
 * Share targets shown beside the contacts. Their ids are negative, so they never collide with
 * contact row ids, which start at 1.
 */
public enum AdditionalContact implements IContact {
    WECHAT(-1),
    VK(-2),
    FACEBOOK(-3),
    SAVE_TO_GALLERY(-4),
    INSTAGRAM(-5),
    WHATS_APP(-6);

    private final long mId;

    AdditionalContact(long id) {
        mId = id;
    }

    @Override
    public long getId() {
        return mId;
    }
}
