package com.valsara;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valsara";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12325;
  public static final String VERSION_NAME = "1.2.325";
  public static final String UTSVersion = "37383930343645";
  public static final String OAK = "YOUR_OAK";
}
