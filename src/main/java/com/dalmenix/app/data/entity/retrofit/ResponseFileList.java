/*
 * Response body holding the caller's private files as a list of strings, null until the
 * constructor, the setter or deserialization fills it.
 */
package com.dalmenix.app.data.entity.retrofit;

import java.util.List;

/**
 * The caller's private files.
 */
public class ResponseFileList {
    private List<String> files;

    public ResponseFileList() {
    }

    public ResponseFileList(List<String> files) {
        this.files = files;
    }

    public List<String> getFiles() {
        return files;
    }

    public void setFiles(List<String> files) {
        this.files = files;
    }
}
