package com.pelnedor.android.aeriapoker;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnedor.android.aeriapoker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "upload";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.71";
}
