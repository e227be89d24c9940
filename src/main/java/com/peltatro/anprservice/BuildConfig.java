package com.peltatro.anprservice;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.peltatro.anprservice";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 201127;
  public static final String VERSION_NAME = "2.1.127";
}
