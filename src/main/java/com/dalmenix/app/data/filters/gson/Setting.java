package com.dalmenix.app.data.filters.gson;

import java.util.List;

/**
 * A core filter parameter the user can change: its name, its options and the selected one.
 */
public class Setting {
    private String name;
    private int selectedIndex;
    private List<Option> options;

    public Setting() {
    }

    public Setting(String name, int selectedIndex, List<Option> options) {
        this.name = name;
        this.selectedIndex = selectedIndex;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public List<Option> getOptions() {
        return options;
    }
}
