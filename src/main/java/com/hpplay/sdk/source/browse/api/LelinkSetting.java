/*
 * Bundles four strings, app key, app secret, app version and user id, into an immutable value that
 * is set once in the constructor and read through getters.
 */
package com.hpplay.sdk.source.browse.api;

/**
 * What the app identifies itself with to the SDK.
 */
public class LelinkSetting {

    private final String mAppKey;
    private final String mAppSecret;
    private final String mAppVersion;
    private final String mUserId;

    /**
     * The argument order is key, secret, version, user id; all are Strings, so a swap still
     * compiles.
     */
    public LelinkSetting(String appKey, String appSecret, String appVersion, String userId) {
        mAppKey = appKey;
        mAppSecret = appSecret;
        mAppVersion = appVersion;
        mUserId = userId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getUserId() {
        return mUserId;
    }
}
