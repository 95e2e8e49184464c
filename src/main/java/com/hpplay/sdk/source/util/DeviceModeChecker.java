/*
 * Every build and device flag returns false, and none reads state, a device property or the
 * network, so they may be asked at any time, from any thread, in any order. isAuthAllowed is the
 * one method with an input, and it reduces to that input here.
 */
package com.hpplay.sdk.source.util;

/**
 * The SDK's build flags: which kind of build it is and what that build skips or adds. This app
 * bundles the general build, so every flag is off.
 */
public class DeviceModeChecker {

    /**
     * Each flag is a constant, so changing one return value changes that answer for every caller
     * at once.
     */
    public static boolean isMirrorBuild() {
        return false;
    }

    public static boolean isVendorBuild() {
        return false;
    }

    public static boolean isManufacturerBuild() {
        return false;
    }

    public static boolean isCustomBuild() {
        return false;
    }

    public static boolean isDeviceIdEncryptBuild() {
        return false;
    }

    public static boolean isPartnerBuild() {
        return false;
    }

    public static boolean isEnterpriseBuild() {
        return false;
    }

    public static boolean isEmbeddedBuild() {
        return false;
    }

    public static boolean isLimitedBuild() {
        return false;
    }

    public static boolean isLelinkOnlyBuild() {
        return false;
    }

    public static boolean isLelinkOnlyChannel() {
        return false;
    }

    public static boolean isDeviceSyncDisabled() {
        return false;
    }

    /**
     * Builds that browse without the cloud's verification; off, so the check stays.
     */
    public static boolean isVerifyExempt() {
        return false;
    }

    /**
     * Pin codes are looked up only for a verified SDK, unless the build is exempt from the check.
     */
    public static boolean isAuthAllowed(boolean authSuccess) {
        // With isVerifyExempt false this returns authSuccess unchanged: true gives true, false
        // gives false.
        return authSuccess || isVerifyExempt();
    }

    public static boolean isPhoneStateCheckExempt() {
        return false;
    }

    public static boolean isPhoneStateCheckExemptDevice() {
        return false;
    }

    public static boolean needsProtocolServer() {
        // All four protocol-server flags are false, so no variant asks for one.
        return false;
    }

    public static boolean needsProtocolServerForVendor() {
        return false;
    }

    public static boolean needsProtocolServerForSystem() {
        return false;
    }

    public static boolean needsProtocolServerForDevice() {
        return false;
    }

    public static boolean skipsLegacyNotification() {
        return false;
    }

    // Mirror: device models that need their own handling; none in the general build.

    public static boolean useHighSampleRate() {
        // The device-model flags from here down are fixed like the build flags above, so no model
        // gets its own handling.
        return false;
    }

    public static boolean skipCapturePermissionCheck() {
        return false;
    }

    public static boolean isForegroundServiceUnsupported() {
        return false;
    }

    public static boolean isPrivateDisplayDevice() {
        return false;
    }

    public static boolean isSmallScreenDevice() {
        return false;
    }

    public static boolean isCompatDensityDevice() {
        return false;
    }

    public static boolean isPortraitFixDevice() {
        return false;
    }

    public static boolean isHighResDevice() {
        return false;
    }

    public static boolean isSpecialModel() {
        return false;
    }

    /**
     * Whether releasing a player sends the receiver a stop first.
     */
    public static boolean shouldStopOnRelease() {
        return false;
    }

    public static boolean isForceFullScreen() {
        return false;
    }

    public static boolean isReportDisabled() {
        return false;
    }

    /**
     * Whether a connected receiver goes without the alive check.
     */
    public static boolean isCheckDisabled() {
        return false;
    }
}
