/*
 * Response body holding the jid found for a phone number; it stays null until the constructor or
 * setter supplies one.
 */
package com.dalmenix.app.data.entity.retrofit;

/**
 * User (jid) registered with a phone number.
 */
public class ResponseUsername {
    private String username;

    public ResponseUsername() {
    }

    public ResponseUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
