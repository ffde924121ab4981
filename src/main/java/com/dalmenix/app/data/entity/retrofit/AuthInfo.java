package com.dalmenix.app.data.entity.retrofit;

/**
 * Answer of /auth/login: the token sent in the Authorization header of later calls (also the chat
 * password) and the user's jid.
 */
public class AuthInfo {
    private String authToken;
    private String jid;

    public AuthInfo() {
    }

    public AuthInfo(String authToken, String jid) {
        this.authToken = authToken;
        this.jid = jid;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
}
