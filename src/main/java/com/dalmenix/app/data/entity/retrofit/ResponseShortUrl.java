/*
 * Response body pairing a short link with the long URL it stands for; both are plain strings and
 * stay null unless given to the constructor or a setter.
 */
package com.dalmenix.app.data.entity.retrofit;

/**
 * A short link that redirects to the long one.
 */
public class ResponseShortUrl {
    private String shortUrl;
    private String longUrl;

    public ResponseShortUrl() {
    }

    public ResponseShortUrl(String shortUrl, String longUrl) {
        this.shortUrl = shortUrl;
        this.longUrl = longUrl;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public String getLongUrl() {
        return longUrl;
    }

    public void setLongUrl(String longUrl) {
        this.longUrl = longUrl;
    }
}
