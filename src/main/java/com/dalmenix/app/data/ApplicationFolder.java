package com.dalmenix.app.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Marks the path of the app's private files folder.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface ApplicationFolder {
}
