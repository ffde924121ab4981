package com.dalmenix.app.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The horizontal strip layout of the camera's filter and filter settings lists.
 */
public class FiltersLayoutManager extends LinearLayoutManager {

    public FiltersLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }
}
