package com.dalmenix.app.data.filters;

import com.dalmenix.app.data.filters.gson.CoreFilter;

import java.util.Collections;
import java.util.List;

/**
 * A filter the camera list can show: a stored filter (UserFilter) or the store icon.
 */
public interface Filter {

    /**
     * The last item of the camera's filter list, which opens the store. Its getters return
     * harmless values, so it can stand wherever a filter is expected.
     */
    Filter OPEN_AVATAR_STORE = new Filter() {
        @Override
        public String getFilterId() {
            return "open_avatar_store";
        }

        @Override
        public Type getType() {
            return Type.STORE_ICON;
        }

        @Override
        public List<CoreFilter> getCoreFilters() {
            return Collections.emptyList();
        }

        @Override
        public String getName() {
            return "";
        }

        @Override
        public String getHintId() {
            return null;
        }

        @Override
        public boolean hasSound() {
            return false;
        }
    };

    String getFilterId();

    Type getType();

    List<CoreFilter> getCoreFilters();

    String getName();

    /**
     * The name of a string resource with the filter's hint, or null.
     */
    String getHintId();

    boolean hasSound();

    enum Type {
        BUILT_IN, FROM_STORE, TEMP, STORE_ICON
    }
}
