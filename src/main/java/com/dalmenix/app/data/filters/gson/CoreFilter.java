package com.dalmenix.app.data.filters.gson;

import java.util.List;
import java.util.Map;

/**
 * One effect of the core renderer within a filter: its id, its fixed parameters and the settings
 * the user can change.
 */
public class CoreFilter {
    private String id;
    private List<Setting> settings;
    private Map<String, String> parameters;

    public CoreFilter() {
    }

    public CoreFilter(String id, List<Setting> settings, Map<String, String> parameters) {
        this.id = id;
        this.settings = settings;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public void setSettings(List<Setting> settings) {
        this.settings = settings;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
