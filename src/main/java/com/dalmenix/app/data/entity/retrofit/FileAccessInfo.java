package com.dalmenix.app.data.entity.retrofit;

import java.util.List;

/**
 * Grants the listed users (jids) read access to one of the caller's private files.
 */
public class FileAccessInfo {
    private List<String> users;
    private String file;

    public FileAccessInfo() {
    }

    public FileAccessInfo(List<String> users, String file) {
        this.users = users;
        this.file = file;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
