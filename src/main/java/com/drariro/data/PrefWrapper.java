/*
 * Static accessors for app settings kept in the default SharedPreferences of the given Context,
 * all routed through one anonymous PrefImpl. Each getX and setX pair shares a key constant. The
 * public keys also let callers reach the same values through isChecked, setChecked, getBooleanPref
 * and getStringPref.
 */
package com.drariro.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefWrapper {
    /**
     * Resolves the default preferences on every call, so any Context of the app reads and writes
     * the same file.
     */
    private static final PrefImpl sPref = new PrefImpl() {
        @Override
        protected SharedPreferences getPreferences(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    };

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PERMISSION_CTA = "permission_cta";

    public static final String KEY_SMALL_WINDOW = "screen_project_small_window_on";
    public static final String KEY_PRIVACY_ON = "screen_project_private_on";
    public static final String KEY_HANG_UP = "screen_project_hang_up_on";
    public static final String KEY_STATUS_BAR_GUIDE_SHOWN = "toast_shown";
    public static final String KEY_CONSOLE_GUIDE_SHOWN = "console_guide_shown";
    public static final String KEY_HANG_UP_GUIDE_SHOWN = "console_hang_up_dialog_shown";

    /**
     * Stored under permission_cta. IDLE is returned when nothing was saved. setPermissionCTA
     * writes only AGREE_ALL or REJECT, so this class never stores AGREE_NECESSARY.
     */
    public static final int VALUE_PERMISSION_CTA_IDLE = 0;
    public static final int VALUE_PERMISSION_CTA_REJECT = -1;
    public static final int VALUE_PERMISSION_CTA_AGREE_NECESSARY = 2;
    public static final int VALUE_PERMISSION_CTA_AGREE_ALL = 1;

    public static String getDeviceId(Context context) {
        return sPref.getString(context, KEY_DEVICE_ID, "");
    }

    public static void setDeviceId(Context context, String deviceId) {
        sPref.putString(context, KEY_DEVICE_ID, deviceId);
    }

    public static int getPermissionCTA(Context context) {
        return sPref.getInt(context, KEY_PERMISSION_CTA, VALUE_PERMISSION_CTA_IDLE);
    }

    /**
     * Only AGREE_ALL counts as agreed, and IDLE, REJECT and AGREE_NECESSARY all give false.
     * Example: after setPermissionCTA(ctx, false) the stored -1 makes this false.
     */
    public static boolean isCTAAgreed(Context context) {
        return getPermissionCTA(context) == VALUE_PERMISSION_CTA_AGREE_ALL;
    }

    public static void setPermissionCTA(Context context, boolean agree) {
        final int value = agree ? VALUE_PERMISSION_CTA_AGREE_ALL : VALUE_PERMISSION_CTA_REJECT;
        sPref.putInt(context, KEY_PERMISSION_CTA, value);
    }
    public static boolean isSmallWindow(Context context) {
        return sPref.getBoolean(context, KEY_SMALL_WINDOW, false);
    }

    public static boolean isPrivacyOn(Context context) {
        // Unlike the other flags, privacy defaults to true, so it reads as on until something
        // stores false.
        return sPref.getBoolean(context, KEY_PRIVACY_ON, true);
    }

    public static boolean isHangUp(Context context) {
        return sPref.getBoolean(context, KEY_HANG_UP, false);
    }

    public static boolean isStatusBarGuideShown(Context context) {
        return sPref.getBoolean(context, KEY_STATUS_BAR_GUIDE_SHOWN, false);
    }

    public static boolean isConsoleGuideShown(Context context) {
        return sPref.getBoolean(context, KEY_CONSOLE_GUIDE_SHOWN, false);
    }

    public static void setSmallWindow(Context context, boolean isSmallWindow) {
        sPref.putBoolean(context, KEY_SMALL_WINDOW, isSmallWindow);
    }

    public static void setPrivacyOn(Context context, boolean isPrivacy) {
        sPref.putBoolean(context, KEY_PRIVACY_ON, isPrivacy);
    }

    public static void setHangUp(Context context, boolean isHangUp) {
        sPref.putBoolean(context, KEY_HANG_UP, isHangUp);
    }

    public static void setStatusBarGuideShown(Context context, boolean show) {
        sPref.putBoolean(context, KEY_STATUS_BAR_GUIDE_SHOWN, show);
    }

    public static void setConsoleGuideShown(Context context, boolean show) {
        sPref.putBoolean(context, KEY_CONSOLE_GUIDE_SHOWN, show);
    }

    /**
     * Generic access by key. Passing KEY_SMALL_WINDOW reads the same value as isSmallWindow, but
     * with the caller's own default.
     */
    public static boolean isChecked(Context context, String key, boolean defaultValue) {
        return sPref.getBoolean(context, key, defaultValue);
    }

    public static void setChecked(Context context, String key, boolean value) {
        sPref.putBoolean(context, key, value);
    }
    public static void setHangUpGuideShown(Context context, boolean show) {
        sPref.putBoolean(context, KEY_HANG_UP_GUIDE_SHOWN, show);
    }

    public static boolean isHangUpGuideShown(Context context) {
        return sPref.getBoolean(context, KEY_HANG_UP_GUIDE_SHOWN, false);

    }

    public static boolean getBooleanPref(Context context, String key) {
        // Falls back to false when the key is absent.
        return sPref.getBoolean(context, key);
    }

    public static String getStringPref(Context context, String key) {
        // Falls back to the empty string, not null, when the key is absent.
        return sPref.getString(context, key);
    }
}
