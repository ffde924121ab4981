package com.dalmenix.app.data.filters.gson;

/**
 * One choice of a Setting: a display name and the value handed to the core.
 */
public class Option {
    private String name;
    private String value;

    public Option() {
    }

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
