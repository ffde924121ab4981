package com.dalmenix.app.data.entity.retrofit;

/**
 * Asks for a new remote file of a content type. An unauthorized caller adds a generated code;
 * fileName names an existing file when asking for its read URL.
 */
public class RequestFileInfo {
    private String contentType;
    private String code;
    private String fileName;

    public RequestFileInfo() {
    }

    public RequestFileInfo(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
