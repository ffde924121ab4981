package com.dalmenix.app.data.entity.retrofit;

/**
 * A (temporary) URL to read a file from.
 */
public class UrlInfo {
    private String url;

    public UrlInfo() {
    }

    public UrlInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
