/*
 * Holds one store filter's fields, which can be copied with the copy constructor or carried
 * between screens in a Parcel. writeToParcel and the Parcel constructor handle the same nine
 * fields in the same order. The purchase type crosses the Parcel as its constant name and is
 * turned back through PurchaseType.fromString. A new field must be added in three places: the copy
 * constructor, writeToParcel and the Parcel constructor.
 */
package com.dalmenix.app.data.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A store filter as the back end describes it (Gson reads the field names as JSON keys). It
 * travels between screens as a Parcelable.
 */
public class FilterDTO implements Parcelable {
    /**
     * The field names are bound to the JSON keys, so renaming a field silently leaves it unset
     * when the data is read.
     */
    private String filterId;
    private String name;
    private String description;
    private String iconUrl;
    private String hintId;
    private int version;
    private PurchaseType purchaseType;
    private boolean hasSound;
    private boolean useWatermark;

    public FilterDTO() {
    }

    /**
     * Every field is immutable or a primitive, so a field-by-field copy is enough for the copy to
     * be changed on its own.
     */
    public FilterDTO(FilterDTO other) {
        filterId = other.filterId;
        name = other.name;
        description = other.description;
        iconUrl = other.iconUrl;
        hintId = other.hintId;
        version = other.version;
        purchaseType = other.purchaseType;
        hasSound = other.hasSound;
        useWatermark = other.useWatermark;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getHintId() {
        return hintId;
    }

    public void setHintId(String hintId) {
        this.hintId = hintId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public PurchaseType getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(PurchaseType purchaseType) {
        this.purchaseType = purchaseType;
    }

    public boolean hasSound() {
        return hasSound;
    }

    public void setHasSound(boolean hasSound) {
        this.hasSound = hasSound;
    }

    public boolean getUseWatermark() {
        return useWatermark;
    }

    public void setUseWatermark(boolean useWatermark) {
        this.useWatermark = useWatermark;
    }

    @Override
    public String toString() {
        // Prints only the id and version, for example FilterDTO{abc, v3}, which is enough to tell
        // filter versions apart in logs.
        return "FilterDTO{" + filterId + ", v" + version + "}";
    }

    public enum PurchaseType {
        FREE, PAID;

        /**
         * Null, or a name that matches no constant, gives null.
         */
        public static PurchaseType fromString(String value) {
            // The match is exact and case-sensitive, so "PAID" gives PAID but "paid" gives null.
            for (PurchaseType type : values()) {
                if (type.name().equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    // region Parcelable

    protected FilterDTO(Parcel in) {
        // The fields must be read in the order writeToParcel writes them. Reading one out of order
        // shifts every field after it.
        filterId = in.readString();
        name = in.readString();
        description = in.readString();
        iconUrl = in.readString();
        hintId = in.readString();
        version = in.readInt();
        // A null purchase type is written as a null string, and fromString(null) gives null back,
        // so null survives the round trip.
        purchaseType = PurchaseType.fromString(in.readString());
        // Only the byte 1 reads as true, and any other byte reads as false, which matches the 1 or
        // 0 that writeToParcel writes.
        hasSound = in.readByte() == 1;
        useWatermark = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filterId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(hintId);
        dest.writeInt(version);
        // A constant is written as its name() so that fromString can find it again. Null is
        // written as a null string.
        dest.writeString(purchaseType != null ? purchaseType.name() : null);
        dest.writeByte(hasSound ? (byte) 1 : (byte) 0);
        dest.writeByte(useWatermark ? (byte) 1 : (byte) 0);
    }

    /**
     * Android finds a Parcelable's creator through a public static field that must be named
     * CREATOR.
     */
    public static final Parcelable.Creator<FilterDTO> CREATOR = new Parcelable.Creator<FilterDTO>() {
        @Override
        public FilterDTO createFromParcel(Parcel source) {
            return new FilterDTO(source);
        }

        @Override
        public FilterDTO[] newArray(int size) {
            return new FilterDTO[size];
        }
    };

    // endregion
}
