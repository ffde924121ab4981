package com.dalmenix.app.data.entity.retrofit;

/**
 * Asks for the phone number of a user (jid).
 */
public class RequestPhoneNumber {
    private String username;

    public RequestPhoneNumber() {
    }

    public RequestPhoneNumber(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
