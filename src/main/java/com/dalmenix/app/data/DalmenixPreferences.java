/*
 * Wraps one SharedPreferences instance as typed getters and setters for the app's persisted state:
 * login identity, intro and tip flags, rate and share counters, sync timestamps, an analytics id,
 * a cached filter-order response and announcement text. Each value lives under one of the string
 * keys declared at the top. Each setter writes through its own editor with apply(), so the new
 * value can be read from memory at once while the disk write finishes later. The counters and the
 * lazily created analytics id read a value and then write one back, and clearPrefs wipes every
 * key, which returns each getter to its default.
 */
package com.dalmenix.app.data;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalmenix.app.data.entity.retrofit.ResponseFiltersOrder;

import java.util.UUID;

public class DalmenixPreferences {

    /**
     * The key strings, not the constant names, identify the stored data. If a string changes, the
     * value under the old key can no longer be read, and the getter falls back to its default.
     */
    public static final String ASSETS_VERSION = "ASSETS_VERSION";
    public static final String USER_AUTH_TOKEN = "user_auth_token";
    public static final String USER_JID = "user_jid";
    public static final String USER_PHONE_NUMBER = "user_phone_number";
    public static final String USER_COUNTRY_CODE = "user_country_code";
    public static final String USER_NAME = "user_name";
    public static final String USER_AVATAR_URL = "user_avatar_url";
    public static final String INTRO_SHOWED_COUNT = "intro_showed_count";
    public static final String SHARE_DONE_COUNT = "share_done_count";
    public static final String RATE_SHOWED = "rate_showed";
    public static final String NEW_APP_INSTALL = "new_app_install";
    public static final String INTRO_IS_SHOWED = "intro_is_showed";
    public static final String SMS_LAST_SEND_TIME = "sms_last_send_time";
    public static final String TIP_FIRST_FILTER_SELECTION = "tip_first_filter_selection";
    public static final String TIP_FIRST_MESSAGE = "tip_first_message";
    public static final String TIP_FIRST_GALLERY = "tip_first_gallery";
    /**
     * The stored key differs from the constant name. Getters and setters refer to the constant, so
     * only the string matters on disk.
     */
    public static final String SYNC_WITH_GALLERY = "should_sync_with_external_gallery";
    public static final String FIRST_SYNC_WITH_GALLERY = "first_sync_with_external_gallery";
    public static final String LAST_SYNC_GROUP_MESSAGES = "last_sync_group_messages";

    public static final String ANALYTICS_DEVICE_MODEL = "analytics_device_model";
    public static final String ANALYTICS_RANDOM_STRING = "analytics_random_string";
    public static final String DEVICE_COMPATIBILITY_CHECK_TIME = "device_compatibility_update_time";
    public static final String DEVICE_COMPATIBILITY_FORCE_UPDATE_TIME = "device_compatibility_force_update";
    /**
     * Holds the JSON text written by saveFiltersAndGroupsOrder rather than a plain value.
     */
    public static final String FILTERS_AND_GROUPS_ORDER = "filters_and_groups_order";
    public static final String LAST_SYNC_TIME_FILTERS_AND_GROUPS_ORDER = "last_sync_time_filters_and_groups_order";
    public static final String LAST_FILTER_ID = "last_filter_id";

    public static final String ANNOUNCEMENT_NOTIFICATION_TITLE = "announcement_notification_title";
    public static final String ANNOUNCEMENT_NOTIFICATION_MESSAGE = "announcement_notification_message";


    /**
     * Every read and write below goes through this instance, which the caller supplies.
     */
    private SharedPreferences mPrefs;
    private String languageTag;

