/*
 * Reads and writes secure boolean settings by reflecting on the system class named in
 * getMiuiSettingSystem, and writes strings through the platform Settings.Secure API. The reflected
 * class is looked up once and cached in sMiuiSettingSystem for later calls. Failures are logged,
 * never thrown.
 */
package com.drariro.util.notification;

import android.content.ContentResolver;
import android.provider.Settings;

import com.drariro.util.Log;

import java.lang.reflect.Method;

public class SettingUtil {

    public static final String TAG = "SettingUtil";

    /**
     * Caches the reflected class; it stays null until the first successful lookup, so a failed
     * lookup is retried on the next call.
     */
    public static Class sMiuiSettingSystem = null;

    private static Class getMiuiSettingSystem() throws ClassNotFoundException {
        if (null != sMiuiSettingSystem) {
            return sMiuiSettingSystem;
        }
        sMiuiSettingSystem = Class.forName("android.provider.MiuiSettings$Secure");
        return sMiuiSettingSystem;
    }

    public static boolean getBoolean(
            ContentResolver resolver, String key, boolean defaultValue) {
        try {
            Class clazz = getMiuiSettingSystem();

            Method method = clazz.getMethod("getBoolean",
                    new Class[]{ContentResolver.class, String.class, boolean.class});

            // The target is static, so Method.invoke ignores its first argument. The boolean
            // result is unboxed from the returned Object.
            boolean ret = (boolean) method.invoke(clazz, resolver, key, defaultValue);
            Log.i(TAG, "getBoolean value[" + key + "] = " + ret);
            return ret;
        } catch (Exception e) {
            Log.i(TAG, "Error: getBoolean value[" + key + "] : " + e);
            e.printStackTrace();
        }
        // Any failure returns defaultValue.
        return defaultValue;
    }

    public static void putBoolean(
            ContentResolver resolver, String key, boolean setVal) {
        Log.i(TAG, "putBoolean value[" + key + "] = " + setVal);
        try {
            Class clazz = getMiuiSettingSystem();
            Method method = clazz.getMethod("putBoolean",
                    new Class[]{ContentResolver.class, String.class, boolean.class});
            // Any failure is only logged, so the caller cannot tell whether the value was stored.
            method.invoke(clazz, resolver, key, setVal);
        } catch (Exception e) {
            Log.i(TAG, "Error: putBoolean value[" + key + "] : " + e);
            e.printStackTrace();
        }
    }

    public static void putString(ContentResolver resolver, String key, String value) {
        Log.d(TAG, "putString =" + "[" + key + "] = " + value);
        try {
            // Goes straight to Settings.Secure rather than through the reflected class.
            Settings.Secure.putString(resolver, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
