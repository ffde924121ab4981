/*
 * Sends each app analytics event to four trackers: a Google Analytics Tracker, Flurry, AppsFlyer
 * and Mixpanel. Public screen and event methods build an action name from string resources, mostly
 * "<screen>_<action>" through makeString. They then hand it to a private sender, and the senders
 * differ only in what extra data they attach: a label, a media custom dimension, a screen name, or
 * dimensions taken from a MessageInfo. Each sender builds a GA hit through getEventWithAction and
 * then logs the same action to Flurry, AppsFlyer and Mixpanel. Device info goes to GA alone and is
 * gated by a preference flag, while Mixpanel's queue is pushed out only when flushMixPanel is
 * called.
 */
package com.dalmenix.app.data;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalmenix.app.R;
import com.dalmenix.app.data.entity.MediaInfo;
import com.dalmenix.app.data.entity.MessageInfo;
import com.dalmenix.app.data.entity.PhotoMessageInfo;
import com.dalmenix.app.data.entity.VideoMessageInfo;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    private static final String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * Key names used in the Flurry parameter maps; LABEL is also the single property key in
     * Mixpanel event JSON.
     */
    private static final String SCREEN = "screen";
    private static final String LABEL = "label";

    /**
     * Index arguments for GA setCustomDimension, as putParams uses them: 1 carries the media type,
     * 2 the face filter id and 3 the post filter id.
     */
    private static final int KEY_MEDIA = 1;
    private static final int KEY_FACE = 2;
    private static final int KEY_POST = 3;

    private final Tracker mTracker;
    private final Context mContext;
    private final DalmenixPreferences mPrefs;
    /**
     * Not final, but it is assigned only in the constructor, so every method uses the same
     * Mixpanel client.
     */
    private MixpanelAPI mMixpanel;

    public AnalyticsManager(final Tracker tracker, final Context context, final DalmenixPreferences preferences) {
        mTracker = tracker;
        mContext = context;
        mPrefs = preferences;

        mMixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

    /**
     * Registers campaign and source as Mixpanel super properties, which Mixpanel attaches to every
     * later track call, and then tracks the install event. Registering first means the install
     * event itself already carries them. If a JSON put fails, the trace is printed and the install
     * event is still tracked. The install event's "label" property is its own event name.
     */
    public void setupMixPanelCampaign(final String campaign, final String source) {
        final String appInstallEvent = getString(R.string.ga_app_install);
        final JSONObject superProperties = new JSONObject();
        try {
            superProperties.put("campaign", campaign);
            superProperties.put("media_source", source);
            mMixpanel.registerSuperProperties(superProperties);
            Log.d(TAG, "Registering MixPanel Super Properties. Media source: " + source + " - Campaign: " + campaign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixpanel.track(appInstallEvent, buildMixPanelEvent(appInstallEvent));
    }

    /**
     * AppsFlyer takes one value string per event; callers with nothing to report pass "".
     */
    private void sendAppsFlyerEvent(final String event, final String value) {
        AppsFlyerLib.sendTrackingWithEvent(mContext, event, value);
    }

    /**
     * The same label goes four ways: as the GA label, under "label" in the Flurry map, as the
     * AppsFlyer value and as the Mixpanel "label" property.
     */
    private void sendEventWithParam(final String action, final String label) {
        HitBuilders.EventBuilder event = getEventWithAction(action)
                .setLabel(label);
        mTracker.send(event.build());

        // Double-brace initialisation creates an anonymous HashMap subclass that captures the
        // final label argument.
        FlurryAgent.logEvent(action, new HashMap<String, String>() {{
            put(LABEL, label);
        }});

        sendAppsFlyerEvent(action, label);
        mMixpanel.track(action, buildMixPanelEvent(label));
    }

    /**
     * Unlike sendEventWithParam, the label becomes GA custom dimension 1 rather than the GA label,
     * and its Flurry key is the ga_label_media string instead of LABEL.
     */
    private void sendEventMedia(final String action, final String label) {
        HitBuilders.EventBuilder event = getEventWithAction(action)
                .setCustomDimension(KEY_MEDIA, label);
        mTracker.send(event.build());

        FlurryAgent.logEvent(action, new HashMap<String, String>() {{
            put(getString(R.string.ga_label_media), label);
        }});

        sendAppsFlyerEvent(action, label);
        mMixpanel.track(action, buildMixPanelEvent(label));
    }

    /**
     * Every screen uses the same action, ga_screen_view_open, and the screen's name is what tells
     * them apart. It goes to GA as the label, to Flurry under SCREEN, and to AppsFlyer and
     * Mixpanel as the value.
     */
    private void sendScreenEvent(final int resScreenId) {
        final String screenNameString = getString(resScreenId);
        final String action = getString(R.string.ga_screen_view_open);

        HitBuilders.EventBuilder event = getEventWithAction(action)
                .setLabel(screenNameString);
        mTracker.send(event.build());

        FlurryAgent.logEvent(action, new HashMap<String, String>() {{
            put(SCREEN, screenNameString);
        }});

        sendAppsFlyerEvent(action, screenNameString);
        mMixpanel.track(action, buildMixPanelEvent(screenNameString));
    }

    /**
     * The extra label reaches only the Flurry map, while GA, AppsFlyer and Mixpanel get just the
     * screen name. For example, screenFiltersInCategory("Fun") gives Flurry both screen and
     * label="Fun", but the other three cannot tell categories apart.
     */
    private void sendScreenEvent(final int resScreenId, final String label) {
        final String screenNameString = getString(resScreenId);
        final String action = getString(R.string.ga_screen_view_open);

        HitBuilders.EventBuilder event = getEventWithAction(action)
                .setLabel(screenNameString);
        mTracker.send(event.build());

        FlurryAgent.logEvent(action, new HashMap<String, String>() {{
            put(SCREEN, screenNameString);
            put(LABEL, label);
        }});

        sendAppsFlyerEvent(action, screenNameString);
        mMixpanel.track(action, buildMixPanelEvent(screenNameString));
    }

    /**
     * Plain event with no label: GA gets only category and action, AppsFlyer gets an empty value
     * and Mixpanel gets an empty property object.
     */
    private void sendEvent(final String action) {
        HitBuilders.EventBuilder event = getEventWithAction(action);
        mTracker.send(event.build());
        FlurryAgent.logEvent(action);
        sendAppsFlyerEvent(action, "");
        mMixpanel.track(action, new JSONObject());
    }

    /**
     * The dimensions taken from messageInfo go to GA and Flurry only, and AppsFlyer and Mixpanel
     * receive the bare action. A null messageInfo leaves the map empty and gives the same result
     * as sendEvent.
     */
    private void sendEventWithCustomParams(final String action, final MessageInfo messageInfo) {
        HitBuilders.EventBuilder event = getEventWithAction(action);

        HashMap<String, String> map = new HashMap<>();
        putParams(messageInfo, event, map);

        mTracker.send(event.build());
        FlurryAgent.logEvent(action, map);
        sendAppsFlyerEvent(action, "");
        mMixpanel.track(action, new JSONObject());
    }

    /**
     * Like sendEventWithCustomParams, but the label also reaches AppsFlyer and Mixpanel. In GA it
     * is the hit label, while the message dimensions stay as custom dimensions.
     */
    private void sendEventWithLabelAndCustomParams(final String action, final MessageInfo messageInfo, final String label) {
        HitBuilders.EventBuilder event = getEventWithAction(action);
        HashMap<String, String> map = new HashMap<>();
        putParams(messageInfo, event, map);
        putLabel(label, event, map);

        mTracker.send(event.build());
        FlurryAgent.logEvent(action, map);
        sendAppsFlyerEvent(action, label);
        mMixpanel.track(action, buildMixPanelEvent(label));
    }

    /**
     * Wraps a label as {"label": label}. Android's JSONObject.put drops the key when the value is
     * null, so a null label yields an empty object. A JSONException is only printed, and whatever
     * object exists is still returned.
     */
    private JSONObject buildMixPanelEvent(final String label) {
        JSONObject mpEvent = new JSONObject();
        try {
            mpEvent.put(LABEL, label);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mpEvent;
    }

    /**
     * All senders share the category "default"; only sendDeviceInfo builds its own hit, with a
     * different category.
     */
    private HitBuilders.EventBuilder getEventWithAction(final String action) {
        return new HitBuilders.EventBuilder()
                .setCategory("default")
                .setAction(action);
    }

    private void putLabel(final String label, final HitBuilders.EventBuilder event, final HashMap<String, String> map) {
        map.put(LABEL, label);
        event.setLabel(label);
    }

    /**
     * Fills the GA builder and the Flurry map together, so both receive the same media and filter
     * data. A null messageInfo adds nothing, and so does a null MediaInfo for the filter part.
     */
    private void putParams(final MessageInfo messageInfo, final HitBuilders.EventBuilder event, final HashMap<String, String> map) {
        if (messageInfo != null) {
            // Compares the enum constant's toString with the string getType returns, putting the
            // constant first so a null type simply matches nothing. Types other than Photo and
            // Video set no media dimension.
            if (MessageInfo.Type.Photo.toString().equals(messageInfo.getType())) {
                event.setCustomDimension(KEY_MEDIA, getString(R.string.ga_label_photo));
                map.put(getString(R.string.ga_label_media), getString(R.string.ga_label_photo));
            } else if (MessageInfo.Type.Video.toString().equals(messageInfo.getType())) {
                event.setCustomDimension(KEY_MEDIA, getString(R.string.ga_label_video));
                map.put(getString(R.string.ga_label_media), getString(R.string.ga_label_video));
            }

            MediaInfo mediaInfo = messageInfo.getMediaInfo();
            if (mediaInfo != null) {
                // Face and post filter ids are each optional; a null id leaves its dimension and
                // map entry unset.
                if (mediaInfo.getFaceFilterId() != null) {
                    event.setCustomDimension(KEY_FACE, mediaInfo.getFaceFilterId());
                    map.put(getString(R.string.ga_label_face), mediaInfo.getFaceFilterId());
                }

                if (mediaInfo.getPostFilterId() != null) {
                    event.setCustomDimension(KEY_POST, mediaInfo.getPostFilterId());
                    map.put(getString(R.string.ga_label_post), mediaInfo.getPostFilterId());
                }
            }
        }
    }

    /**
     * Resolves resources against the Context given at construction, so every name sent follows
     * that context's locale and configuration.
     */
    private String getString(int resId) {
        return mContext.getString(resId);
    }

    /**
     * Joins two resolved strings with an underscore. If ga_screen_camera resolved to "camera" and
     * ga_action_pic_photo to "pic_photo", the action would be "camera_pic_photo".
     */
    private String makeString(int resScreenId, int resActionId) {
        return getString(resScreenId) + "_" + getString(resActionId);
    }

    // EVENTS
    public void eventGuideNextStep() {
        // Built from the first guide screen's name, whichever guide step the user is on.
        sendEvent(makeString(R.string.ga_screen_guide1, R.string.ga_action_bnt_next));
    }

    // SCREENS
    public void screenGuideFirstStep() {
        sendScreenEvent(R.string.ga_screen_guide1);
    }

    public void screenGuideSecondStep() {
        sendScreenEvent(R.string.ga_screen_guide2);
    }

    public void screenEnterPhone() {
        sendScreenEvent(R.string.ga_screen_enter_phone_number);
    }

    public void screenEnterSmsCode() {
        sendScreenEvent(R.string.ga_screen_enter_sms_code);
    }

    public void screenChooseCountry() {
        sendScreenEvent(R.string.ga_screen_choose_country);
    }

    public void screenCamera() {
        sendScreenEvent(R.string.ga_screen_camera);
    }

    /**
     * Reports the profile screen's name.
     */
    public void screenGallery() {
        sendScreenEvent(R.string.ga_screen_profile);
    }

    /**
     * Incoming photo and incoming video send the same screen name, so reports cannot separate
     * them.
     */
    public void screenIncomingPhoto() {
        sendScreenEvent(R.string.ga_screen_incoming_message);
    }

    public void screenIncomingMessages() {
        sendScreenEvent(R.string.ga_screen_incoming_messages);
    }

    /**
     * Sends the same screen name as screenIncomingMessages.
     */
    public void screenIncomingAvatar() {
        sendScreenEvent(R.string.ga_screen_incoming_messages);
    }

    public void screenIncomingVideo() {
        sendScreenEvent(R.string.ga_screen_incoming_message);
    }

    /**
     * Outgoing photo and video previews share the preview screen name.
     */
    public void screenOutgoingPhoto() {
        sendScreenEvent(R.string.ga_screen_preview);
    }

    public void screenOutgoingVideo() {
        sendScreenEvent(R.string.ga_screen_preview);
    }

    public void screenReplyMessage() {
        sendScreenEvent(R.string.ga_screen_reply_message);
    }

    public void screenShare() {
        sendScreenEvent(R.string.ga_screen_share);
    }

    public void screenShareMoreContacts() {
        sendScreenEvent(R.string.ga_screen_share_more_contacts);
    }

    public void screenStoreMain() {
        sendScreenEvent(R.string.ga_screen_store_main);
    }

    public void screenStoreCategories() {
        sendScreenEvent(R.string.ga_screen_store_category);
    }

    public void screenUserFilters() {
        // The "my collection" label reaches Flurry only, because of how the two-argument
        // sendScreenEvent works.
        sendScreenEvent(R.string.ga_screen_store_filters, getString(R.string.ga_label_my_collection));
    }

    public void screenFiltersInCategory(final String categoryName) {
        sendScreenEvent(R.string.ga_screen_store_filters, categoryName);
    }

    public void screenFilterDetails() {
        sendScreenEvent(R.string.ga_screen_store_popup);
    }

    public void screenRate() {
        sendScreenEvent(R.string.ga_screen_rate);
    }

    // ****************************************************************************************
    // EVENTS

    public void eventOpenNotification() {
        // Passes the same resource twice, so the action is the notification name joined to itself
        // with "_".
        sendEvent(makeString(R.string.ga_screen_push_notification, R.string.ga_screen_push_notification));
    }

    public void eventChooseCountry() {
        sendEvent(makeString(R.string.ga_screen_enter_phone_number, R.string.ga_action_choose_country));
    }

    public void eventSendCode() {
        sendEvent(makeString(R.string.ga_screen_enter_phone_number, R.string.ga_action_send_code_btn));
    }

    public void eventDoneEnterSmsCode() {
        sendEvent(makeString(R.string.ga_screen_enter_sms_code, R.string.ga_action_done_code_btn));
    }

    public void eventReSendSmsCode() {
        sendEvent(makeString(R.string.ga_screen_enter_sms_code, R.string.ga_action_resend_code_btn));
    }

    public void eventLetsStartButton() {
        sendEvent(makeString(R.string.ga_screen_guide3, R.string.ga_action_lets_start_btn));
    }

    public void eventRecordVideo() {
        sendEvent(makeString(R.string.ga_screen_camera, R.string.ga_action_record_video));
    }

    public void eventPicPhoto() {
        sendEvent(makeString(R.string.ga_screen_camera, R.string.ga_action_pic_photo));
    }

    public void eventOpenIncomingMessage() {
        sendEvent(makeString(R.string.ga_screen_camera, R.string.ga_action_open_incoming));
    }

    public void eventOpenAvatarStore() {
        sendEvent(makeString(R.string.ga_screen_camera, R.string.ga_action_open_store));
    }

    public void eventOpenAvatarStoreFromPlus() {
        sendEvent(makeString(R.string.ga_screen_camera, R.string.ga_action_open_store_from_plus));
    }

    public void eventOpenGallery() {
        sendEvent(makeString(R.string.ga_screen_camera, R.string.ga_action_open_gallery));
    }

    public void eventRestartTracking() {
        sendEvent(makeString(R.string.ga_screen_camera, R.string.ga_action_restart_tracking));
    }

    /**
     * The label is the front or the back string resource, chosen by the flag.
     */
    public void eventSwitchCamera(final boolean front) {
        sendEventWithParam(makeString(R.string.ga_screen_camera, R.string.ga_action_switch_camera),
                front ? getString(R.string.ga_label_front) : getString(R.string.ga_label_back));
    }

    public void eventSwitchFilters(final boolean selectPost) {
        sendEventWithParam(makeString(R.string.ga_screen_camera, R.string.ga_action_select_switch_filters),
                selectPost ? getString(R.string.ga_label_post) : getString(R.string.ga_label_face));
    }

    public void eventSelectFaceFilter(final String filterName) {
        sendEventWithParam(makeString(R.string.ga_screen_camera, R.string.ga_action_select_face_filter), filterName);
    }

    public void eventSelectFilterParam(final String filterParam) {
        sendEventWithParam(makeString(R.string.ga_screen_camera, R.string.ga_action_select_filter_param), filterParam);
    }

    /**
     * Sent as a decimal string, e.g. 4500 becomes "4500"; the unit is whatever the caller measures
     * in.
     */
    public void eventRecordingFinished(final long recordedTime) {
        sendEventWithParam(makeString(R.string.ga_screen_camera, R.string.ga_action_recording_finished),
                Long.toString(recordedTime));
    }

    /**
     * Routes to the photo or the video variant, which differ only in the media label.
     */
    public void eventCloseIncomingMessage(final boolean isPhoto) {
        if (isPhoto) {
            eventCloseIncomingPhoto();
        } else {
            eventCloseIncomingVideo();
        }
    }

    /**
     * The photo label is set as media dimension 1, not as the GA label.
     */
    public void eventCloseIncomingPhoto() {
        sendEventMedia(makeString(R.string.ga_screen_incoming_message, R.string.ga_action_close), getString(R.string.ga_label_photo));
    }

    public void eventCloseIncomingVideo() {
        sendEventMedia(makeString(R.string.ga_screen_incoming_message, R.string.ga_action_close), getString(R.string.ga_label_video));
    }

    /**
     * Photo and video deletions share one action; putParams tells them apart through the message
     * type.
     */
    public void eventDeleteOutgoingPhoto(final PhotoMessageInfo photoMessageInfo) {
        sendEventWithCustomParams(makeString(R.string.ga_screen_preview, R.string.ga_action_delete), photoMessageInfo);
    }

    public void eventDeleteOutgoingVideo(final VideoMessageInfo videoMessageInfo) {
        sendEventWithCustomParams(makeString(R.string.ga_screen_preview, R.string.ga_action_delete), videoMessageInfo);
    }

    /**
     * Sharing a video or a photo from the preview uses the "done" action, with the message's
     * details as dimensions.
     */
    public void eventShareVideo(final VideoMessageInfo videoMessageInfo) {
        sendEventWithCustomParams(makeString(R.string.ga_screen_preview, R.string.ga_action_done), videoMessageInfo);
    }

    public void eventSharePhoto(final PhotoMessageInfo photoMessageInfo) {
        sendEventWithCustomParams(makeString(R.string.ga_screen_preview, R.string.ga_action_done), photoMessageInfo);
    }

    public void eventReplyIncomingMessage(boolean isPhoto) {
        if (isPhoto) {
            eventReplyPhoto();
        } else {
            eventReplyVideo();
        }
    }

    /**
     * Package-private, unlike its public dispatcher eventReplyIncomingMessage.
     */
    void eventReplyPhoto() {
        sendEventMedia(makeString(R.string.ga_screen_reply_message, R.string.ga_action_reply), getString(R.string.ga_label_photo));
    }

    void eventReplyVideo() {
        sendEventMedia(makeString(R.string.ga_screen_reply_message, R.string.ga_action_reply), getString(R.string.ga_label_video));
    }

    /**
     * All five social shares use one action, ga_action_share_social. The network's name is the
     * label, and the message supplies the dimensions.
     */
    public void eventShareWeChat(final MessageInfo messageInfo) {
        sendEventWithLabelAndCustomParams(makeString(R.string.ga_screen_share, R.string.ga_action_share_social),
                messageInfo, getString(R.string.ga_label_wechat));
    }

    public void eventShareVk(final MessageInfo messageInfo) {
        sendEventWithLabelAndCustomParams(makeString(R.string.ga_screen_share, R.string.ga_action_share_social),
                messageInfo, getString(R.string.ga_label_vk));
    }

    public void eventShareInstagram(final MessageInfo messageInfo) {
        sendEventWithLabelAndCustomParams(makeString(R.string.ga_screen_share, R.string.ga_action_share_social),
                messageInfo, getString(R.string.ga_label_instagram));
    }

    public void eventShareFacebook(final MessageInfo messageInfo) {
        sendEventWithLabelAndCustomParams(makeString(R.string.ga_screen_share, R.string.ga_action_share_social),
                messageInfo, getString(R.string.ga_label_facebook));
    }

    public void eventShareWhatsApp(final MessageInfo messageInfo) {
        sendEventWithLabelAndCustomParams(makeString(R.string.ga_screen_share, R.string.ga_action_share_social),
                messageInfo, getString(R.string.ga_label_whatsapp));
    }

    /**
     * Saving, sending to a contact and opening more contacts attach only the message's dimensions
     * and no label.
     */
    public void eventSaveToGallery(final MessageInfo messageInfo) {
        sendEventWithCustomParams(makeString(R.string.ga_screen_share, R.string.ga_action_save_to_gallery), messageInfo);
    }

    public void eventShareToContact(final MessageInfo messageInfo) {
        sendEventWithCustomParams(makeString(R.string.ga_screen_share, R.string.ga_action_send_message), messageInfo);
    }

    public void eventMoreContacts(final MessageInfo messageInfo) {
        sendEventWithCustomParams(makeString(R.string.ga_screen_share, R.string.ga_action_more_contacts), messageInfo);
    }

    public void eventSearchUser() {
        sendEvent(makeString(R.string.ga_screen_share_more_contacts, R.string.ga_action_search_user));
    }

    public void eventCloseIncomingMessages() {
        sendEvent(makeString(R.string.ga_screen_incoming_messages, R.string.ga_action_close));
    }

    /**
     * Sends the same action as eventCloseIncomingMessages.
     */
    public void eventCloseIncomingAvatar() {
        sendEvent(makeString(R.string.ga_screen_incoming_messages, R.string.ga_action_close));
    }

    public void eventRetryRequestCategories() {
        sendEvent(makeString(R.string.ga_screen_store_category, R.string.ga_action_retry_request));
    }

    public void eventRetryRequestMain() {
        sendEvent(makeString(R.string.ga_screen_store_main, R.string.ga_action_retry_request));
    }

    public void eventRetryRequestFilters() {
        sendEvent(makeString(R.string.ga_screen_store_filters, R.string.ga_action_retry_request));
    }

    public void eventOpenCategories() {
        sendEvent(makeString(R.string.ga_screen_store_main, R.string.ga_action_open_categories));
    }

    public void eventOpenMyCollection() {
        sendEvent(makeString(R.string.ga_screen_store_main, R.string.ga_action_open_my_collection));
    }

    /**
     * The filter name becomes the label for the popup's close, open and download actions.
     */
    public void eventFilterDetailsClose(final String filterName) {
        sendEventWithParam(makeString(R.string.ga_screen_store_popup, R.string.ga_action_close), filterName);
    }

    public void eventFilterDetailsOpen(final String filterName) {
        sendEventWithParam(makeString(R.string.ga_screen_store_popup, R.string.ga_action_filter_details_open), filterName);
    }

    public void eventFilterDetailsDownload(final String filterName) {
        sendEventWithParam(makeString(R.string.ga_screen_store_popup, R.string.ga_action_filter_details_download), filterName);
    }

    public void eventBackToCameraFromMessages() {
        sendEvent(makeString(R.string.ga_screen_incoming_messages, R.string.ga_action_camera));
    }

    public void eventRegisterFromMessages() {
        sendEvent(makeString(R.string.ga_screen_incoming_messages, R.string.ga_action_register));
    }

    public void eventRateLater() {
        sendEvent(makeString(R.string.ga_screen_rate, R.string.ga_action_later));
    }

    /**
     * The star count is sent as a decimal string label, e.g. 4 becomes "4".
     */
    public void eventRateSelectStar(final int rate) {
        sendEventWithParam(makeString(R.string.ga_screen_rate, R.string.ga_action_star), Integer.toString(rate));
    }

    public void eventRateApp(final int rate) {
        sendEventWithParam(makeString(R.string.ga_screen_rate, R.string.ga_action_send), Integer.toString(rate));
    }

    /**
     * Uses the profile screen with the "send" action, labelled with the yes or the no string.
     */
    public void eventAutoSaveToGallery(final boolean isOn) {
        sendEventWithParam(makeString(R.string.ga_screen_profile, R.string.ga_action_send),
                isOn ? getString(R.string.ga_label_yes) : getString(R.string.ga_label_no));
    }

    public void eventEditNickname() {
        sendEvent(makeString(R.string.ga_screen_profile, R.string.ga_action_edit_name));
    }

    public void eventRemoveGalleryItems() {
        sendEvent(makeString(R.string.ga_screen_profile, R.string.ga_action_remove_items_gallery));
    }

    public void eventSaveToInternalGalleryItems() {
        sendEvent(makeString(R.string.ga_screen_profile, R.string.ga_action_save_to_internal_gallery));
    }

    public void eventChangeAvatar() {
        sendEvent(makeString(R.string.ga_screen_profile, R.string.ga_action_change_avatar));
    }

    public void eventSaveProfileChanges() {
        sendEvent(makeString(R.string.ga_screen_profile, R.string.ga_action_save_profile));
    }

    // -- D E V I C E S
    public void sendDeviceInfo() {
        // The preference flag limits this to one GA hit until the flag is cleared elsewhere.
        if (!mPrefs.isDeviceModelSent()) {
            // Category "Devices", with the manufacturer as action and the model as label. Nothing
            // goes to Flurry, AppsFlyer or Mixpanel.
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory("Devices")
                    .setAction(Build.MANUFACTURER)
                    .setLabel(Build.MODEL);
            mTracker.send(event.build());
            // The flag is set right after the hit is handed to the tracker, whether or not
            // delivery later succeeds.
            mPrefs.setDeviceModelSent();
        }
    }

    /**
     * Asks Mixpanel to send its queued events now instead of waiting for its own batching.
     */
    public void flushMixPanel() {
        mMixpanel.flush();
    }

}
