/*
 * Adds the local state of an installed filter to the base filter data: row id, download
 * bookkeeping, status, type, file path, icon and a list of effects. The class converts that state
 * to and from SQLite rows (through ContentValues and Cursor), Android Parcels and built-in filter
 * descriptions. In both the _effects column and the parcel, the effects list is held as Gson JSON
 * text, and setEffectsString parses that text back through EFFECTS_TYPE. getMapFiltersFunc wraps
 * fromCursor for RxJava streams and fills in a localised name when a row has none.
 */
package com.dalmenix.app.data.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalmenix.app.BuildConfig;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.data.filters.gson.BuildInFilter;
import com.dalmenix.app.data.filters.gson.CoreFilter;
import com.dalmenix.app.utils.ResourcesUtils;

import java.util.List;

import rx.functions.Func1;

public class UserFilter extends FilterDTO implements Filter {
    /**
     * TypeToken keeps the full generic type List<CoreFilter>, which a plain class literal loses to
     * erasure; without it, Gson would not know to build CoreFilter elements.
     */
    private static final java.lang.reflect.Type EFFECTS_TYPE = new TypeToken<List<CoreFilter>>(){}.getType();

    /**
     * -1 marks a filter that has not been stored; toContentValues then leaves the _id column out.
     */
    private long mId = -1;
    private List<CoreFilter> mEffects;
    /**
     * Each instance has its own Gson, used only to write and read the effects JSON.
     */
    private Gson mGson = new Gson();

    private boolean mVisibleOnCamera;
    private Status mStatus;
    private int mDownloadVersion;
    private long mDownloadId;
    private String mFilesPath;
    private String mIconId;
    private Filter.Type mType;

    public UserFilter() {
        super();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long downloadId) {
        mDownloadId = downloadId;
    }

    public int getDownloadVersion() {
        return mDownloadVersion;
    }

    public void setDownloadVersion(int downloadVersion) {
        mDownloadVersion = downloadVersion;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public boolean isVisibleOnCamera() {
        return mVisibleOnCamera;
    }

    public void setVisibleOnCamera(boolean visibleOnCamera) {
        mVisibleOnCamera = visibleOnCamera;
    }

    public Filter.Type getType() {
        return mType;
    }

    public void setType(Filter.Type type) {
        mType = type;
    }

    public String getFilterPath() {
        return mFilesPath;
    }

    public void setFilterPath(String filterPath) {
        mFilesPath = filterPath;
    }

    public String getIconId() {
        return mIconId;
    }

    @Override
    public List<CoreFilter> getCoreFilters() {
        return mEffects;
    }

    public String getFilesPath() {
        return mFilesPath;
    }

    public void setIconId(String iconId) {
        mIconId = iconId;
    }

    public List<CoreFilter> getEffects() {
        return mEffects;
    }

    public void setEffects(List<CoreFilter> effects) {
        mEffects = effects;
    }

    //region database

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        if (mId != -1) {
            cv.put("_id", mId);
        }
        cv.put("_filter_id", getFilterId());
        cv.put("_name", getName());
        cv.put("_description", getDescription());
        cv.put("_icon_url", getIconUrl());
        cv.put("_hint_id", getHintId());
        cv.put("_version", getVersion());
        // Purchase type is skipped when null, so no value is written for that column.
        if (getPurchaseType() != null) {
            cv.put("_purchase_type", getPurchaseType().toString());
        }
        // This flag is stored as a Boolean, while the two flags below are stored as 1 or 0;
        // fromCursor reads all three with getInt and treats anything above 0 as true.
        cv.put("_is_visible_on_camera", mVisibleOnCamera);
        // Status and type are dereferenced without a null check, so both must be set first; a
        // filter made by fromFilter has neither and throws a NullPointerException here.
        cv.put("_status", getStatus().toString());
        cv.put("_downloaded_version", mDownloadVersion);
        cv.put("_download_id", mDownloadId);
        cv.put("_type", mType.toString());
        cv.put("_filter_path", mFilesPath);
        cv.put("_icon_id", mIconId);
        // A null effects list becomes the JSON text null, which setEffectsString turns back into
        // null.
        cv.put("_effects", mGson.toJson(mEffects));
        cv.put("_has_sound", hasSound() ? 1 : 0);
        cv.put("_use_watermark", getUseWatermark() ? 1 : 0);
        return cv;
    }

