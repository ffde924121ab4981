package com.dalmenix.app.data.filters.gson;

import java.util.List;

/**
 * A filter bundled with the app, as listed in res/raw/filters.json. filesPath is relative to the
 * core resources folder; iconId names a drawable and hintId a string.
 */
public class BuildInFilter {
    private String filterId;
    private String iconUrl;
    private String iconId;
    private String hintId;
    private String filesPath;
    private boolean hasSound;
    private boolean useWatermark;
    private List<CoreFilter> coreFilters;

    public String getFilterId() {
        return filterId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconId() {
        return iconId;
    }

    public String getHintId() {
        return hintId;
    }

    public String getFilesPath() {
        return filesPath;
    }

    public boolean hasSound() {
        return hasSound;
    }

    public boolean getUseWatermark() {
        return useWatermark;
    }

    public List<CoreFilter> getCoreFilters() {
        return coreFilters;
    }
}
