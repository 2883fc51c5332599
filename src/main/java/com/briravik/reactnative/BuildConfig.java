package com.briravik.reactnative;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.briravik.reactnative";
  public static final String BUILD_TYPE = "release";
  public static final String HEAP_APP_ID_DEV = "YOUR_HEAP_APP_ID_DEV";
  public static final String HEAP_APP_ID_PROD = "YOUR_HEAP_APP_ID_PROD";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
