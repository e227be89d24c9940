package com.peltatro.camera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.peltatro.camera";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_DEBUG = false;
}
