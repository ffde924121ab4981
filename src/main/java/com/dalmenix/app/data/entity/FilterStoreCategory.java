/*
 * Holds a store category's id, name and icon URL. It can be built directly, from a
 * FilterStoreCollection so a collection can be shown where categories are, or from a Parcel
 * between screens. writeToParcel writes the long and the two strings in the order the Parcel
 * constructor reads them back.
 */
package com.dalmenix.app.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store category (Gson field names are the JSON keys). The id ALL_FILTERS_ID stands for every
 * store filter.
 */
public class FilterStoreCategory implements Parcelable {
    public static final long ALL_FILTERS_ID = -10101L;

    private long id;
    private String name;
    private String iconUrl;

    public FilterStoreCategory() {
    }

    public FilterStoreCategory(long id, String name, String iconUrl) {
        this.id = id;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    public FilterStoreCategory(FilterStoreCollection collection) {
        // Keeps the collection's own id, so a listing by category id finds that collection's
        // filters.
        this(collection.getId(), collection.getName(), collection.getIconUrl());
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

    // region Parcelable

    protected FilterStoreCategory(Parcel in) {
        // The read order here must match writeToParcel, or every later field is shifted.
        id = in.readLong();
        name = in.readString();
        iconUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(iconUrl);
    }

    public static final Parcelable.Creator<FilterStoreCategory> CREATOR = new Parcelable.Creator<FilterStoreCategory>() {
        @Override
        public FilterStoreCategory createFromParcel(Parcel source) {
            return new FilterStoreCategory(source);
        }

        @Override
        public FilterStoreCategory[] newArray(int size) {
            return new FilterStoreCategory[size];
        }
    };

    // endregion
}
