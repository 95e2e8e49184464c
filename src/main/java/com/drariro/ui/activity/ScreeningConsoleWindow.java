/*
 * Shows two overlay dialogs: a centred console with three switches, a disconnect button and a
 * one-time guide, and a small top-corner toast that closes itself after five seconds and opens the
 * console when tapped. showConsoleDialog builds the console lazily through initMainWindow and
 * initSwitches. It then registers this object as a ProjectionController switch observer, turns
 * hang-up off, removes the status-bar button and records the show time. The console's dismiss
 * listener restores the button, unregisters the observer and reports how long the console was
 * open. All clicks go through one onClick, which forwards switch taps to ProjectionController,
 * while onChange redraws switch states from it. mConsoleDialog and mToastWindow are set to null
 * when their dialog closes, so the next show builds a new one.
 */
package com.drariro.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.data.PrefWrapper;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.service.StatusBarUtil;
import com.drariro.util.FloatWindow.PermissionUtil;
import com.drariro.util.Log;
import com.drariro.util.ScreenshotUtil;
import com.drariro.util.notification.DisplayUtils;
import com.drariro.util.notification.ProjectionController;
import com.drariro.util.notification.UiUtil;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Floating casting console plus a short-lived status-bar toast, both shown as overlay dialogs.
 * While the console is open it observes ProjectionController switch changes and hides the
 * status-bar DrariRo button.
 */
