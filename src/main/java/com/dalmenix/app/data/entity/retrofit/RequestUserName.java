package com.dalmenix.app.data.entity.retrofit;

/**
 * Asks for the user (jid) registered with a phone number.
 */
public class RequestUserName {
    private String number;

    public RequestUserName() {
    }

    public RequestUserName(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
