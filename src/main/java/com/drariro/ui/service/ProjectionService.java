/*
 * Keeps casting alive as a foreground service. start() packs a title and a type into the intent;
 * onStartCommand reads them, posts a connecting or casting notification and, for a cast on devices
 * with the MIUI cast feature, also adds the status bar button and may show a one-time guide. Two
 * receivers of one class route notification clicks, status bar clicks and system events to
 * ProjectionController, the status bar and the console window. The service stops itself when
 * DrariRoCastManager reports a stopped cast, and onDestroy releases what onCreate registered.
 */
package com.drariro.ui.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.statistic.StatHelper;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.data.PrefWrapper;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.activity.ScreeningConsoleWindow;
import com.drariro.util.CommonUtil;
import com.drariro.util.FloatWindow.FloatManager;
import com.drariro.util.Log;
import com.drariro.util.MiuiSdk;
import com.drariro.util.notification.NotificationUtil;
import com.drariro.util.notification.ProjectionController;

public class ProjectionService extends Service {
    private static final String TAG = "ML::ProjectionService";
    /**
     * Set to the casting_tips string in onCreate, then replaced by each start intent's title
     * extra, which is null when that extra is missing.
     */
    private String mTitle = null;
    /**
     * Chooses which notification notifyNotification builds; TYPE_CONNECT until a start intent says
     * otherwise.
     */
    private int mType = TYPE_CONNECT;

    /**
     * Read once in onCreate from MiuiSdk.supportMiuiCast(); gates the status bar button, the
     * console window and the system actions the main receiver listens for.
     */
    private boolean mSupportMiuiFeature = false;
    private ScreenProjectionReceiver mReceiver;
    private ScreenProjectionReceiver mNotificationReceiver;
    private ScreeningConsoleWindow mConsoleWindow;

    public static final String PARAM_TYPE = "type";

    // 状态类型
    public static final int TYPE_CONNECT = 0;
    public static final int TYPE_CAST = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        mTitle = getResources().getString(R.string.casting_tips);
        DrariRoCastManager.getInstance().addListener(mCastListener);
        mSupportMiuiFeature = MiuiSdk.supportMiuiCast();

