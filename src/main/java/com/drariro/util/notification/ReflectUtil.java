package com.drariro.util.notification;

import com.drariro.util.Log;

import java.lang.reflect.Field;

public class ReflectUtil {
    private static final String TAG = "ML::ReflectUtil";

    private ReflectUtil() {
    }

    /**
     * Value of a static field, hidden ones included; null when the class has no such field.
     */
    public static Object getStaticObjectField(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            Log.w(TAG, "getStaticObjectField " + fieldName + " failed: " + e);
            return null;
        }
    }
}