public class ScreeningConsoleWindow implements View.OnClickListener,
        ProjectionController.SwitchesChangedObserver {
    private static final String TAG = "ML::ScreeningConsoleWindow";
    /**
     * Set as the window title on both the console and the toast layout params.
     */
    private static final String WINDOW_TITLE =
            "com.drariro.ui.activity.ScreeningConsoleWindow";

    private TextView mDisconnectBtn = null;
    private ConsoleSwitchView mPrivateSwitchView = null;
    private ConsoleSwitchView mHangUpSwitchView = null;
    private ConsoleSwitchView mSmallWindowSwitchView = null;
    private TextView mTitleView = null;
    /**
     * Click target of the toast: a tap closes the toast and opens the console, and its layered
     * background may be shifted to clear a display cutout.
     */
    private View mToastBackgroundView;
    private View mGuideView = null;
    private TextView mGotItBtn = null;
    private View mConsoleView = null;
    /**
     * Null until first built and again after each dismiss; showConsoleDialog rebuilds the dialog
     * whenever this is null.
     */
    private Dialog mConsoleDialog = null;
    /**
     * Null when no toast is showing; cleared by a toast tap or by the five-second timer, so the
     * next showToastDialog inflates a new toast.
     */
    private Dialog mToastWindow = null;

    private Context mContext;

    /**
     * Last title shown, reused by updateViews and by the toast tap, which has no title of its own.
     */
    private String mTitle = null;

    /**
     * Stays 0 until the console is first shown; onDismiss skips the duration event while it is 0.
     */
    private long mConsoleShowTime = 0L;

    /**
     * constructor
     *
     * @param context context used for the dialogs and resources
     */
    public ScreeningConsoleWindow(Context context) {
        this.mContext = context;
    }

    /**
     * The guide preference is written as soon as the guide is shown, not when "got it" is tapped,
     * so the guide appears once per stored flag even if the console is closed without tapping it.
     */
    private void checkShowGuideView() {
        if (!PrefWrapper.isConsoleGuideShown(mContext)) {
            PrefWrapper.setConsoleGuideShown(mContext, true);
            mGuideView.setVisibility(View.VISIBLE);
            mConsoleView.setVisibility(View.GONE);
        } else {
            mGuideView.setVisibility(View.GONE);
            mConsoleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before checkShowGuideView and updateViews, which use the views bound here; the
     * dialog itself is only shown later by showConsoleDialog.
     */
    private void initMainWindow(String titleTips) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View floatActivityView = inflater.inflate(R.layout.layout_float_activity, null);
        mDisconnectBtn = floatActivityView
                .findViewById(R.id.disconnect_btn);
        Typeface boldFace = UiUtil.getMiuiBoldTypeface();
        if (boldFace != null) {
            mDisconnectBtn.setTypeface(boldFace);
        }
        mPrivateSwitchView = floatActivityView
                .findViewById(R.id.switch_private);
        mHangUpSwitchView = floatActivityView
                .findViewById(R.id.switch_hang_up);
        mSmallWindowSwitchView = floatActivityView
                .findViewById(R.id.switch_small_window);
        mTitleView = floatActivityView
                .findViewById(R.id.float_controller_title);
        mGuideView = floatActivityView.findViewById(R.id.console_guide_view);
        mConsoleView = floatActivityView.findViewById(R.id.console_float_main_window);
        mGotItBtn = floatActivityView.findViewById(R.id.got_it_btn);

        mDisconnectBtn.setOnClickListener(this);
        mGotItBtn.setOnClickListener(this);

        // A null or empty title falls back to the casting_tips string.
        mTitle = titleTips;
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = mContext.getResources().
                    getString(R.string.casting_tips);
        }
        mTitleView.setText(mTitle);

        mConsoleDialog = new Dialog(mContext, R.style.ToastDialogStyle);
        mConsoleDialog.setContentView(floatActivityView);
        Window wndow = mConsoleDialog.getWindow();
        wndow.setBackgroundDrawable(new ColorDrawable(mContext.getResources()
                .getColor(R.color.activity_bg)));

        WindowManager.LayoutParams params = wndow.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.setTitle(WINDOW_TITLE);
        wndow.setAttributes(params);

        // Chooses TYPE_APPLICATION_OVERLAY on API 26 and above when PermissionUtil reports no
        // system-alert permission, and TYPE_SYSTEM_ALERT in every other case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !PermissionUtil.hasPermissionForOSystemAlert(mContext)) {
            wndow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            wndow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        wndow.setWindowAnimations(R.style.ConsoleDialogInSituAnimation);

        // Tapping outside closes the console, which runs the dismiss listener below just as
        // hideConsoleDialog does.
        mConsoleDialog.setCanceledOnTouchOutside(true);
        // Undoes the side effects of showConsoleDialog; for example, a console shown at 1000 ms
        // and dismissed at 4500 ms reports a console_duration of 3500.
        mConsoleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                StatusBarUtil.createDrariRoButton();
                ProjectionController.getInstance(mContext).
                        unregisterSwitchesChangedObserver(ScreeningConsoleWindow.this);
                // Clearing the field here makes the next showConsoleDialog build a new dialog,
                // including when the dialog was closed by an outside tap.
                mConsoleDialog = null;
                if (mConsoleShowTime != 0) {
                    StatHelper.trackEvent("console_duration",
                        System.currentTimeMillis() - mConsoleShowTime);
                }
            }
        });

        initSwitches();
    }

    /**
     * Gives each switch its off and on icons and its title, routes their clicks to onClick, then
     * syncs their on/off state from ProjectionController.
     */
    private void initSwitches() {
        mPrivateSwitchView.setOnClickListener(this);
        mHangUpSwitchView.setOnClickListener(this);
        mSmallWindowSwitchView.setOnClickListener(this);
        mSmallWindowSwitchView.setOffIcon(R.drawable.ic_console_small_window_off);
        mSmallWindowSwitchView.setOnIcon(R.drawable.ic_console_small_window_on);
        mSmallWindowSwitchView.setTitle(R.string.small_window);
        mHangUpSwitchView.setOffIcon(R.drawable.ic_console_hang_up_off);
        mHangUpSwitchView.setOnIcon(R.drawable.ic_console_hang_up_on);
        mHangUpSwitchView.setTitle(R.string.hang_up);
        mPrivateSwitchView.setOffIcon(R.drawable.ic_console_private_off);
        mPrivateSwitchView.setOnIcon(R.drawable.ic_console_private_on);
        mPrivateSwitchView.setTitle(R.string.private_protect);
        updateViews();
    }

    /**
     * Reads the direction from the default locale rather than from a view; showToastDialog uses it
     * to anchor the toast on the right for RTL and on the left otherwise.
     */
    public static boolean isRTL(){
        int direction = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        if (direction == View.LAYOUT_DIRECTION_RTL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only on API 29 and above when a cutout exists, and only when a top cutout touches the
     * edge where the toast is anchored; every other case returns without changing the background.
     */
    private void updateToastBackground(int position) {
        DisplayCutout cutout = DisplayUtils.getDisplayCutout();
        if (cutout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Rect rect = cutout.getBoundingRectTop();
            //only a top cutout at the left or right edge shifts the background
            int screenWidth = ScreenshotUtil.getScreenWidth(DrariRoApplication.getAppContext());
            int toastDistance = mContext.getResources().
                    getDimensionPixelSize(R.dimen.toast_bg_anchor_offset);
            int insetOffset;
            // Left case example: a cutout spanning 0 to 120 px with a 16 px anchor offset gives an
            // inset of 136. An empty top rect has right equal to 0 and so matches neither case.
            if (rect.left == 0 && rect.right > 0 && (position & Gravity.LEFT) == Gravity.LEFT) {
                //top cutout at left edge, toast anchored left
                insetOffset = toastDistance + rect.right;
            } else if (rect.right == screenWidth && rect.left > 0 &&
                    (position & Gravity.RIGHT) == Gravity.RIGHT) {
                //top cutout at right edge, toast anchored right
                insetOffset = rect.right - rect.left;
            } else {
                return;
            }
            Log.d(TAG, "insetOffset " + insetOffset);
            Drawable drawable = mToastBackgroundView.getBackground();
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                // Only a two-layer background is changed; the start inset of layer 1 is moved and
                // layer 0 stays as it is.
                if (layerDrawable.getNumberOfLayers() == 2) {
                    layerDrawable.setLayerInsetStart(1, insetOffset);
                    mToastBackgroundView.setBackground(layerDrawable);
                }
            }
        }

    }

    /**
     * Hang-up is always drawn off because showConsoleDialog turns it off and tapping it closes the
     * console; private shows on when either the real or the fake flag is set.
     */
    private void updateViews() {
        mTitleView.setText(mTitle);
        ProjectionController pc = ProjectionController.getInstance(mContext);
        mSmallWindowSwitchView.onSwitchOn(pc.isSmallWindowSwitchOn());
        mHangUpSwitchView.onSwitchOn(false);
        mPrivateSwitchView.onSwitchOn(pc.isPrivateSwitchOn() || pc.isPrivateSwitchOnFake());
    }

    /**
     * Does nothing when the console was never built or is already closed; dismiss also fires the
     * dismiss listener, which restores the status-bar button and unregisters the observer.
     */
    public void hideConsoleDialog() {
        if (mConsoleDialog == null) {
            return;
        }

        mConsoleDialog.dismiss();
        mConsoleDialog = null;
    }

    /**
     * ProjectionController.SwitchesChangedObserver.onChange implement
     */
    @Override
    public void onChange() {
        // Called by ProjectionController while this object is registered, that is, from
        // showConsoleDialog until dismissal.
        updateViews();
    }

    @Override
    public void onClick(View view) {
        ProjectionController pc = ProjectionController.getInstance(mContext);
        switch (view.getId()) {
            case R.id.switch_private:
                pc.startPrivateProtect(mContext);
                break;
            // Hang-up and small window close the console before starting their mode, whereas the
            // private switch leaves it open and lets onChange redraw it.
            case R.id.switch_hang_up:
                StatHelper.trackEvent("feature_hang_up");
                hideConsoleDialog();
                pc.startHangUp(mContext);
                break;
            case R.id.switch_small_window:
                hideConsoleDialog();
                pc.startSmallWindow(mContext);
                break;
            case R.id.disconnect_btn:
                ProjectionController con = ProjectionController.getInstance(mContext);
                con.disConnectScreening();
                break;
            // The guide preference was already set when the console opened, so this only swaps the
            // visible panel.
            case R.id.got_it_btn:
                mGuideView.setVisibility(View.GONE);
                mConsoleView.setVisibility(View.VISIBLE);
                break;
            // Closes the toast first, then opens the console with the last title; if no console
            // was built yet, mTitle is null and initMainWindow falls back to the default tips.
            case R.id.screen_console_toast_background:
                // close toast
                if (mToastWindow != null) {
                    mToastWindow.dismiss();
                    mToastWindow = null;
                }
                // show console
                showConsoleDialog(mTitle, "toast_btn_more");
                break;
            default:
                break;
        }
    }

    /**
     * show ConsoleDialog
     *
     * @param titleTips        ConsoleDialog title
     * @param source           source reported with the console event
     */
    public void showConsoleDialog(String titleTips, String source) {
        // The event is reported on every call, even when the dialog already exists.
        StatHelper.trackEvent("console", source);
        // The dialog is built only when absent, so while it exists a new titleTips is ignored and
        // mTitle keeps the earlier title.
        if (mConsoleDialog == null) {
            initMainWindow(titleTips);
        }
        ProjectionController pc = ProjectionController.getInstance(mContext);
        pc.registerSwitchesChangedObserver(this);
        // Showing the console always ends hang-up mode.
        if (pc.isHangUpSwitchOn()) {
            pc.setHangUpSwitch(mContext, false);
        }
        //While the console is shown, remove the DrariRoButton from statusBar.
        StatusBarUtil.removeDrariRoButton();
        checkShowGuideView();
        updateViews();
        mConsoleDialog.show();
        // Taken after show so the reported duration starts once the console is visible.
        mConsoleShowTime = System.currentTimeMillis();
    }

    /**
     * show toast view
     */
    public void showToastDialog() {
        // The toast is built only when absent; a toast that is already open is shown again, and a
        // new timer is still scheduled.
        if (mToastWindow == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View toastView = inflater.inflate(R.layout.layout_status_bar_toast, null);
            mToastBackgroundView = toastView.findViewById(R.id.screen_console_toast_background);
            mToastBackgroundView.setOnClickListener(this);

            mToastWindow = new Dialog(mContext, R.style.ToastDialogStyle);
            mToastWindow.setContentView(toastView);
            Window window = mToastWindow.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Anchors the toast at the top on the start side for the locale, and the same gravity
            // decides which cutout case updateToastBackground applies.
            params.gravity = Gravity.TOP | (isRTL() ? Gravity.RIGHT : Gravity.LEFT);
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.setTitle(WINDOW_TITLE);
            window.setAttributes(params);
            updateToastBackground(params.gravity);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !PermissionUtil.hasPermissionForOSystemAlert(mContext)) {
                window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            window.setWindowAnimations(R.style.ConsoleToastAnimation);
            window.setBackgroundDrawable(new ColorDrawable(mContext.getResources()
                    .getColor(R.color.transparent)));

            // Outside touches do not close the toast; it closes only through a tap on it or
            // through the timer.
            mToastWindow.setCanceledOnTouchOutside(false);
        }

        mToastWindow.show();

        // Runs on a new Timer 5000 ms after each call, dismissing the toast and clearing the field
        // if it is still set.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (mToastWindow != null) {
                    mToastWindow.dismiss();
                    mToastWindow = null;
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, 5000);// 5 seconds
    }

}
