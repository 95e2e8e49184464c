/*
 * Answers device-capability questions for the casting features: vendor, system SDK level, build
 * flags, NFC, a cast flag on SurfaceControl and a flag inside the system Settings app. Most probes
 * run once and keep their result in static fields, either as a three-state int (IDLE, then SUPPORT
 * or NOT_SUPPORT) or as a sentinel value for the vendor and version. supportMiPlay combines
 * several probes with a debug override and a remote config switch.
 */
package com.drariro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build.VERSION;

import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.setting.DebugModeFragment;
import com.drariro.util.FloatWindow.Util;
import com.drariro.util.notification.ReflectUtil;

import miui.os.Build;
import miui.util.AppConstants;
import miui.util.FeatureParser;

public class MiuiSdk {
    private static final String MIUI_SDK_PACKAGE = "com.miui.core";
    private static final String TAG = "ML::MiuiSdk";
    /**
     * Only a true value sticks: while this is false, getMiPlayPrivacySupport reads the feature
     * flag again on every call.
     */
    private static boolean sMiPlayPrivacySupport = false;
    private static String sVendor = "";
    /**
     * -1 means not read yet or failed, so a failed read is retried on the next getVersion call.
     */
    private static int sVersionCode = -1;
    private static int sMiuiCastSupport = 0;
    private static int sNFCSupport = 0;

    private static final int NOT_SUPPORT = -1;
    private static final int IDLE = 0;
    private static final int SUPPORT = 1;
    private static final int MIUI11 = 18;
    private static final int MIUI12 = 20;
    /**
     * Stays IDLE until the first probe, then holds SUPPORT or NOT_SUPPORT from then on, even when
     * the probe threw.
     */
    private static int sEntranceCompat = IDLE;

    private static final String FLAG_SETTING_ENTRANCE_COMPAT = "DRARIRO_SETTING_ENTRANCE_COMPAT";

    private static String VENDOR_MTK = "mediatek";
    private static final String VENDOR_QCOM = "qcom";

    private static final String PACKAGE_SETTINGS = "com.android.settings";
    private static final String SETTINGS_CAST_CONTROL = "com.android.settings.connection.ScreenProjectionController";


    /**
     * Loads the Settings app's cast controller class through that package's context and counts a
     * non-null static flag field as support. Any exception, such as a missing class, caches
     * NOT_SUPPORT.
     */
    @SuppressLint("PrivateApi")
    private static int getEntranceCompat(Context context) {
        if (sEntranceCompat == IDLE) {
            try {
                // CONTEXT_INCLUDE_CODE is what makes the returned class loader able to load the
                // other package's classes.
                Context settingsPackageContext = context.createPackageContext(PACKAGE_SETTINGS,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                Class<?> projectionClz = settingsPackageContext.getClassLoader().loadClass(SETTINGS_CAST_CONTROL);
                sEntranceCompat = ReflectUtil.getStaticObjectField(projectionClz, FLAG_SETTING_ENTRANCE_COMPAT) != null ? SUPPORT : NOT_SUPPORT;
            } catch (Exception e) {
                Log.e(TAG, "catch isDrariRoSettingEntranceCompat error: " + e.getMessage());
                sEntranceCompat = NOT_SUPPORT;
            }
        }
        Log.i(TAG, "isDrariRoSettingEntranceCompat?" + (sEntranceCompat == SUPPORT));
        return sEntranceCompat;
    }


    /**
     * check whether support MiPlay cast
     */
    public static boolean supportMiPlay() {

        // The debug switch bypasses every other check, including the remote forbid flag.
        if (DebugModeFragment.isLiftMiPlayLimit()) {
            Log.i(TAG, "enter MiPlay debug mode");
            return true;
        }
        // Each flag folds in the one before it, so later probes run only when earlier ones pass;
        // on SDK 27, getVendor is never called.
        boolean supportVersion = VERSION.SDK_INT >= 28;
        boolean supportVendor = supportVersion && isQcom();
        boolean notInternational = supportVendor && !isInternational();
        // Example: a qcom, non-international device on SDK 29 with SDK level 18 is below MIUI12
        // (20), so it passes only if the privacy feature flag is true.
        boolean supportMiuiVersion = notInternational && (isMiui12() || getMiPlayPrivacySupport());

        final boolean supportSurf = supportVersion && supportVendor && notInternational && supportMiuiVersion;
        if (supportSurf) {
            //云控开关：“forbid_miplay”=“true”表示不支持投屏，不打开则一直支持
            final boolean forbid = CloudConfigUtil.getBoolean("forbid_miplay", false);
            Log.i(TAG, "cloud config forbid_miplay: " + forbid);
            // When the remote key is absent, the default false keeps the feature enabled.
            return forbid ? false : true;
        }
        return false;
    }


    private static boolean getMiPlayPrivacySupport() {
        if (!sMiPlayPrivacySupport) {
            try {
                sMiPlayPrivacySupport = FeatureParser.getBoolean("support_miplay_cast_privacy", false);
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "catch FeatureParser#getBoolean error: " + e.getMessage());
                sMiPlayPrivacySupport = false;
            }
        }
        Log.i(TAG, "get getMiPlayPrivacySupport: " + sMiPlayPrivacySupport);
        return sMiPlayPrivacySupport;
    }

