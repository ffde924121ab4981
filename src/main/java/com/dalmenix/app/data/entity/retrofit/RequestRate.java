/*
 * Request body pairing a star rating, kept as text rather than a number, with free-text feedback;
 * either stays null unless given to the constructor or its setter.
 */
package com.dalmenix.app.data.entity.retrofit;

/**
 * The user's rating (stars as text) and feedback.
 */
public class RequestRate {
    private String rate;
    private String feedback;

    public RequestRate() {
    }

    public RequestRate(String rate, String feedback) {
        this.rate = rate;
        this.feedback = feedback;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }
}
