package com.dalmenix.app.ui.activity;

/**
 * Common parent of the activities' nested components.
 */
public interface AbstractActivityComponent {
}
