package com.dalmenix.app.ui.activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * One instance per SyncService component.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface SyncServiceScope {
}
