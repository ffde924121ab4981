package com.dalmenix.app.ui.activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * One instance per activity component, that is per created activity.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface PerActivityScope {
}
