/*
 * Reads the app's own package info with its requested permissions and logs each permission whose
 * grant flag is not set. It changes nothing and returns nothing.
 */
package com.drariro.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.drariro.util.Log;

public class PermissionUtil {
    private static final String TAG = "ML::PermissionUtil";

    private PermissionUtil() {
    }

    /**
     * Looks for permissions from the manifest that are not granted before a content cast. A
     * service cannot ask the user, so the missing ones are only logged.
     */
    public static void checkPermissionIfNecessary(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // The two arrays are parallel, so flag i belongs to permission i. They are null when
            // the manifest requests no permissions.
            if (info.requestedPermissions == null || info.requestedPermissionsFlags == null) {
                return;
            }
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                    Log.w(TAG, "permission not granted: " + info.requestedPermissions[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup skips the whole check; nothing is thrown to the caller.
            Log.e(TAG, "checkPermissionIfNecessary error: ", e);
        }
    }
}
