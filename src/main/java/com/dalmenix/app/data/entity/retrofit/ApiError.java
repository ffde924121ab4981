package com.dalmenix.app.data.entity.retrofit;

/**
 * Error body the backend sends with a failing status; DalmenixBackendErrorHandler reads the
 * description ("Invalid authCode." on a 400 means a wrong login code).
 */
public class ApiError {
    private String description;

    public ApiError() {
    }

    public ApiError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
