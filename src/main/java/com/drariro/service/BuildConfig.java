package com.drariro.service;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drariro.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cn";
  public static final int VERSION_CODE = 12030104;
  public static final String VERSION_NAME = "12.3.1.4";

  public static final boolean SUPPORT_LELINK = true;
}
