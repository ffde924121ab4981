package com.dalmenix.app.net.listener;

/**
 * Result of a login with a phone number and an SMS code.
 */
public interface OnLoginListener {
    void onLoginSuccess();

    void onLoginFailed();

    void onInvalidAuthCode();

    void onConnectionError();
}
