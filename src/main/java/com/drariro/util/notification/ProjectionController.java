/*
 * Singleton that holds the cast session's switch states: small window, hang-up, privacy, and a
 * separate mPrivateOnFake flag. Each real switch setter acts only on an actual change: it persists
 * the value through PrefWrapper, mirrors it into settings via SettingUtil, then calls every
 * observer's onChange. While the small window is on, a requested privacy state is kept in
 * mPrivateOnFake instead of mPrivateSwitch, and it moves back when the window closes.
 */
package com.drariro.util.notification;

import android.content.Context;
import android.widget.Toast;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.data.PrefWrapper;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.activity.HangUpTipActivity;
import com.drariro.util.FloatWindow.FloatManager;
import com.drariro.util.Log;
import com.miui.lelink.LeLinkController;
import com.miui.miplay.MiPlayAdmin;
import com.miui.wifidisplay.WifiDisplayAdmin;

import java.util.HashSet;

public class ProjectionController {
    private static final String TAG = "ML::ProjectionController";

    private static volatile ProjectionController sInstance;

    /**
     * Only the first call uses the context, to run the constructor; later calls ignore it.
     */
    public static ProjectionController getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ProjectionController.class) {
                if (sInstance == null) {
                    sInstance = new ProjectionController(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Small window and hang-up are reset to off in both stores, while privacy is restored from
     * PrefWrapper and republished to settings. The field initializers below run before this body,
     * so this mPrivateSwitch assignment is the value that sticks.
     */
    private ProjectionController(Context context) {
        PrefWrapper.setSmallWindow(context, false);
        PrefWrapper.setHangUp(context, false);
        mPrivateSwitch = PrefWrapper.isPrivacyOn(context);

        SettingUtil.putBoolean(context.getContentResolver(),
                NotificationConstants.PREF_KEY_SMALL_WINDOW, false);
        SettingUtil.putBoolean(context.getContentResolver(),
                NotificationConstants.PREF_KEY_HANG_UP, false);
        SettingUtil.putBoolean(context.getContentResolver(),
                NotificationConstants.PREF_KEY_PRIVACY_ON, mPrivateSwitch);
    }

    private boolean mSmallWindowSwitch = false;
    private boolean mHangUpSwitch = false;
    private boolean mPrivateSwitch = false;
    private boolean mPrivateOnFake = false;
    /**
     * Being a HashSet, registering the same observer twice keeps one entry, and the order of
     * onChange calls is unspecified.
     */
    private HashSet<SwitchesChangedObserver> mSwitchesChangeObservers = new HashSet<>();

    public void disConnectScreening() {
        Log.d(TAG, "disConnectScreening");

        // Each backend is checked and stopped on its own, so one call can stop more than one of
        // them.
        if (WifiDisplayAdmin.getInstance().isDisplaying()
                || WifiDisplayAdmin.getInstance().isConnecting()) {
            WifiDisplayAdmin.getInstance().disconnectWifiDisplay();
        }
        if (MiPlayAdmin.getInstance().isDisplaying()) {
            MiPlayAdmin.getInstance().disconnectDevice();
        }
        if (LeLinkController.getInstance().isDisplaying()) {
            LeLinkController.getInstance().stop();
        }
    }

    public boolean isHangUpSwitchOn() {
        Log.i("isHangUpSwitchOn: " + mHangUpSwitch);
        return mHangUpSwitch;
    }

    public boolean isPrivateSwitchOn() {
        Log.i( " isPrivateSwitchOn: " + mPrivateSwitch);
        return mPrivateSwitch;
    }

    public boolean isPrivateSwitchOnFake() {
        Log.i( " isPrivateSwitchOn: " + mPrivateOnFake);
        return mPrivateOnFake;
    }

    public boolean isSmallWindowSwitchOn() {
        // Re-reads the stored switch on every call and overwrites the field, which
        // setSmallWindowSwitch's change check then compares against.
        mSmallWindowSwitch = PrefWrapper.isSmallWindow(DrariRoApplication.getAppContext());
        Log.i( "isSmallWindowSwitchOn: " + mSmallWindowSwitch);
        return mSmallWindowSwitch;
    }

    public void registerSwitchesChangedObserver(SwitchesChangedObserver observer) {
        mSwitchesChangeObservers.add(observer);
    }

    public void setHangUpSwitch(Context context, boolean hangUpSwitch) {
        Log.i( "setHangUpSwitch: " + hangUpSwitch);

        // An equal value returns without persisting or notifying; switchHangUp flips this field.
        if (mHangUpSwitch != hangUpSwitch) {
            mHangUpSwitch = hangUpSwitch;
            PrefWrapper.setHangUp(context, hangUpSwitch);
            SettingUtil.putBoolean(context.getContentResolver(),
                    NotificationConstants.PREF_KEY_HANG_UP, hangUpSwitch);
            updateSwitches();
        }
    }

    public void setPrivateOnFake(Context context, boolean privateOnFake) {
        // Unlike the other setters, this one persists nothing and notifies even when the value is
        // unchanged.
        mPrivateOnFake = privateOnFake;
        updateSwitches();
    }

    public void setPrivateSwitch(Context context, boolean privateSwitch) {
        Log.i( "setPrivateSwitch: " + privateSwitch);

        if (mPrivateSwitch != privateSwitch) {
            mPrivateSwitch = privateSwitch;
            PrefWrapper.setPrivacyOn(context, privateSwitch);
            SettingUtil.putBoolean(context.getContentResolver(),
                    NotificationConstants.PREF_KEY_PRIVACY_ON, privateSwitch);

            updateSwitches();
        }
    }

    public void setSmallWindowSwitch(Context context, boolean smallWindowSwitch) {
        Log.i("setSmallWindowSwitch: " + smallWindowSwitch);

        if (mSmallWindowSwitch != smallWindowSwitch) {
            mSmallWindowSwitch = smallWindowSwitch;
            PrefWrapper.setSmallWindow(context, smallWindowSwitch);
            SettingUtil.putBoolean(context.getContentResolver(),
                    NotificationConstants.PREF_KEY_SMALL_WINDOW, smallWindowSwitch);

            // auto switch on/off privacy
            if (!smallWindowSwitch && mPrivateOnFake) {
                // Example: with privacy on, turning the window on calls setPrivateSwitch(false)
                // and sets the fake flag. Turning the window off later calls
                // setPrivateSwitch(true) and clears it. setPrivateSwitch notifies observers before
                // the fake flag is updated, and the final updateSwitches reports the settled
                // state.
                setPrivateSwitch(context, true);

                mPrivateOnFake = false;
            } else if (smallWindowSwitch && mPrivateSwitch) {
                setPrivateSwitch(context, false);

                mPrivateOnFake = true;
            }

            // Whenever the window ends up off, the fake flag is cleared, even if neither branch
            // above ran.
            if (!mSmallWindowSwitch) {
                mPrivateOnFake = false;
            }

            updateSwitches();
        }
    }

    public void startHangUp(Context context) {
        // Until PrefWrapper reports the hang-up guide as shown, HangUpTipActivity opens instead
        // and the switch stays unchanged.
        if (!PrefWrapper.isHangUpGuideShown(DrariRoApplication.getAppContext())) {
            HangUpTipActivity.show(context);
        } else {
            switchHangUp(context);
        }
    }

    public void startPrivateProtect(Context context) {
        // Toggles the combined privacy state, which counts as on when either the real flag or the
        // fake flag is set.
        startPrivateProtect(context, !(isPrivateSwitchOn() || isPrivateSwitchOnFake()));
    }

    public void startPrivateProtect(Context context, boolean isChecked) {

        boolean pre_status = isPrivateSwitchOn() || isPrivateSwitchOnFake();
        if (isChecked == pre_status) {
            return;
        }
        // Reached only on a real change; the event records 1 for on and 0 for off.
        StatHelper.trackEvent("feature_privacy", isChecked ? 1L : 0L);
        // Example: with the window on, both flags off and isChecked true, only
        // setPrivateOnFake(true) runs, and stored values stay untouched. With the window off, the
        // real switch is set and persisted.
        if (isSmallWindowSwitchOn()) {
            if (!isPrivateSwitchOn() && !isPrivateSwitchOnFake()) {
                setPrivateOnFake(context, true);
            } else {
                setPrivateOnFake(context, false);
            }
        } else {
            setPrivateSwitch(context, isChecked);
        }
    }

    public void startSmallWindow(Context context) {
        startSmallWindow(context, !isSmallWindowSwitchOn());
    }

    public void startSmallWindow(Context context, boolean isChecked) {
        if (isChecked == isSmallWindowSwitchOn()) {
            return;
        }
        // Shows or hides the float window through FloatManager rather than calling
        // setSmallWindowSwitch.
        if (isSmallWindowSwitchOn()) {
            FloatManager.getInstance().hide(true);
        } else {
            if (!isSmallWindowSwitchOn()) {
                // Turning the window on in split-screen mode is refused with a toast, and nothing
                // is shown.
                if (TaskUtil.isInSplitScreenWindowingMode()) {
                    Toast.makeText(context.getApplicationContext(),
                            context.getResources().getString(R.string.toast_msg_for_multi_window), Toast.LENGTH_SHORT).show();
                    return;
                }
                FloatManager.getInstance().show();
            }
        }
    }

    public void switchHangUp(Context context) {
        setHangUpSwitch(context, !mHangUpSwitch);
    }

    public void unregisterSwitchesChangedObserver(SwitchesChangedObserver observer) {
        mSwitchesChangeObservers.remove(observer);
    }

    public void updatePrivateOnInSetting(Context context) {
        // Writes the inverse value and then the current one, so the setting changes twice and ends
        // equal to mPrivateSwitch even when it already held that value.
        SettingUtil.putBoolean(context.getContentResolver(),
                NotificationConstants.PREF_KEY_PRIVACY_ON, !mPrivateSwitch);
        SettingUtil.putBoolean(context.getContentResolver(),
                NotificationConstants.PREF_KEY_PRIVACY_ON, mPrivateSwitch);
    }

    public void updateSwitches() {
        // Iterates the live set, so an observer must not register or unregister itself from inside
        // onChange.
        for (SwitchesChangedObserver observer : mSwitchesChangeObservers) {
            observer.onChange();
        }
    }

    public interface SwitchesChangedObserver {
        void onChange();
    }
}
