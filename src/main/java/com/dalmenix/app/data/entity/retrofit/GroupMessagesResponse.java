package com.dalmenix.app.data.entity.retrofit;

/**
 * One chatbot (group) message: its id, when it was sent (milliseconds) and the link to its file.
 */
public class GroupMessagesResponse {
    private String messageId;
    private long sentTime;
    private String link;

    public GroupMessagesResponse() {
    }

    public GroupMessagesResponse(String messageId, long sentTime, String link) {
        this.messageId = messageId;
        this.sentTime = sentTime;
        this.link = link;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
