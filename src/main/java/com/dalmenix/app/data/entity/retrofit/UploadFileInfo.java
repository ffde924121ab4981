package com.dalmenix.app.data.entity.retrofit;

/**
 * A new remote file: the URL to PUT its bytes to, its name, and what to share. For a public
 * file sharedUrl is its public URL; for a private file it is the file name, which receivers pass to
 * /storage/private/shared/{from}/{file}.
 */
public class UploadFileInfo {
    private String uploadUrl;
    private String fileName;
    private String sharedUrl;

    public UploadFileInfo() {
    }

    public UploadFileInfo(String uploadUrl, String fileName, String sharedUrl) {
        this.uploadUrl = uploadUrl;
        this.fileName = fileName;
        this.sharedUrl = sharedUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSharedUrl() {
        return sharedUrl;
    }

    public void setSharedUrl(String sharedUrl) {
        this.sharedUrl = sharedUrl;
    }
}
