package com.hpplay.sdk.source.devicemgr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hpplay.sdk.source.devicemgr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 32831;
  public static final String VERSION_NAME = "3.28.31";
}
