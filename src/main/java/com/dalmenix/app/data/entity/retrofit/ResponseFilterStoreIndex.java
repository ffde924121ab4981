/*
 * Response body for the filter store's front page, holding two independent lists, one of
 * categories and one of collections. The getters hand back the stored lists themselves rather than
 * copies, so changes made through them show in this object; either list is null until the
 * constructor, a setter or deserialization provides it.
 */
package com.dalmenix.app.data.entity.retrofit;

import com.dalmenix.app.data.entity.FilterStoreCategory;
import com.dalmenix.app.data.entity.FilterStoreCollection;

import java.util.List;

/**
 * The store's front page: its categories and collections.
 */
public class ResponseFilterStoreIndex {
    private List<FilterStoreCategory> categories;
    private List<FilterStoreCollection> collections;

    public ResponseFilterStoreIndex() {
    }

    public ResponseFilterStoreIndex(List<FilterStoreCategory> categories, List<FilterStoreCollection> collections) {
        this.categories = categories;
        this.collections = collections;
    }

    public List<FilterStoreCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<FilterStoreCategory> categories) {
        this.categories = categories;
    }

    public List<FilterStoreCollection> getCollections() {
        return collections;
    }

    public void setCollections(List<FilterStoreCollection> collections) {
        this.collections = collections;
    }
}
