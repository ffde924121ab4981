package com.dalmenix.app;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnovel.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pelnovelProductionServer";
  public static final int VERSION_CODE = 112100;
  public static final String VERSION_NAME = "1.1.21";
  public static final String RESOURCES_VERSION = "235";
  public static final String FLAVOR_app = "pelnovel";
  public static final String FLAVOR_server = "productionServer";
  public static final String GIT_SHA = "3739690";
  public static final String BUILD_TIME = "02.07.2015_02:26";
}
