package com.dalmenix.app.ui.activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * One instance per broadcast receiver component.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface BroadcastsReceiverScope {
}
