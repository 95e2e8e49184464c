/*
 * Static values shared within the package: a handle, an app name and a service name, with
 * unsynchronized accessors.
 */
package com.drariro.airkan.protocol.open.miracast;

/**
 * Share app data
 *
 */
public class AppData {

    private static int sHandle;

    private static String sAppName;

    private static String sServiceName;

    /**
     * Clock-derived handle in 1..65536: 131072 ms gives 0 mod 65536, so the result is 1.
     */
    public static int generateHandle() {
        sHandle = (int) (System.currentTimeMillis() % 65536 % 65536) + 1;
        return sHandle;
    }

    public static String getAppName() {
        return sAppName;
    }

    public static void setAppName(String appName) {
        sAppName = appName;
    }

    public static int getHandle() {
        return sHandle;
    }

    public static String getServiceName() {
        return sServiceName;
    }

    public static void setServiceName(String serviceName) {
        sServiceName = serviceName;
    }
}