    /**
     * The cursor must already be positioned on a row that has every column named here, using the
     * same names that toContentValues writes.
     */
    public static UserFilter fromCursor(Cursor cursor) {
        UserFilter filter = new UserFilter();
        filter.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        filter.setFilterId(cursor.getString(cursor.getColumnIndex("_filter_id")));
        filter.setName(cursor.getString(cursor.getColumnIndex("_name")));
        filter.setDescription(cursor.getString(cursor.getColumnIndex("_description")));
        filter.setIconUrl(cursor.getString(cursor.getColumnIndex("_icon_url")));
        filter.setIconId(cursor.getString(cursor.getColumnIndex("_icon_id")));
        filter.setHintId(cursor.getString(cursor.getColumnIndex("_hint_id")));
        filter.setVersion(cursor.getInt(cursor.getColumnIndex("_version")));
        filter.setPurchaseType(PurchaseType.fromString(cursor.getString(cursor.getColumnIndex("_purchase_type"))));
        filter.setDownloadId(cursor.getLong(cursor.getColumnIndex("_download_id")));
        filter.setDownloadVersion(cursor.getInt(cursor.getColumnIndex("_downloaded_version")));
        // The stored text must be the exact name of an existing constant: valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for null.
        filter.setStatus(UserFilter.Status.valueOf(cursor.getString(cursor.getColumnIndex("_status"))));
        filter.setType(Type.valueOf(cursor.getString(cursor.getColumnIndex("_type"))));
        filter.setVisibleOnCamera(cursor.getInt(cursor.getColumnIndex("_is_visible_on_camera")) > 0);
        filter.setFilterPath(cursor.getString(cursor.getColumnIndex("_filter_path")));
        filter.setEffectsString(cursor.getString(cursor.getColumnIndex("_effects")));
        filter.setHasSound(cursor.getInt(cursor.getColumnIndex("_has_sound")) > 0);
        filter.setUseWatermark(cursor.getInt(cursor.getColumnIndex("_use_watermark")) > 0);
        return filter;
    }

    private void setEffectsString(String effects) {
        mEffects = mGson.fromJson(effects, EFFECTS_TYPE);
    }

    public static UserFilter fromBuildInFilter(BuildInFilter filter) {
        UserFilter userFilter = new UserFilter();
        userFilter.setFilterId(filter.getFilterId());
        userFilter.setIconUrl(filter.getIconUrl());
        userFilter.setIconId(filter.getIconId());
        userFilter.setHintId(filter.getHintId());
        // A built-in filter is given the app's version code and marked free, loaded, built in and
        // visible. Its name is not copied, so the stored row has no name until getMapFiltersFunc
        // supplies one.
        userFilter.setVersion(BuildConfig.VERSION_CODE);
        userFilter.setPurchaseType(PurchaseType.FREE);
        userFilter.setEffects(filter.getCoreFilters());
        userFilter.setStatus(Status.LOADED);
        userFilter.setType(Type.BUILT_IN);
        userFilter.setVisibleOnCamera(true);
        userFilter.setFilterPath(filter.getFilesPath());
        userFilter.setHasSound(filter.hasSound());
        userFilter.setUseWatermark(filter.getUseWatermark());
        return userFilter;
    }

    public static Func1<Cursor, Filter> getMapFiltersFunc(final Context context) {
        return new Func1<Cursor, Filter>() {
            @Override
            public Filter call(Cursor cursor) {
                UserFilter filter = UserFilter.fromCursor(cursor);
                // A row with no stored name, such as one built by fromBuildInFilter, gets a name
                // looked up from resources by its filter id; the lookup runs again for each such
                // row.
                if (filter.getName() == null) {
                    filter.setName(ResourcesUtils.getLocalizedFilterName(context, filter.getFilterId()));
                }
                return filter;
            }
        };
    }

    /**
     * Copies only the base-class fields: the id stays -1, and status, type, effects and the other
     * local fields stay null or zero until they are set.
     */
    public static UserFilter fromFilter(FilterDTO filterDTO) {
        return new UserFilter(filterDTO);
    }

    public enum Status {
        NOT_LOADED, LOADING, LOADED
    }

    //endregion

    // region Parcelable

    protected UserFilter(FilterDTO filterDTO) {
        super(filterDTO);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Superclass fields go first, then this class's fields. Effects travel as the same JSON text
     * that the _effects column holds.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write below needs a matching read, in the same position and of the same kind, in
        // UserFilter(Parcel); a mismatch shifts every value that follows.
        super.writeToParcel(dest, flags);
        dest.writeLong(this.mId);
        // The flag travels as a byte, 1 for true, and is read back by comparing it with 1.
        dest.writeByte(mVisibleOnCamera ? (byte) 1 : (byte) 0);
        // Enums travel as Serializable values, so a null status or type comes back as null.
        dest.writeSerializable(this.mStatus);
        dest.writeInt(this.mDownloadVersion);
        dest.writeLong(this.mDownloadId);
        dest.writeString(this.mFilesPath);
        dest.writeString(this.mIconId);
        dest.writeSerializable(this.mType);
        dest.writeString(mGson.toJson(mEffects));
    }

    public static final Parcelable.Creator<UserFilter> CREATOR = new Parcelable.Creator<UserFilter>() {
        @Override
        public UserFilter createFromParcel(Parcel source) {
            return new UserFilter(source);
        }

        @Override
        public UserFilter[] newArray(int size) {
            return new UserFilter[size];
        }
    };

    /**
     * setEffectsString can use mGson here because field initialisers run right after super(in)
     * returns, before the reads below.
     */
    protected UserFilter(Parcel in) {
        super(in);
        this.mId = in.readLong();
        this.mVisibleOnCamera = in.readByte() == 1;
        this.mStatus = (Status) in.readSerializable();
        this.mDownloadVersion = in.readInt();
        this.mDownloadId = in.readLong();
        this.mFilesPath = in.readString();
        this.mIconId = in.readString();
        this.mType = (Filter.Type) in.readSerializable();
        setEffectsString(in.readString());
    }

    // endregion
}
