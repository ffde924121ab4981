package com.dalmenix.app.data.entity.retrofit;

/**
 * Answer of /validate: the newest app version, the oldest version code the backend still
 * serves, and whether the calling app (version code sent in the X-App-Version header) must update.
 */
public class AppVersion {
    private String latestVersionName;
    private int latestVersionCode;
    private int minVersionCode;
    private boolean updateRequired;

    public AppVersion() {
    }

    public String getLatestVersionName() {
        return latestVersionName;
    }

    public void setLatestVersionName(String latestVersionName) {
        this.latestVersionName = latestVersionName;
    }

    public int getLatestVersionCode() {
        return latestVersionCode;
    }

    public void setLatestVersionCode(int latestVersionCode) {
        this.latestVersionCode = latestVersionCode;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }
}
