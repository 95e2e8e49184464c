/*
 * Manages the casting indicator in the MIUI status bar and the notification panel.
 * createDrariRoButton publishes a state under the key screening whose views, when tapped,
 * broadcast drariro_notification with extra status_bar_btn_click for ProjectionService to handle;
 * removeDrariRoButton clears that same key. collapseStatusBar closes the panel through reflection.
 */
package com.drariro.ui.service;

import android.app.MiuiStatusBarManager;
import android.app.MiuiStatusBarState;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.Log;

import java.lang.reflect.Method;

public class StatusBarUtil {
    private static final String TAG = "ML::StatusBarUtil";

    private static final String SERVICE_STATUS_BAR = "statusbar";

    /**
     * Key shared by applyState and clearState; both must use it for a remove to undo a create.
     */
    private static final String FLAG_SCREENING = "screening";

    /**
     * Only REQUEST_CODE + 1 is used, as the request code of the button's PendingIntent.
     */
    private static final int REQUEST_CODE = 10;


    /**
     * 创建屏幕投影的状态栏按钮
     * The state will be handled by {@link MiuiStatusBarManager}
     */
    public static void createDrariRoButton() {
        Log.i(TAG, "create status bar button");

        Context context = DrariRoApplication.getAppContext();

        Intent intentScreening = new Intent("drariro_notification");
        intentScreening.putExtra("extra", "status_bar_btn_click");
        // FLAG_ONE_SHOT makes the PendingIntent usable for a single send.
        PendingIntent pendingIntentScreening = PendingIntent.getBroadcast(context, REQUEST_CODE + 1,
                intentScreening, PendingIntent.FLAG_ONE_SHOT);

        // The extended and mini views share the same icon, colour and tap action; only the
        // extended one carries the title text.
        MiuiStatusBarState.StandardViewBuilder builder = new MiuiStatusBarState.StandardViewBuilder(context);
        builder.setPendingIntent(pendingIntentScreening);
        RemoteViews extendedView = builder.setAppIcon(R.drawable.ic_status_bar_screening)
                .setBackgroundColor(Color.parseColor("#FF0097FF"))
                .setTitle(context.getResources().getString(R.string.status_bar_in_casting_long)).build();

        MiuiStatusBarState.MiniStateViewBuilder miniStateViewBuilder = new MiuiStatusBarState.MiniStateViewBuilder(context);
        miniStateViewBuilder.setPendingIntent(pendingIntentScreening);
        RemoteViews miniStatusView = miniStateViewBuilder
                .setAppIcon(R.drawable.ic_status_bar_screening)
                .setBackgroundColor(Color.parseColor("#FF0097FF")).build();

        MiuiStatusBarState state = new MiuiStatusBarState(FLAG_SCREENING,
                extendedView, miniStatusView, MiuiStatusBarState.PRIORITY_DEFAULT);
        MiuiStatusBarManager.applyState(context, state);
    }

    /**
     * 收起状态栏
     *
     */
    public static void collapseStatusBar() {
        Log.i(TAG, "collapse status bar");
        try {
            // The statusbar service's collapsePanels method is not in the public SDK, so it is
            // looked up and invoked reflectively; any failure is only logged.
            Object service = DrariRoApplication.getAppContext().getSystemService(SERVICE_STATUS_BAR);
            Method method = service.getClass().getMethod("collapsePanels");
            method.invoke(service);
        } catch (Exception e) {
            Log.i(TAG, "catch collapseStatusBar error: " + e.getMessage());
        }
    }

    /**
     * 移除状态栏按钮
     *
     */
    public static void removeDrariRoButton() {
        Log.i(TAG, "remove status bar button");
        // Called on every path that ends the casting indicator: screen off, cast stop, service
        // destroy and an inactive tile.
        MiuiStatusBarManager.clearState(DrariRoApplication.getAppContext(), FLAG_SCREENING);
    }


}
