package com.dalmenix.app.data.entity.retrofit;

import java.util.List;

/**
 * Phone numbers whose app users the backend should name.
 */
public class RequestContacts {
    private List<String> phones;

    public RequestContacts() {
    }

    public RequestContacts(List<String> phones) {
        this.phones = phones;
    }

    public List<String> getPhones() {
        return phones;
    }

    public void setPhones(List<String> phones) {
        this.phones = phones;
    }
}
