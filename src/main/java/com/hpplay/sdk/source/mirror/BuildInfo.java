/*
 * Constant build metadata for the mirror package: release type, build number and version
 * code/name, with DEBUG off.
 */
package com.hpplay.sdk.source.mirror;

public final class BuildInfo {

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final String BUILD_NUMBER = "2677863";
    public static final int VERSION_CODE = 32831;
    public static final String VERSION_NAME = "3.28.31";
    public static final String PACKAGE_NAME = "com.hpplay.sdk.source.mirror";

}
