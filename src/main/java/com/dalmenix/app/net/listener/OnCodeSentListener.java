package com.dalmenix.app.net.listener;

/**
 * Result of a request for an SMS login code.
 */
public interface OnCodeSentListener {
    void onSuccess();

    void onInternalServerError();

    void onConnectionError();

    void onFailure();
}
