package com.dalmenix.app;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * The permission name starts with the application id, matching BuildConfig.APPLICATION_ID.
     */
    public static final String C2D_MESSAGE = "com.pelnovel.app.permission.C2D_MESSAGE";
  }
}
