/*
 * Request body naming, by its id, one store filter to add; the no-argument constructor leaves the
 * id null until the setter supplies it.
 */
package com.dalmenix.app.data.entity.retrofit;

/**
 * Adds a store filter to the caller's filters.
 */
public class RequestPutFilterToUserFilters {
    private String filterId;

    public RequestPutFilterToUserFilters() {
    }

    public RequestPutFilterToUserFilters(String filterId) {
        this.filterId = filterId;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }
}
