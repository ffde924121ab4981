package com.dalmenix.app.data.entity.retrofit;

import java.util.List;

/**
 * Camera filter order: groupsOrder ranks the groups "storeIcon", "storeFilters" and
 * "preinstalledFilters"; preinstalledFiltersOrder lists built-in filter ids in order. Also saved as
 * Gson JSON in the preferences.
 */
public class ResponseFiltersOrder {
    private List<String> groupsOrder;
    private List<String> preinstalledFiltersOrder;

    public ResponseFiltersOrder() {
    }

    public ResponseFiltersOrder(List<String> groupsOrder, List<String> preinstalledFiltersOrder) {
        this.groupsOrder = groupsOrder;
        this.preinstalledFiltersOrder = preinstalledFiltersOrder;
    }

    public List<String> getGroupsOrder() {
        return groupsOrder;
    }

    public void setGroupsOrder(List<String> groupsOrder) {
        this.groupsOrder = groupsOrder;
    }

    public List<String> getPreinstalledFiltersOrder() {
        return preinstalledFiltersOrder;
    }

    public void setPreinstalledFiltersOrder(List<String> preinstalledFiltersOrder) {
        this.preinstalledFiltersOrder = preinstalledFiltersOrder;
    }
}
