package com.dalmenix.app.data.entity;

/**
 * The signed-in user's profile as the back end sends and receives it (Gson field names are the
 * JSON keys). Fields left null are not sent.
 */
public class UserProfile {
    private String fullName;
    private String avatarUrl;

    public UserProfile() {
    }

    public UserProfile(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public String toString() {
        return "UserProfile{" + fullName + ", " + avatarUrl + "}";
    }
}
