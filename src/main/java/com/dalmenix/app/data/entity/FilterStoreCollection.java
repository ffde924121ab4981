package com.dalmenix.app.data.entity;

/**
 * A featured set of store filters on the store index (Gson field names are the JSON keys). Its
 * filters are listed the way a category's are, under its id.
 */
public class FilterStoreCollection {
    private long id;
    private String name;
    private String iconUrl;

    public FilterStoreCollection() {
    }

    public FilterStoreCollection(long id, String name, String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
