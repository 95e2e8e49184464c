// Stand-in for the usage statistics service client com.xiaomi.stat.MiStat: accepts every call and
// sends nothing.
package com.xiaomi.stat;

import android.content.Context;

public class MiStat {
    /**
     * All arguments are ignored here, whereas the real client configures its reporting with them.
     */
    public static void initialize(Context context, String appId, String appKey,
            boolean useSystemStatService, String channel) {
    }

    public static void setCustomPrivacyState(boolean agreed) {
    }

    public static void setDebugModeEnabled(boolean enabled) {
    }

    public static void setExceptionCatcherEnabled(boolean enabled) {
    }

    public static void setUseSystemUploadingService(boolean use) {
    }

    public static void setUploadInterval(int interval) {
    }

    public static void trackPageStart(String pageName) {
    }

    public static void trackPageEnd(String pageName) {
    }

    public static void trackEvent(String eventName) {
    }

    public static void trackEvent(String eventName, MiStatParams params) {
    }
}