    public DalmenixPreferences(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public String getAssetsVersion() {
        // Null until setAssetsVersion has been called, and null again after clearPrefs.
        return mPrefs.getString(ASSETS_VERSION, null);
    }

    public void setAssetsVersion(String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a get
        // that follows sees the new value.
        mPrefs.edit().putString(ASSETS_VERSION, value).apply();
    }

    public String getLastFilterId() { return  mPrefs.getString(LAST_FILTER_ID, null); }

    public void setLastFilterId(String value) { mPrefs.edit().putString(LAST_FILTER_ID, value).apply(); }

    public boolean hasSmsLastSendTime() {
        // 0 is both the stored default and the marker for never sent, so a stored time of exactly
        // 0 also reads as absent.
        return getSmsLastSendTime() != 0;
    }

    public long getSmsLastSendTime() {
        return mPrefs.getLong(SMS_LAST_SEND_TIME, 0);
    }

    public void setSmsLastSendTime(long value) {
        mPrefs.edit().putLong(SMS_LAST_SEND_TIME, value).apply();
    }

    public boolean isIntroShowed() {
        return mPrefs.getBoolean(INTRO_IS_SHOWED, false);
    }

    public void setIntroShowed(boolean showed) {
        mPrefs.edit().putBoolean(INTRO_IS_SHOWED, showed).apply();
    }

    /**
     * Defaults to true, so a fresh or cleared store counts as a new install until
     * setIsNewInstall(false) is called.
     */
    public boolean isNewInstall() { return mPrefs.getBoolean(NEW_APP_INSTALL, true); }

    public void setIsNewInstall(boolean bool) {
        mPrefs.edit().putBoolean(NEW_APP_INSTALL, bool).apply();
    }

    public int getIntroCounter() {
        return mPrefs.getInt(INTRO_SHOWED_COUNT, 0);
    }

    public void setIntroCounter(int counter) {
        mPrefs.edit().putInt(INTRO_SHOWED_COUNT, counter).apply();
    }

    public int getShareCounter() {
        return mPrefs.getInt(SHARE_DONE_COUNT, 0);
    }

    public void setShareCounter(int counter) {
        mPrefs.edit().putInt(SHARE_DONE_COUNT, counter).apply();
    }

    public boolean isRateAppShowed() {
        return mPrefs.getBoolean(RATE_SHOWED, false);
    }

    public void setRateAppShowed(boolean showed) {
        mPrefs.edit().putBoolean(RATE_SHOWED, showed).apply();
    }

    public boolean shouldExternalGallerySync() {
        return mPrefs.getBoolean(SYNC_WITH_GALLERY, true);
    }

    public void setExternalGallerySync(boolean sync) {
        mPrefs.edit().putBoolean(SYNC_WITH_GALLERY, sync).apply();
    }

    public boolean isFirstExternalGallerySync() {
        return mPrefs.getBoolean(FIRST_SYNC_WITH_GALLERY, true);
    }

    public void setFirstExternalGallerySync(boolean first) {
        mPrefs.edit().putBoolean(FIRST_SYNC_WITH_GALLERY, first).apply();
    }

    public void incrementIntroCounter() {
        // Reads the stored value and writes it back plus one; for example, 4 becomes 5.
        // RateAppManager compares the result with its thresholds.
        setIntroCounter(getIntroCounter() + 1);
    }

    public void decrementIntroCounter() {
        // There is no lower bound, so from 0 this stores -1. RateAppManager calls it to undo an
        // increment when the backend check fails.
        setIntroCounter(getIntroCounter() - 1);
    }

    public void incrementShareCounter() {
        setShareCounter(getShareCounter() + 1);
    }

    public void decrementShareCounter() {
        setShareCounter(getShareCounter() - 1);
    }

    public boolean isAuthorized() {
        // Needs both the auth token and the JID to be stored. Either one alone still reads as not
        // authorized.
        return getUserAuthToken() != null && getUserJid() != null;
    }

    public String getUserAuthToken() {
        return mPrefs.getString(USER_AUTH_TOKEN, null);
    }

    public void setUserAuthToken(String value) {
        mPrefs.edit().putString(USER_AUTH_TOKEN, value).apply();
    }

    public void setUserJid(String value) {
        mPrefs.edit().putString(USER_JID, value).apply();
    }

    public String getUserJid() {
        return mPrefs.getString(USER_JID, null);
    }

    public String getUserPhoneNumber() {
        return mPrefs.getString(USER_PHONE_NUMBER, null);
    }

    public void setUserPhoneNumber(String value) {
        mPrefs.edit().putString(USER_PHONE_NUMBER, value).apply();
    }

    public String getUserCountryCode() {
        return mPrefs.getString(USER_COUNTRY_CODE, null);
    }

    public void setUserCountryCode(String value) {
        mPrefs.edit().putString(USER_COUNTRY_CODE, value).apply();
    }

    public String getUserName() {
        // Defaults to an empty string, unlike the phone number and country code, which default to
        // null.
        return mPrefs.getString(USER_NAME, "");
    }

    public void setUserName(String value) {
        mPrefs.edit().putString(USER_NAME, value).apply();
    }

    public String getUserAvatar() {
        return mPrefs.getString(USER_AVATAR_URL, "");
    }

    public void setUserAvatar(String value) {
        mPrefs.edit().putString(USER_AVATAR_URL, value).apply();
    }

    public boolean hasUserAvatar() {
        // Compares with the getter's default, so an unset key and a stored empty string both read
        // as no avatar.
        return !"".equals(getUserAvatar());
    }

    public boolean shouldShowFilterSelectionTip() {
        // The first-filter and first-message tips default to true and keep showing until their
        // setter stores false.
        return mPrefs.getBoolean(TIP_FIRST_FILTER_SELECTION, true);
    }

    public void setFilterSelectionTipShowed() {
        mPrefs.edit().putBoolean(TIP_FIRST_FILTER_SELECTION, false).apply();
    }

    public boolean shouldShowMessageTip() {
        return mPrefs.getBoolean(TIP_FIRST_MESSAGE, true);
    }

    public void setMessageTipShowed() {
        mPrefs.edit().putBoolean(TIP_FIRST_MESSAGE, false).apply();
    }

    public boolean shouldShowGalleryTip() {
        // Unlike the other tips, this one defaults to false. The gallery tip shows only after
        // setGalleryTipNeedShow has stored true, and setGalleryTipShowed turns it off again.
        return mPrefs.getBoolean(TIP_FIRST_GALLERY, false);
    }

    public void setGalleryTipNeedShow() {
        mPrefs.edit().putBoolean(TIP_FIRST_GALLERY, true).apply();
    }

    public void setGalleryTipShowed() {
        mPrefs.edit().putBoolean(TIP_FIRST_GALLERY, false).apply();
    }

    public void setLastSyncGroupMessages(long time) {
        mPrefs.edit().putLong(LAST_SYNC_GROUP_MESSAGES, time).apply();
    }

    public long getLastSyncGroupMessages() {
        return mPrefs.getLong(LAST_SYNC_GROUP_MESSAGES, 0);
    }

    public boolean isDeviceModelSent() {
        return mPrefs.getBoolean(ANALYTICS_DEVICE_MODEL, false);
    }

    public void setDeviceModelSent() {
        mPrefs.edit().putBoolean(ANALYTICS_DEVICE_MODEL, true).apply();
    }

    public String getRandomizedUserId() {
        // The first call creates a random UUID and stores it, and later calls return the same
        // string. After clearPrefs removes it, the next call creates a new one.
        String randomString = mPrefs.getString(ANALYTICS_RANDOM_STRING, null);
        if (randomString == null) {
            randomString = UUID.randomUUID().toString();
            mPrefs.edit().putString(ANALYTICS_RANDOM_STRING, randomString).apply();
        }

        return randomString;
    }

    public long getDeviceVersionLastCheckTime() {
        return mPrefs.getLong(DEVICE_COMPATIBILITY_CHECK_TIME, 0);
    }

    public void setDeviceVersionLastCheckTime(long time) {
        mPrefs.edit().putLong(DEVICE_COMPATIBILITY_CHECK_TIME, time).apply();
    }

    public long getForceUpdateTime() {
        return mPrefs.getLong(DEVICE_COMPATIBILITY_FORCE_UPDATE_TIME, 0);
    }

    public void setForceAppUpdate(long time) {
        // Writes the key that getForceUpdateTime reads.
        mPrefs.edit().putLong(DEVICE_COMPATIBILITY_FORCE_UPDATE_TIME, time).apply();
    }

    public void clearPrefs() {
        // Removes every key, including login, tip flags and the analytics id. Afterwards
        // isAuthorized is false, isNewInstall is true again, and both counters read 0.
        mPrefs.edit().clear().apply();
    }

    public void saveFiltersAndGroupsOrder(final ResponseFiltersOrder responseFiltersOrder) {
        // Stores the response as Gson JSON text under a single key, and getFiltersAndGroupsOrder
        // parses it back.
        final Gson gson = new GsonBuilder().create();
        final String json = gson.toJson(responseFiltersOrder);
        mPrefs.edit().putString(FILTERS_AND_GROUPS_ORDER, json).apply();
    }

    public ResponseFiltersOrder getFiltersAndGroupsOrder() {
        final Gson gson = new GsonBuilder().create();
        final String json = mPrefs.getString(FILTERS_AND_GROUPS_ORDER, null);
        // When nothing has been saved, the key yields null and Gson returns null for null input.
        // Callers must therefore handle a null order, as FiltersOrderer.processResponse does.
        return gson.fromJson(json, ResponseFiltersOrder.class);
    }

    public long getLastSyncTimeFiltersAndGroupsOrder() {
        return mPrefs.getLong(LAST_SYNC_TIME_FILTERS_AND_GROUPS_ORDER, 0);
    }

    public void setLastSyncTimeFiltersAndGroupsOrder(long timeMillis) {
        mPrefs.edit().putLong(LAST_SYNC_TIME_FILTERS_AND_GROUPS_ORDER, timeMillis).apply();
    }

    public void setAnnouncementTitle(String title) {
        mPrefs.edit().putString(ANNOUNCEMENT_NOTIFICATION_TITLE, title).apply();
    }

    public String getAnnouncementTitle() {
        return mPrefs.getString(ANNOUNCEMENT_NOTIFICATION_TITLE, null);
    }

    public void setAnnouncementMessage(String message) {
        mPrefs.edit().putString(ANNOUNCEMENT_NOTIFICATION_MESSAGE, message).apply();
    }

    public String getAnnouncementMessage() {
        return mPrefs.getString(ANNOUNCEMENT_NOTIFICATION_MESSAGE, null);
    }
}
