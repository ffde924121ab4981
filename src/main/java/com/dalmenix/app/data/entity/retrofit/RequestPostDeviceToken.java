/*
 * Request body with a single field, the device's push registration id, which stays null when the
 * no-argument constructor is used until the setter fills it.
 */
package com.dalmenix.app.data.entity.retrofit;

/**
 * The device's push registration id.
 */
public class RequestPostDeviceToken {
    private String deviceToken;

    public RequestPostDeviceToken() {
    }

    public RequestPostDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
