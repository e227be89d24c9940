package com.peltatro.anprservice.oem;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.peltatro.anprservice.oem";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_DEBUG = false;
  public static final String VERSION_NAME = "2.1.127";
}
