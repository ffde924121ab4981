package com.dalmenix.app.data.entity.retrofit;

import java.util.Map;

/**
 * Registered app users among the asked numbers: phone number to jid.
 */
public class ResponseContacts {
    private Map<String, String> contacts;

    public ResponseContacts() {
    }

    public ResponseContacts(Map<String, String> contacts) {
        this.contacts = contacts;
    }

    public Map<String, String> getContacts() {
        return contacts;
    }

    public void setContacts(Map<String, String> contacts) {
        this.contacts = contacts;
    }
}
