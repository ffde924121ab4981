package com.dalmenix.app.config;

import com.dalmenix.app.data.entity.AdditionalContact;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Backend addresses and fixed app settings. All backend addresses come from the system properties
 * dalmenix.backend.host, dalmenix.backend.port and dalmenix.backend.xmpp.port, read when this class
 * is first used.
 */
public class Config {

    /**
     * The share targets shown before the contacts on the share screen, in this order.
     */
    public static final List<AdditionalContact> ADDITIONAL_CONTACTS = Collections.unmodifiableList(Arrays.asList(
            AdditionalContact.SAVE_TO_GALLERY, AdditionalContact.FACEBOOK, AdditionalContact.INSTAGRAM,
            AdditionalContact.WHATS_APP, AdditionalContact.VK, AdditionalContact.WECHAT));

    public static class BACKEND {
        private static final String HOST = System.getProperty("dalmenix.backend.host", "localhost");
        private static final String BASE = "http://" + HOST + ":" + System.getProperty("dalmenix.backend.port", "8080");

        /** REST API base; DalmenixApiService paths are below it. */
        public static String ENDPOINT = BASE + "/api";
        /** URL shortener base; short links start with it. */
        public static String SHORTER_ENDPOINT = BASE + "/s";
        public static String SHORTER_API_KEY = "YOUR_SHORTER_API_KEY";
        /** File storage base: a file is at GOOGLE_STORAGE + path, an avatar at GOOGLE_STORAGE + jid + "/avatar". */
        public static String GOOGLE_STORAGE = BASE + "/storage/files/";

        public static String XMPP_HOST = HOST;
        public static int XMPP_PORT = Integer.parseInt(System.getProperty("dalmenix.backend.xmpp.port", "5222"));
        public static String XMPP_DOMAIN = "dalmenix.local";
        public static String XMPP_CHATBOT_JID = "chatbot@" + XMPP_DOMAIN;

        public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

        /** Minimum time in milliseconds between two syncs of the filters order. */
        public static long FILTERS_ORDER_SYNC_PERIOD = TimeUnit.HOURS.toMillis(24);
    }
}
