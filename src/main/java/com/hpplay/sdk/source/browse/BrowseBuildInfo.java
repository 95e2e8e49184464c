/*
 * Compile-time constants describing this browse module's build: its build identifiers, build type,
 * package name, version code and name, and a debug flag that is set to false.
 */
package com.hpplay.sdk.source.browse;

/**
 * Browse core build info
 */
public final class BrowseBuildInfo {
    public static final String BUILD_ID = "2677863";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final String PACKAGE_NAME = "com.hpplay.sdk.source.browse";
    public static final int VERSION_CODE = 32831;
    public static final String VERSION_NAME = "3.28.31";
    public static final boolean DEBUG = false;
}
