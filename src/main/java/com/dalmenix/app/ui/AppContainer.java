package com.dalmenix.app.ui;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Sets up an activity's window and returns the view group its content goes in.
 */
public interface AppContainer {
    ViewGroup get(Activity activity);
}
