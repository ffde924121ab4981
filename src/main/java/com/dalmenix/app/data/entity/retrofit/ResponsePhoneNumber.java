/*
 * Response body carrying a single user's phone number as text; it stays null until the constructor
 * or setter provides one.
 */
package com.dalmenix.app.data.entity.retrofit;

/**
 * Phone number of a user.
 */
public class ResponsePhoneNumber {
    private String number;

    public ResponsePhoneNumber() {
    }

    public ResponsePhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
