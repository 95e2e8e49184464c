/*
 * Holds the cloud addresses as static fields that other classes read at the moment they send, so
 * changing one redirects every later request. The two methods derive the values that depend on the
 * build or on the conference server.
 */
package com.hpplay.sdk.source.common.cloud;

import com.hpplay.sdk.source.browse.BrowseBuildInfo;

/**
 * The cloud's addresses. LelinkServiceManagerImpl loads them from the "all_urls" preference,
 * which the SDK service writes from its url resources; the im server and the TV status come with
 * a granted verification.
 */
public class CloudAPI {

    public static String AUTH_DEBUG;
    public static String AUTH_RELEASE;
    public static String AUTH_HUAWEI;
    public static String AUTH_XIAOMI;
    public static String AUTH_VO;
    public static String VERIFY_URL;
    public static String URL_TXT_INFO;
    public static String sReportRoot;
    public static String sADUrl;
    public static String sADEngineUrl;
    public static String sFetchCreative;
    public static String sShortLink;
    public static String sPinRoot;
    public static String sImDNSUrl;
    public static String sGLSBRoot;
    public static String sDeviceMgrUrl;
    public static String sConferenceRoot;
    public static String sImServer;
    public static String sGetTVListStatus;
    public static String sLogReportQueryUrl;
    /**
     * Where the SDK's logs are uploaded to; no url resource names a log server in this build.
     */
    public static String logReportUrl;

    /**
     * The general server; the vendor servers belong to vendor builds, which this is not.
     */
    public static String getAuthUrl() {
        // BrowseBuildInfo.DEBUG picks the debug server; otherwise the release one is used.
        return BrowseBuildInfo.DEBUG ? AUTH_DEBUG : AUTH_RELEASE;
    }

    /**
     * A conference server that the app names takes over the pin code lookup and the TV status.
     */
    public static void updateDynamicUrls() {
        // sConferenceRoot has to be set before this runs; each call overwrites both urls, turning
        // a root r into r/pincode and r/tvstatus.
        sPinRoot = sConferenceRoot + "/pincode";
        sGetTVListStatus = sConferenceRoot + "/tvstatus";
    }
}
