/*
 * Drives a floating small-window overlay and its show and hide animations. The public show, hide
 * and cleanUp calls only post messages to a handler on the main looper, which then runs the
 * private do-methods on the main thread. Showing rebuilds the screen parameters and, the first
 * time, builds the layout parameters, the two views, a broadcast receiver and a settings observer.
 * About 250 ms later it checks the top app, and then either asks for overlay permission or takes a
 * screenshot and adds the windows. The visibility of both windows is set only through
 * MSG_REFRESH_UI, and each show-state change is pushed out through setSharference. The state
 * shared between these steps is the lazily built singleton, isShow and the static FIRST_SHOW flag.
 */
package com.drariro.util.FloatWindow;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings.Secure;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.CommonUtil;
import com.drariro.util.ScreenshotUtil;
import com.drariro.util.notification.FeatureCastConstant;
import com.drariro.util.notification.ProjectionController;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class FloatManager {

    private static final String TAG = "FloatWindow";

    public static final int CAST_ENTER = 1;

    public static final int CAST_EXIT = 0;

    /**
     * 记录具体的投屏类型
     */
    public static final String CAST_MODE = "cast_mode";

    public static final String EXIT_TYPE = "small_window_cast";

    /**
     * 记录当前投屏的来源应用包名
     */
    public static final String CAST_MODE_PACKAGE = "cast_mode_package";

    /**
     * 关闭挂件应用接收的广播
     */
    private static final String ACTION_EXIT_CAST_MODE = "android.intent.action.EXIT_CAST_MODE";

    /**
     * 延迟显示小窗的时间（毫秒）
     */
    private static final int DELAY_TIME = 250;

    /**
     * 小窗窗口的标题
     */
    public static final String PRIVATE_WINDOW = "com.drariro.service.ui.PrivateWindow";

    /**
     * Handler message codes. Each one is dispatched in FloatManagerHandler to exactly one private
     * method of this class.
     */
    private static final int MSG_SHOW_SMALL_WINDOW = 11;
    private static final int MSG_SHOW_SMALL_WINDOW_DELAY = 12;
    private static final int MSG_HIDE_SMALL_WINDOW = 13;

    /**
     * For this message, arg1 sets floatPhone and arg2 sets the animator container: 1 means VISIBLE
     * and any other value means INVISIBLE.
     */
    private static final int MSG_REFRESH_UI = 14;
    private static final int MSG_STOP_ANIMATION = 15;
    private static final int MSG_START_ANIMATION = 16;
    private static final int MSG_CLEANUP = 17;

    private static final int TYPE_APPLICATION_OVERLAY = 2038; // TYPE_APPLICATION_OVERLAY

    private static final String HOME_PACKAGE = "com.miui.home";
    private static final String GLOBAL_LAUNCHER_PACKAGE = "com.mi.android.globallauncher";
    private static final String[] SMALL_WINDOW_UNSUPPORTED_APPS = new String[]{"com.android.chrome"};

    /**
     * Set true by the constructor and false by doCleanUp. show_start reads it to choose between
     * the ToastActivity and a plain toast when the top app is the launcher.
     */
    public static boolean FIRST_SHOW = false;

    // 小窗挂件
    public FloatPhone floatPhone;

    // 接收关闭挂件的广播
    private MyReceiver receiver;

    private WindowManager mWindowManager;

    private LayoutParams mLayoutParams;

    /**
     * A full-screen copy of mLayoutParams used for the animator container window.
     */
    private LayoutParams mScreenshotLayoutParams;

    private final Context mContext;

    //traget挂件动画
    private FloatPhoneAnimator floatPhoneAnimator;
    //挂件动画容器
    private View floatPhoneAnimatorView;

    /**
     * Set true by showView and cleared by doHide and removeView. It stops show_start from
     * re-showing a visible window and stops doHide from hiding one already hidden.
     */
    private boolean isShow = false;

    //屏幕参数
    private FloatPhoneParams floatPhoneParams;

    private ContentResolver resolver;

    private MySettingsObserver observer;

    /**
     * Created lazily and reset to null by doCleanUp, so the next getInstance builds a fresh
     * manager with FIRST_SHOW true again.
     */
    private static FloatManager mInstance;

    FloatManagerHandler handler;

    private FloatManager() {
        this.mContext = DrariRoApplication.getAppContext();
        FIRST_SHOW = true;
        handler = new FloatManagerHandler(this);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * With anim, REFRESH_UI(1,1) keeps both windows visible while the screen metrics are
     * refreshed, MSG_STOP_ANIMATION is queued after 1 ms and translateAnimator runs. Persisting
     * the hidden state is then left to onStopSmallWindowAnimationFinished. Without anim,
     * REFRESH_UI(0,0) hides both windows at once and the state is persisted right here. In both
     * cases the windows stay attached.
     */
    private void doHide(boolean anim) {
        Log.d(TAG, "hide");
        if (floatPhone == null) {
            return;
        }

        // A window that was never shown, or was already hidden, skips this block, so repeated hide
        // calls do nothing more than the removeDelayMsg below.
        if (isShow && floatPhone.getParent() != null) {
            LogUtil.d("hide()");
            handler.removeMessages(MSG_REFRESH_UI);
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_UI;
            msg.arg1 = anim ? 1 : 0;
            msg.arg2 = anim ? 1 : 0;
            handler.sendMessage(msg);
            isShow = false;
            if (anim) {
                floatPhoneParams.updateOrientation(mContext);
                floatPhoneParams.updateScreenSize(mContext);
                handler.sendEmptyMessageDelayed(MSG_STOP_ANIMATION, 1);
                floatPhoneAnimator.translateAnimator();
            } else {
                setSharference(false);
            }
        }
        floatPhone.removeDelayMsg();
    }

    /**
     * floatPhone being null marks the first run. The parameters are updated before initView
     * because FloatPhone and FloatPhoneAnimator receive the same floatPhoneParams object.
     */
    private void doShowSmallWindow() {
        updateFloatPhoneParams();// update configure.
        if (floatPhone == null) {
            initParams();// init params
            initView();// init view
            initBroadcast();// init broadcast
            initObserver();// init device settings observer
        }
        LogUtil.d("show()");
        // show_start runs later through MSG_SHOW_SMALL_WINDOW_DELAY. Any show or hide called
        // before then clears this pending message.
        sendDelayMsg();
    }

    /**
     * A null or unknown package matches no entry in the list, so it counts as supported.
     */
    private boolean doesCurrentAppSupportSmallWindow(String packageName) {
        for (String unsupportedApp : SMALL_WINDOW_UNSUPPORTED_APPS) {
            if (TextUtils.equals(unsupportedApp, packageName)) {
                return false;
            }
        }
        return true;
    }

    public static FloatManager getInstance() {
        if (null == mInstance) {
            mInstance = new FloatManager();
        }

        return mInstance;
    }

    /**
     * Reads the top package by reflection, by SDK level. On Q and above it asks the
     * ActivityTaskManager service for the top visible activity. On P it calls the same method on
     * the service taken from ActivityManager. Below P it takes the first task of getTasks. Any of
     * the caught reflection errors, or a missing component, leaves the result null.
     */
    private String getTopApp() {

        String packageName = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LogUtil.d("Q_VERSION");
                Class amnClass = Class.forName("android.app.ActivityTaskManager");
                Object amn = amnClass.getMethod("getService").invoke(null);
                Method getTopActivity = amn.getClass().getMethod("getTopVisibleActivity");
                Intent intent = (Intent) getTopActivity.invoke(amn);
                if (intent != null && intent.getComponent() != null) {
                    packageName = intent.getComponent().getPackageName();
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                LogUtil.d("P_VERSION");
                Class amnClass = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getClass();
                Object amn = amnClass.getMethod("getService").invoke(null);
                Method getTopActivity = amn.getClass().getMethod("getTopVisibleActivity");
                Intent intent = (Intent) getTopActivity.invoke(amn);
                if (intent != null && intent.getComponent() != null) {
                    packageName = intent.getComponent().getPackageName();
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Class clazz = Class.forName("android.app.ActivityManagerNative");
                Object amn = clazz.getMethod("getDefault").invoke(null);
                Method getTasks = amn.getClass().getMethod("getTasks", int.class, int.class);
                // The first entry of the returned task list is treated as the top task.
                List tasks = (List) getTasks.invoke(amn, 15, 0);
                if (tasks != null && !tasks.isEmpty()) {
                    packageName = ((ActivityManager.RunningTaskInfo) tasks.get(0)).topActivity.getPackageName();
                }
            }
            LogUtil.d("top running app: " + packageName);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Unregistered in doCleanUp. Both actions are handled in MyReceiver.
     */
    private void initBroadcast() {
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter(ACTION_EXIT_CAST_MODE);
        filter.addAction("drariro_action_on_lang_changed");
        mContext.registerReceiver(receiver, filter);
    }

    /**
     * Change callbacks for either secure setting reach MySettingsObserver.onChange, which reads
     * both values again.
     */
    private void initObserver() {
        observer = new MySettingsObserver();
        resolver = mContext.getContentResolver();
        resolver.registerContentObserver(Secure.getUriFor(CAST_MODE_PACKAGE), false, observer);
        resolver.registerContentObserver(Secure.getUriFor(CAST_MODE), false, observer);
    }

    /**
     * 初始化windowMaganer布局参数。
     */
    private void initParams() {
        // The window takes no focus, lets touches outside it pass through to the app below and may
        // extend past the screen. With TOP|RIGHT gravity, x counts in from the right edge and y
        // down from the top.
        mLayoutParams = new LayoutParams();
        mLayoutParams.format = 1;
        mLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mLayoutParams.setTitle(PRIVATE_WINDOW);
        mLayoutParams.type = TYPE_APPLICATION_OVERLAY;
        mLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        mLayoutParams.width = LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = LayoutParams.WRAP_CONTENT;

        // copyFrom carries over the flags, type, title and gravity, so only the size differs and
        // the container covers the whole screen.
        mScreenshotLayoutParams = new LayoutParams();
        mScreenshotLayoutParams.copyFrom(mLayoutParams);
        mScreenshotLayoutParams.width = LayoutParams.MATCH_PARENT;
        mScreenshotLayoutParams.height = LayoutParams.MATCH_PARENT;
    }

    /**
     * 初始化动画view
     */
    private void initView() {
        // target挂件
        floatPhone = new FloatPhone(mContext, this, floatPhoneParams);
        floatPhone.setLayoutParams(mLayoutParams);
        // Starts invisible. It is revealed only through MSG_REFRESH_UI once the start animation
        // has finished.
        floatPhone.setVisibility(View.INVISIBLE);

        // 动画容器
        LayoutInflater inflater = LayoutInflater.from(mContext);
        floatPhoneAnimatorView = inflater.inflate(
                R.layout.float_anim_view, null);
        floatPhoneAnimator = new FloatPhoneAnimator(mContext, floatPhoneAnimatorView, floatPhone, floatPhoneParams);
    }

    /**
     * Returns true only when topApp equals one of the two home package constants. Null or empty
     * returns false.
     */
    private boolean isFromLauncher(String topApp) {

        if (TextUtils.isEmpty(topApp)) {
            return false;
        }
        if (HOME_PACKAGE.equals(topApp) || GLOBAL_LAUNCHER_PACKAGE.equals(topApp)) {
            return true;
        }
        return false;
    }

    /**
     * Both windows are added together in showView, so checking floatPhone's parent covers the
     * animator view too. The animator is cancelled before the views are detached.
     */
    private void removeView() {
        if (floatPhone == null) {
            return;
        }

        if (floatPhone.getParent() != null) {
            floatPhoneAnimator.cancel(false);
            mWindowManager.removeView(floatPhone);
            mWindowManager.removeView(floatPhoneAnimatorView);
            isShow = false;
            setSharference(false);
        }
        floatPhone.removeDelayMsg();
    }

    /**
     * The window type is chosen by SDK level before FloatActivity asks for the overlay permission.
     * On failure the recorded cast app is cleared. On success the screenshot, the first addView
     * and the persisted state happen in that order.
     */
    private void requestPermission() {
        //权限请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        }
        FloatActivity.request(mContext, new PermissionListener() {
            @Override
            public void onFail() {
                LogUtil.d("onFail()");
                FeatureCastConstant.getInstance()
                        .setVirtualCastApp(null);
            }

            @Override
            public void onSuccess() {
                screenShoot();
                showView();
                setSharference(true);
            }
        });
    }

    /**
     * The full-size screenshot goes to the animator. The scaled copy at the thumb size goes to the
     * float window. A null screenshot leaves both unchanged.
     */
    private void screenShoot() {
        int screenState = ScreenshotUtil.getScreenState(mContext);
        int rotation = ScreenshotUtil.getRotation(screenState);
        Bitmap screenShot = ScreenshotUtil.getScreenShot(floatPhoneParams.screenWidth,
                floatPhoneParams.screenHeight, rotation);
        if (screenShot != null) {
            FloatPhoneAnimator animator = floatPhoneAnimator;
            if (animator != null) {
                animator.setScreenshotBitmap(screenShot);
            }
            screenShot = Bitmap.createScaledBitmap(
                    screenShot,
                    floatPhoneParams.thumbWidth,
                    floatPhoneParams.thumbHeight,
                    false
            );
            // Copied so that the bitmap handed to FloatPhone is a mutable ARGB_8888 bitmap.
            screenShot = screenShot.copy(Bitmap.Config.ARGB_8888, true);
            LogUtil.d("get picture: W " + screenShot.getWidth() + " H: " + screenShot.getHeight());
            FloatPhone phone = floatPhone;
            if (phone != null) {
                phone.setScreenSpot(screenShot);
            }
        }
    }

    private void sendDelayMsg() {
        handler.sendEmptyMessageDelayed(MSG_SHOW_SMALL_WINDOW_DELAY, DELAY_TIME);
    }

    /**
     * Passing false also clears the recorded cast app. Either value is then written to
     * ProjectionController and CommonUtil.
     */
    private void setSharference(boolean showState) {
        LogUtil.d("showState: " + showState);
        if (!showState) {
            FeatureCastConstant.getInstance().setVirtualCastApp(null);
        }
        ProjectionController.getInstance(mContext).setSmallWindowSwitch(mContext, showState);
        CommonUtil.setMirrorScreenSmallWindow(showState, mContext);
    }

    /**
     * The first call attaches both windows, using the invisible states they were given. Later
     * calls send REFRESH_UI(0,1), which hides the float window and shows the container for the
     * start animation. MSG_START_ANIMATION then plays the animation and persists the shown state.
     */
    private void showView() {

        if (floatPhone == null) {
            return;
        }
        LogUtil.d("showView()");
        if (floatPhone.getParent() == null) {
            mWindowManager.addView(floatPhone, mLayoutParams);
            mWindowManager.addView(floatPhoneAnimatorView,
                    mScreenshotLayoutParams);
        } else {
            handler.removeMessages(MSG_REFRESH_UI);
            Message msg = Message.obtain();
            msg.what = MSG_REFRESH_UI;
            msg.arg1 = 0;
            msg.arg2 = 1;
            handler.sendMessage(msg);
        }
        isShow = true;
        StatHelper.trackEvent("feature_small_window", FeatureCastConstant.getInstance().getVirtualCastApp());
        handler.sendEmptyMessage(MSG_START_ANIMATION);
    }

    /**
     * Three outcomes. If the launcher is on top, only a hint appears: the ToastActivity on a first
     * show, otherwise a toast. An unsupported app gets a toast. Any other app is recorded as the
     * cast app, then permission is requested if the window is not attached, or a screenshot is
     * taken and the window shown if it is attached but hidden. An attached, visible window is left
     * as it is.
     */
    private void show_start() {
        LogUtil.d("show_start()");
        String topApp = getTopApp();
        if (isFromLauncher(topApp)) {
            if (!FIRST_SHOW) {
                Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.toast_title_for_small_window),
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(mContext.getApplicationContext(), ToastActivity.class);
                // NEW_TASK is required because the activity is started from an application context
                // rather than an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
            return;
        } else {
            if (!doesCurrentAppSupportSmallWindow(topApp)) {
                Toast.makeText(mContext, R.string.small_window_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (floatPhone == null) {
            LogUtil.e("floatPhone is null");
            return;
        }

        FeatureCastConstant.getInstance().setVirtualCastApp(topApp);
        if (floatPhone.getParent() == null) {
            requestPermission();
        } else {
            if (!isShow) {
                screenShoot();
                showView();
            }
        }
    }

    /**
     * REFRESH_UI(0,1) swaps the float window for the animator container before the stop animation
     * plays inside it.
     */
    private void stopAnimation() {
        if (floatPhone == null) {
            return;
        }
        handler.obtainMessage(MSG_REFRESH_UI, 0, 1).sendToTarget();
        floatPhoneAnimator.playStopAnimation();
    }

    /**
     * 获取当前手机屏幕参数
     */
    private void updateFloatPhoneParams() {
        // Created once and updated in place, so FloatPhone and FloatPhoneAnimator, which hold the
        // same object, see the new values.
        if (floatPhoneParams == null) {
            floatPhoneParams = new FloatPhoneParams();
        }
        floatPhoneParams.update(mContext);
    }

    /**
     * 移除所有待处理的消息，然后在主线程中执行清理
     */
    public void cleanUp() {
        // Drops pending show and hide work and queues the cleanup. While MSG_CLEANUP is queued,
        // show and hide return early.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(MSG_CLEANUP);
    }

    /**
     * removeView runs before the view fields are nulled because it needs floatPhone and
     * floatPhoneAnimator. Nulling mInstance makes the next getInstance start over.
     */
    public void doCleanUp() {
        LogUtil.d("cleanUp");
        Log.d(TAG, "cleanup");
        if (observer != null) {
            resolver.unregisterContentObserver(observer);
        }
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
        if (floatPhone != null) {
            removeView();
            floatPhone = null;
            floatPhoneAnimator = null;
            floatPhoneAnimatorView = null;
        }
        FIRST_SHOW = false;
        mInstance = null;
    }

    /**
     * Uses the real metrics of the default display.
     */
    public float getDesinity() {

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(dm);
        return dm.density;
    }

    /**
     * Returns 0 until initParams has created the layout parameters.
     */
    public int getFloatPhonePositionX() {
        return mLayoutParams != null ? mLayoutParams.x : 0;
    }

    public int getFloatPhonePositionY() {
        return mLayoutParams != null ? mLayoutParams.y : 0;
    }

    /**
     * 隐藏小窗
     *
     * @param animation 是否带动画隐藏
     */
    public void hide(boolean animation) {
        // Clears every pending message, including a delayed show_start, so a hide right after show
        // cancels the show. arg1 carries the animation flag.
        if (handler.hasMessages(MSG_CLEANUP)) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(MSG_HIDE_SMALL_WINDOW, animation ? 1 : 0, 0).sendToTarget();
    }

    /**
     * 动画启动完成回调
     */
    public void onStartSmallWindowAnimationFinished() {
        Log.d(TAG, "onStart finished");
        // First both windows are shown. Then, 16 ms later, REFRESH_UI(1,0) hides the container so
        // that only the float window is left.
        handler.obtainMessage(MSG_REFRESH_UI, 1, 1).sendToTarget();
        // 稍后隐藏动画容器，只保留挂件
        Message msg = Message.obtain();
        msg.what = MSG_REFRESH_UI;
        msg.arg1 = 1;
        msg.arg2 = 0;
        handler.sendMessageDelayed(msg, 16);
        floatPhone.sendDelayAnimator();
    }

    /**
     * Hides both windows and persists the hidden state, which completes the animated path of
     * doHide.
     */
    public void onStopSmallWindowAnimationFinished() {
        Log.d(TAG, "onStop finished");
        handler.obtainMessage(MSG_REFRESH_UI, 0, 0).sendToTarget();
        setSharference(false);
    }

    /**
     * Only changes the parameters. They take effect at the next addView or updateViewLayout.
     * setSize behaves the same way.
     */
    public void setOffset(int x, int y) {
        mLayoutParams.x = x;
        mLayoutParams.y = y;
    }

    public void setSize(int width, int height) {
        mLayoutParams.width = width;
        mLayoutParams.height = height;
    }

    public void show() {
        if (handler.hasMessages(MSG_CLEANUP)) {
            return;
        }
        // Clearing first means that repeated show calls queue only one MSG_SHOW_SMALL_WINDOW.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(MSG_SHOW_SMALL_WINDOW);
    }

    /**
     * Does nothing before the views exist. Otherwise it moves the attached window at once.
     * updateXY and updateY work the same way.
     */
    public void updateX(int x) {
        if (floatPhone == null) {
            return;
        }

        mLayoutParams.x = x;
        mWindowManager.updateViewLayout(floatPhone, mLayoutParams);
    }

    public void updateXY(int x, int y) {
        if (floatPhone == null) {
            return;
        }

        mLayoutParams.x = x;
        mLayoutParams.y = y;
        mWindowManager.updateViewLayout(floatPhone, mLayoutParams);
    }

    public void updateY(int y) {
        if (floatPhone == null) {
            return;
        }
        mLayoutParams.y = y;
        mWindowManager.updateViewLayout(floatPhone, mLayoutParams);
    }

    /**
     * Bound to the main looper, so every do-method runs on the main thread. The weak reference
     * lets the manager be collected, and each case checks that it is still there.
     */
    private static class FloatManagerHandler extends Handler {

        private WeakReference<FloatManager> ref;

        FloatManagerHandler(FloatManager manager) {
            super(Looper.getMainLooper());
            ref = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_SMALL_WINDOW: {
                    if (ref.get() != null) {
                        ref.get().doShowSmallWindow();
                    }
                }
                break;

                case MSG_SHOW_SMALL_WINDOW_DELAY:
                    if (ref.get() != null) {
                        ref.get().show_start();
                    }
                    break;

                case MSG_HIDE_SMALL_WINDOW:
                    if (ref.get() != null) {
                        ref.get().doHide(msg.arg1 == 1);
                    }
                    break;

                // For example, arg1=1 and arg2=0 makes floatPhone visible and hides the animator
                // container.
                case MSG_REFRESH_UI:
                    if (ref.get() != null) {
                        FloatPhone phone = ref.get().floatPhone;
                        if (phone == null) {
                            return;
                        }
                        ref.get().floatPhone.setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.INVISIBLE);
                        ref.get().floatPhoneAnimatorView.setVisibility(msg.arg2 == 1 ? View.VISIBLE : View.INVISIBLE);
                    }
                    break;

                case MSG_STOP_ANIMATION:
                    if (ref.get() != null) {
                        ref.get().stopAnimation();
                    }
                    break;

                case MSG_START_ANIMATION:
                    if (ref.get() != null && ref.get().floatPhoneAnimator != null) {
                        ref.get().floatPhoneAnimator.playStartAnimation();
                        ref.get().setSharference(true);
                    }
                    break;

                case MSG_CLEANUP:
                    if (ref.get() != null) {
                        ref.get().doCleanUp();
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * An exit-cast broadcast hides the window without animation. A language-change broadcast is
     * passed to floatPhone.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ACTION_EXIT_CAST_MODE)) {
                LogUtil.d("onReceive: exit_cast_mode");
                hide(false);
            } else if (TextUtils.equals(intent.getAction(), "drariro_action_on_lang_changed")) {
                floatPhone.onLangChanged();
            }
        }
    }

    /**
     * 监听投屏设置的变化，投屏模式退出时隐藏小窗
     */
    private class MySettingsObserver extends ContentObserver {

        public MySettingsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                int mode = Secure.getInt(resolver, CAST_MODE);
                String packageName = Secure.getString(resolver, CAST_MODE_PACKAGE);
                LogUtil.d("onChange: " + "packageName: " + packageName + " mode: " + mode);
                if (mode == 0) {
                    hide(false);
                }

            } catch (SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
