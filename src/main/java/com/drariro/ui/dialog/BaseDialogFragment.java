/*
 * Gives every dialog here a shared way to wire its buttons, report user actions and show itself.
 * Subclasses build an AlertDialog through the setX helpers. Each helper attaches a handler that
 * first records an analytics event named from getDialogType, then calls whichever listener was
 * registered. Cancelling the dialog counts as a negative action. Callers register listeners and
 * then call show(FragmentManager), which adds the fragment tagged with its type and records a show
 * event.
 */
package com.drariro.ui.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.service.R;
import com.drariro.util.Log;

import miui.app.AlertDialog;

public abstract class BaseDialogFragment extends DialogFragment {
    private static final String TAG = "ML::BaseDialogFragment";

    public static final String TYPE_PRIVACY = "privacy";

    public static final String TYPE_TRUST = "trust";

    public static final String TYPE_DEVICE_NONE = "device_none";

    public static final String TYPE_DEVICE_LIST = "device_list";

    public static final String TYPE_WIFI_BLE = "open_wifi_ble";

    public static final String TYPE_PERMISSION = "request_permission";

    public static final String TYPE_HANG_UP_TIP = "hang_up_tip";

    public static final String TYPE_SCAN = "scan";

    public static final String EVENT_POSITIVE = "positive";
    public static final String EVENT_NEGATIVE = "negative";
    public static final String EVENT_NEUTRAL = "neutral";

    /**
     * Listeners are optional; each handler checks for null before calling one.
     */
    public interface OnDialogClickListener {
        void onClick();
    }

    protected OnDialogClickListener mPositiveClickListener;
    protected OnDialogClickListener mNegativeClickListener;
    protected OnDialogClickListener mNeutralClickListener;

    public abstract String getDialogType();

    /**
     * False before the dialog exists as well as while it is not showing.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * A back press or other cancellation is recorded and reported like the negative button, so
     * callers get one callback for both.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        trackDialogNegativeEvent();
        if (mNegativeClickListener != null) {
            mNegativeClickListener.onClick();
        }
    }

    protected void setDefaultNegative(final AlertDialog.Builder builder) {
        setNegative(builder, R.string.dialog_cancle);
    }

    protected void setDefaultNeutral(final AlertDialog.Builder builder) {
        // Uses the same cancel label as the negative button, but reports through the neutral event
        // and listener.
        setNeutral(builder, R.string.dialog_cancle);
    }

    protected void setDefaultPositive(final AlertDialog.Builder builder) {
        setPositive(builder, R.string.dialog_ok);
    }

    /**
     * The listener is read when the button is pressed, so it may be registered after the builder
     * is set up.
     */
    protected void setNegative(final AlertDialog.Builder builder, int resId) {
        builder.setNegativeButton(resId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackDialogNegativeEvent();
                if (mNegativeClickListener != null) {
                    mNegativeClickListener.onClick();
                }
            }
        });
    }

    protected void setNeutral(final AlertDialog.Builder builder, int resId) {
        builder.setNeutralButton(resId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackDialogNeutralEvent();
                if (mNeutralClickListener != null) {
                    mNeutralClickListener.onClick();
                }
            }
        });
    }

    public void setOnNegativeClickListener(OnDialogClickListener negativeClickListener) {
        mNegativeClickListener = negativeClickListener;
    }

    public void setOnNeutralClickListener(OnDialogClickListener neutralClickListener) {
        mNeutralClickListener = neutralClickListener;
    }

    public void setOnPositiveClickListener(OnDialogClickListener positiveClickListener) {
        mPositiveClickListener = positiveClickListener;
    }

    protected void setPositive(final AlertDialog.Builder builder, int resId) {
        builder.setPositiveButton(resId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackDialogPositiveEvent();
                if (mPositiveClickListener != null) {
                    mPositiveClickListener.onClick();
                }
            }
        });
    }

    public void show(FragmentManager manager) {
        // The show event is recorded after the call returns, including when adding the fragment
        // threw and was only logged.
        show(manager, getDialogType());
        trackDialogShow();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // Allowing state loss avoids an exception when the host activity has already saved its
            // state; any other failure is logged and swallowed.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "show dialog " + tag + " error: " + e.getMessage());
        }
    }

    protected void trackDialogEvent(String event) {
        String type = getDialogType();
        // For example, a positive press on the trust dialog yields the id "trust_positive".
        String id = type + "_" + event;
        StatHelper.trackEventWithEnvironment(id);
    }

    protected void trackDialogNegativeEvent() {
        trackDialogEvent(EVENT_NEGATIVE);
    }

    protected void trackDialogNeutralEvent() {
        trackDialogEvent(EVENT_NEUTRAL);
    }

    protected void trackDialogPositiveEvent() {
        trackDialogEvent(EVENT_POSITIVE);
    }

    /**
     * Records one "dialog_show" event carrying the type, and a second environment event whose id
     * is the bare type, e.g. "scan".
     */
    protected void trackDialogShow() {
        String id = getDialogType();
        StatHelper.trackEvent("dialog_show", id);
        StatHelper.trackEventWithEnvironment(id);
    }
}
