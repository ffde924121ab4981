package com.dalmenix.app.data.entity.retrofit;

/**
 * Where to PUT the caller's avatar and the public URL it is then read from.
 */
public class UploadAvatarInfo {
    private String uploadUrl;
    private String avatarUrl;

    public UploadAvatarInfo() {
    }

    public UploadAvatarInfo(String uploadUrl, String avatarUrl) {
        this.uploadUrl = uploadUrl;
        this.avatarUrl = avatarUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
