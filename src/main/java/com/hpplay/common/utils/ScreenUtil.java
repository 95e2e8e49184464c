/*
 * Reports pixel sizes in two ways: the physical display, including system bars, through
 * WindowManager, and the area apps get through resource metrics.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The phone's screen size in pixels.
 */
public class ScreenUtil {

    /**
     * The whole display, bars included: {width, height}.
     */
    public static int[] getRelScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, which resource display metrics leave out.
        windowManager(context).getDefaultDisplay().getRealMetrics(metrics);
        // Width comes first, then height, both in the current rotation.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The width apps get, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        // The height apps get in the current orientation, which can be smaller than the real
        // height from getRelScreenSize.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
