/*
 * Reads boolean cloud-controlled flags from a platform settings class that it reaches by
 * reflection. If that class or method is absent, or the call fails, the caller's default value is
 * kept.
 */
package com.drariro.util;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.drariro.ui.DrariRoApplication;

import java.lang.reflect.Method;

public class CloudConfigUtil {

    public static final String KEY_FORBID_MIPLAY = "forbid_miplay";
    public static final String KEY_FORBID_MIPLAY_STAGING = "forbid_miplay_test";

    private static final String TAG = "ML::CloudConfigUtil";
    private static final String MODULE_NAME = "drariroFastcast";
    private static final String MODULE_NAME_STAGING = "drariro_test";

    /**
     * 获取布尔类型的云控配置
     * @param key
     * @param defaultValue
     * @return
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        Context context = DrariRoApplication.getAppContext();

        boolean value = defaultValue;
        String moduleName = MODULE_NAME;
        try {
            Class clazz = Class.forName("android.provider.MiuiSettings$SettingsCloudData");
            Method method = clazz.getDeclaredMethod("getCloudDataBoolean",
                    new Class[] {ContentResolver.class, String.class, String.class, boolean.class});
            // Because the method is static, the receiver passed to invoke is ignored; a null
            // result would fail to unbox, and the catch would then leave the default in place.
            value = (Boolean) method.invoke(clazz,
                    new Object[] {context.getContentResolver(), moduleName, key, defaultValue});
        } catch (Exception e) {
            Log.e(TAG, "getBoolean error: " + e.getMessage());
        }

        // Logs the final value, whether it came from cloud data or from the default.
        Log.i(TAG, "Cloud getBoolean: " + key + "=" + value);
        return value;
    }
}