    private static int getMiuiCastSupport() {
        if (sMiuiCastSupport == IDLE) {
            try {
                Class<?> surfaceCtrlCls = Class.forName("android.view.SurfaceControl");
                sMiuiCastSupport = ReflectUtil.getStaticObjectField(surfaceCtrlCls, "FLAG_CAST") != null ? SUPPORT : NOT_SUPPORT;
            } catch (Exception e) {
                Log.e(TAG, "catch getMiuiCastFlag error: " + e.getMessage());
                sMiuiCastSupport = NOT_SUPPORT;
            }
        }
        Log.i(TAG, "isMiuiCastSupport?" + sMiuiCastSupport);
        return sMiuiCastSupport;
    }

    private static int getNFCSupport() {
        if (sNFCSupport == IDLE) {
            // There is no catch here, so an exception reaches the caller and leaves the cache
            // IDLE.
            sNFCSupport = DrariRoApplication.getAppContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_NFC)
                    ? SUPPORT : NOT_SUPPORT;
        }
        Log.i(TAG, "getNFCSupport?" + sNFCSupport);
        return sNFCSupport;
    }

    public static String getVendor() {
        if ("".equals(sVendor)) {
            try {
                sVendor = FeatureParser.getString("vendor");
                // A null vendor is stored as empty, so callers never get null, and isMtk and
                // isQcom return false.
                sVendor = sVendor == null ? "" : sVendor;
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "catch FeatureParser#getString error: " + e.getMessage());
                sVendor = "";
            }
        }
        Log.i(TAG, "get vendor: " + sVendor);
        return sVendor;
    }

    public static boolean isMtk() {
        return VENDOR_MTK.equals(getVendor());
    }

    public static boolean isQcom() {
        return VENDOR_QCOM.equals(getVendor());
    }

    private static int getVersion() {
        if (sVersionCode == -1) {
            try {
                sVersionCode = AppConstants.getSdkLevel(DrariRoApplication.getAppContext(), MIUI_SDK_PACKAGE);
            } catch (Exception e) {
                Log.e(TAG, "get miui sdk version error: " + e.getMessage());
                sVersionCode = -1;
            }
        }
        Log.i(TAG, "get sdk level: " + sVersionCode);
        return sVersionCode;
    }

    public static boolean isMiui12() {
        return getVersion() >= MIUI12;
    }


    public static boolean isDevelopment() {
        return Build.IS_DEVELOPMENT_VERSION;
    }


    public static boolean isInternational() {
        return Build.IS_INTERNATIONAL_BUILD;
    }

    public static boolean supportMiuiCast() {
        // The cast-flag probe is cached, but Util.isApplicationInMainSpace() runs on every call.
        return getMiuiCastSupport() == SUPPORT && Util.isApplicationInMainSpace();
    }

    public static boolean supportNFC() {
        return getNFCSupport() == SUPPORT;
    }

    public static boolean hasEntranceCompat(Context ctx) {
        // Only the first call uses ctx; after that the cached result is returned.
        return getEntranceCompat(ctx) == SUPPORT;
    }
}
