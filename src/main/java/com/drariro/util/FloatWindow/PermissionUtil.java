package com.drariro.util.FloatWindow;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {
    // From O on, TYPE_SYSTEM_ALERT is left to holders of this permission; other apps must use
    // TYPE_APPLICATION_OVERLAY.
    private static final String INTERNAL_SYSTEM_WINDOW = "android.permission.INTERNAL_SYSTEM_WINDOW";

    private PermissionUtil() {
    }

    public static boolean hasPermissionForOSystemAlert(Context context) {
        return context.checkSelfPermission(INTERNAL_SYSTEM_WINDOW) == PackageManager.PERMISSION_GRANTED;
    }
}