        mNotificationReceiver = new ScreenProjectionReceiver();
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("drariro_notification");
        // On API 33 and up this receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mNotificationReceiver, notificationFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationReceiver, notificationFilter);
        }

        mReceiver = new ScreenProjectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Without the MIUI feature the filter stays empty, so this receiver is registered but
        // matches no broadcast.
        if (mSupportMiuiFeature) {
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction("screen_project_hang_up_on");
            intentFilter.addAction("screen_project_private_on");
            intentFilter.addAction("screen_project_small_window_on");
            intentFilter.addAction("drariro_action_on_lang_changed");
        }
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Removes the foreground notification; the cast listener and both receivers are then
        // released so none of them outlives the service.
        stopForeground(true);
        DrariRoCastManager.getInstance().removeListener(mCastListener);
        unregisterReceiver(mReceiver);
        unregisterReceiver(mNotificationReceiver);
        StatusBarUtil.removeDrariRoButton();
        FloatManager.getInstance().cleanUp();
    }

    private DrariRoCastManager.ICastListener mCastListener = new DrariRoCastManager.ICastListener() {
        @Override
        public void onStart(DrariRoDevice device) {

        }

        @Override
        public void onStop(DrariRoDevice device, int reason) {
            Log.i(TAG, "ProjectionService stop cast triggered");
            StatusBarUtil.removeDrariRoButton();
            stopForeground(true);
            if (mConsoleWindow != null) {
                mConsoleWindow.hideConsoleDialog();
                mConsoleWindow = null;
            }
            stopSelf();
        }
    };

    /**
     * On API 26 and up the service is started as a foreground service, which obliges it to call
     * startForeground soon; notifyNotification does that on both the normal and the null-intent
     * path.
     */
    public static void start(Context context, String data, int type) {
        Intent intent = new Intent(context, ProjectionService.class);
        // These keys must match the ones onStartCommand reads; the second equals PARAM_TYPE.
        intent.putExtra("title", data);
        intent.putExtra("type", type);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "ProjectionService onStartCommand triggered");

        // A null intent carries no title or type; handleInvalidData still posts a notification and
        // then stops the service.
        if (intent == null) {
            handleInvalidData();
            return START_NOT_STICKY;
        }

        mTitle = intent.getExtras().getString("title");
        mType = intent.getExtras().getInt("type", TYPE_CONNECT);
        notifyNotification();

        // Only a TYPE_CAST start on a supporting device gets updatePrivateOnInSetting, the status
        // bar button and the guide check; a TYPE_CONNECT start only updates the notification.
        if (mSupportMiuiFeature && mType == TYPE_CAST) {
            ProjectionController.getInstance(this).updatePrivateOnInSetting(this);
            StatusBarUtil.createDrariRoButton();
            checkStatusBarGuide();
        } else {
            Log.e(TAG, "not support miui cast feature");
        }
        return START_NOT_STICKY;
    }

    private void handleInvalidData() {
        Log.e(TAG, "handle with null intent");
        notifyNotification();
        // If mirroring has already ended, the stored screening state is reset to false and the
        // button removed; the service stops either way.
        if (!CommonUtil.isMirrorDisplaying()) {
            Log.i(TAG, "ProjectionService exit, set screen_project_in_screening false");
            CommonUtil.setMirrorScreeningState(false, getApplicationContext());
            StatusBarUtil.removeDrariRoButton();
        }
        stopSelf();
    }

    private void notifyNotification() {
        Notification notification;
        if (mType == TYPE_CAST) {
            notification = NotificationUtil.buildCastingNotification(getApplicationContext(), mTitle,
                    mSupportMiuiFeature);
        } else {
            notification = NotificationUtil.buildConnectingNotification(getApplicationContext(), mTitle);
        }
        // The same notification ID is used on every call, so each call replaces the previous
        // notification instead of adding one.
        startForeground(20044, notification);
    }

    private class ScreenProjectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.f(TAG, "projection receive action: " + action);
            // drariro_notification broadcasts carry an extra naming the clicked control;
            // status_bar_btn_click comes from the button that StatusBarUtil.createDrariRoButton
            // builds. An empty extra is ignored.
            if ("drariro_notification".equals(action)) {
                String extra = intent.getStringExtra("extra");
                if (TextUtils.isEmpty(extra)) {
                    return;
                }
                if (extra.equals("dis_connect_click")) {
                    Log.d(TAG, "click disconnect");
                    ProjectionController.getInstance(context).disConnectScreening();
                    StatusBarUtil.collapseStatusBar();
                    StatHelper.trackEvent("cast_stop_way", "notification");
                } else if (extra.equals("show_more_click")) {
                    Log.d(TAG, "click notification show more");
                    if (mSupportMiuiFeature) {
                        showConsoleDialog("notification_show_more");
                    } else {
                        Log.d(TAG, "not support");
                    }
                } else if (extra.equals("status_bar_btn_click")) {
                    Log.d(TAG, "click status bar");
                    if (mSupportMiuiFeature) {
                        showConsoleDialog("status_bar");
                    } else {
                        Log.d(TAG, "not support");
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                StatusBarUtil.removeDrariRoButton();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                StatusBarUtil.createDrariRoButton();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                // Hides the console window but keeps the instance for reuse.
                hideConsoleDialog();
            } else if ("screen_project_small_window_on".equals(action)) {
                // The boolean extra defaults to true when absent, here and for the private-protect
                // action.
                ProjectionController.getInstance(context).startSmallWindow(context, intent.
                        getBooleanExtra("extra", true));
            } else if ("screen_project_hang_up_on".equals(action)) {
                ProjectionController.getInstance(context).startHangUp(context);
            } else if ("screen_project_private_on".equals(action)) {
                ProjectionController.getInstance(context).startPrivateProtect(context, intent.
                        getBooleanExtra("extra", true));
            } else if ("drariro_action_on_lang_changed".equals(action)) {
                StatusBarUtil.createDrariRoButton();
            }
        }
    }

    private void showConsoleDialog(String source) {
        // Created lazily and then reused; each show passes the current mTitle and the source tag.
        if (mConsoleWindow == null) {
            mConsoleWindow = new ScreeningConsoleWindow(this);
        }
        mConsoleWindow.showConsoleDialog(mTitle, source);
    }

    private void hideConsoleDialog() {
        if (mConsoleWindow != null) {
            mConsoleWindow.hideConsoleDialog();
        }
    }

    private void checkStatusBarGuide() {
        // The preference is set before the guide is shown, so the guide appears at most once even
        // if showing it fails.
        if (!PrefWrapper.isStatusBarGuideShown(DrariRoApplication.getAppContext())) {
            PrefWrapper.setStatusBarGuideShown(DrariRoApplication.getAppContext(), true);
            if (mConsoleWindow == null) {
                mConsoleWindow = new ScreeningConsoleWindow(this);
            }
            mConsoleWindow.showToastDialog();
        }
    }
}
