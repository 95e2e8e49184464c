/*
 * Shows a chain of dialogs, one at a time, while scanning for display devices and connecting to
 * one. DeviceListPresenter drives the activity through UpdateListener callbacks, and each callback
 * swaps which dialog is shown: open Wi-Fi/Bluetooth, scanning, the device list, or "nothing
 * found". ScanHandler times the scan: it waits at least 1 s before showing results and shows the
 * "nothing found" dialog after 60 s. mPendingDialog remembers the current dialog so onResume can
 * show it again after the help page. onDestroy dismisses every dialog, clears the handler and
 * releases the presenter.
 */
package com.drariro.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.device.DeviceListPresenter;
import com.drariro.device.OpenBtAndWifiCallback;
import com.drariro.device.UpdateListener;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.activity.adapter.DeviceAdapter;
import com.drariro.ui.dialog.BaseDialogFragment;
import com.drariro.ui.dialog.DeviceNoneDialog;
import com.drariro.ui.dialog.DeviceRecyclerDialog;
import com.drariro.ui.dialog.DialogUtils;
import com.drariro.ui.dialog.OpenWifiBleDialog;
import com.drariro.ui.dialog.ScanDialog;
import com.drariro.ui.setting.DebugModeFragment;
import com.drariro.util.Log;
import com.drariro.util.notification.DisplayUtils;

import java.util.ArrayList;

public class DisplayDialogActivity extends BaseActivity implements UpdateListener {
    private static final String TAG = "ML::DisplayDialogActivity";
    /**
     * The "nothing found" dialog appears once this much time has passed with no device reported.
     */
    private static final long MAX_SCAN_TIME_MILLS = 60 * 1000;
    /**
     * Results that arrive sooner than this after the scanning dialog opens are held back, so the
     * scanning dialog does not just flash on screen.
     */
    private static final long MIN_SCAN_TIME_MILLS = 1000;
    public static final String PARAM_ONLY_CONTENT = "isOnlyContent";

    //验证失败错误码
    private final static String PERMISSION_VERIFY_ERROR_CODE = "60001";//验证权限失败
    /**
     * These codes are compared with the errorCode in onUpdateConnectStatus when status is 3. A
     * code not listed in its switch, such as PERMISSION_ERROR_CODE_PARAM, shows no toast.
     */
    private final static String PERMISSION_VERIFYING_ERROR_CODE = "60002";//正在验证权限时，请勿重试
    private final static String PERMISSION_VERIFY_FAIL_ERROR_CODE = "60003";//验证权限码失败
    private final static String PERMISSION_ERROR_CODE_TS = "60004";//验证权限码过期
    private final static String PERMISSION_ERROR_CODE_PARAM = "60005";//验证参数错误

    private DeviceListPresenter mPresenter;
    /**
     * The dialog to show again in onResume if it is not showing, for example after returning from
     * SpecificationActivity.
     */
    private BaseDialogFragment mPendingDialog;
    private DeviceRecyclerDialog mDeviceListDialog;
    private ScanDialog mScanDialog;
    private DeviceNoneDialog mDeviceNoneDialog;
    private OpenWifiBleDialog mOpenWifiBleDialog;
    private ScanHandler mScanHandler;
    private long mStartScanTime;
    /**
     * Set when a device list arrives inside the first MIN_SCAN_TIME_MILLS; the delayed runnable in
     * showScanningDialog reads it.
     */
    private boolean mHasPendingDevice = false;
    private ArrayList<DrariRoDevice> mDisplayDeviceList;
    /**
     * When true, the scanning dialog and its timeout are skipped and the device list dialog is
     * shown at once, even if it is empty.
     */
    private boolean mLiftWaitDialog = false;
    private boolean mOnlyContent;

    private class ScanHandler extends Handler {
        public static final int SCAN_TIMEOUT_MSG = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Posted by onScanning and removed by onFoundUpdate, so it fires only when no device
            // was found within MAX_SCAN_TIME_MILLS.
            if (msg.what == SCAN_TIMEOUT_MSG) {
                if (isActivityActive()) {
                    showScanNothingDialog();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.f(TAG, "onCreate");
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Read once; a change in the debug setting applies only to newly created instances.
        mLiftWaitDialog = DebugModeFragment.isLiftWaitDialog();
        mScanHandler = new ScanHandler();
        mOnlyContent = getIntent().getBooleanExtra(PARAM_ONLY_CONTENT, false);
        mPresenter = new DeviceListPresenter(this, mOnlyContent);
        mPresenter.registerUpdateListener(this);
        // Listener registration comes before startScan so that no early callback is missed.
        mPresenter.startScan();
        updateDisplayCutout();
        // Registers this activity under key 1 in the shared manager; onDestroy removes that key.
        DrariRoActivityManager.getInstance().put(1, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // This re-shows dialogs that were dismissed while the activity was away. A dialog still
        // showing is left alone.
        if (mPendingDialog != null && !mPendingDialog.isShowing()) {
            Log.i(TAG, "show pending dialog");
            mPendingDialog.show(getFragmentManager());
        }
    }

    @Override
    protected void onDestroy() {
        Log.f(TAG, "onDestroy");
        super.onDestroy();
        DrariRoActivityManager.getInstance().remove(1);
        clearAllDialog();
        mPendingDialog = null;
        // Removes the scan timeout, the 1 s pending-device runnable and the cutout runnable. Doing
        // this before mPresenter is cleared stops them from running after teardown.
        mScanHandler.removeCallbacksAndMessages(null);
        mPresenter.unregisterUpdateListener(this);
        mPresenter.release();
        mPresenter = null;
    }

    private boolean isActivityActive() {
        return !(isFinishing() || isDestroyed());
    }

    @Override
    public void onOpenBtAndWifi(OpenBtAndWifiCallback callback) {
        if (!isActivityActive()) {
            return;
        }
        showOpenBtAndWifiDialog(callback);
    }

    @Override
    public void onScanning() {
        if (!isActivityActive()) {
            return;
        }
        if (mLiftWaitDialog) {
            showDeviceListDialog(mDisplayDeviceList);
        } else {
            showScanningDialog();
            mScanHandler.sendEmptyMessageDelayed(ScanHandler.SCAN_TIMEOUT_MSG, MAX_SCAN_TIME_MILLS);
        }
    }

    @Override
    public void onFoundUpdate() {
        if (!isActivityActive()) {
            return;
        }
        Log.i(TAG, "onFoundUpdate");
        // Only asks for the list; the result comes back through onUpdateDeviceList.
        mPresenter.getDisplayDeviceList();
        if (mScanHandler.hasMessages(ScanHandler.SCAN_TIMEOUT_MSG)) {
            mScanHandler.removeMessages(ScanHandler.SCAN_TIMEOUT_MSG);
        }
    }

    @Override
    public void onUpdateDeviceList(ArrayList<DrariRoDevice> displayDeviceList) {
        Log.i(TAG, "onUpdateDeviceList: " + (displayDeviceList == null ? 0 : displayDeviceList.size()));
        // Saved before the active check so the delayed runnable and the lift-wait path always use
        // the latest list.
        mDisplayDeviceList = displayDeviceList;
        if (!isActivityActive()) {
            return;
        }
        if (mLiftWaitDialog) {
            showDeviceListDialog(mDisplayDeviceList);
        } else {
            // Example: the scanning dialog opened at t=0 and a list arrives at t=400 ms. That is
            // less than 1000, so mHasPendingDevice is set and the runnable posted for t=1000 shows
            // the list. A list arriving at t=1200 is shown at once.
            if (System.currentTimeMillis() - mStartScanTime >= MIN_SCAN_TIME_MILLS) {
                showDeviceListDialog(mDisplayDeviceList);
            } else {
                Log.i(TAG, "delay device update");
                mHasPendingDevice = true;
            }
        }
    }

    @Override
    public void onUpdateConnectStatus(int status, String errorCode) {
        if (!isActivityActive()) {
            return;
        }
        // Status 2 closes the activity. Any other status refreshes the device list dialog so its
        // loading state stops.
        if (status == 2) {
            finish();
        } else {
            if (status == 3) {
                //连接失败
                switch (errorCode){
                    case PERMISSION_VERIFY_ERROR_CODE:
                    case PERMISSION_VERIFYING_ERROR_CODE:
                        // Both codes show the same message; 60004 shows the failure message
                        // followed by the code itself.
                        showToast(getResources().getString(R.string.dialog_connect_verify_perssion));
                        break;
                    case PERMISSION_VERIFY_FAIL_ERROR_CODE:
                        showToast(getResources().getString(R.string.dialog_connect_verify_perssion_fail));
                        break;
                    case PERMISSION_ERROR_CODE_TS:
                        showToast(getResources().getString(R.string.dialog_connect_verify_perssion_fail)+errorCode);
                        break;
                }
            }
            if (mDeviceListDialog != null) {
                //刷新UI 停止loading
                mDeviceListDialog.refreshDeviceListState();
            }

        }
    }

    private void showScanningDialog() {
        // Only the first call does this. Creating the dialog also resets the pending flag and the
        // scan start time and posts the 1 s check, so a retry needs clearAllDialog to null
        // mScanDialog first.
        if (mScanDialog == null) {
            mHasPendingDevice = false;
            mStartScanTime = System.currentTimeMillis();
            mScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mHasPendingDevice) {
                        Log.i(TAG, "trigger device update after 1s");
                        showDeviceListDialog(mDisplayDeviceList);
                    }
                }
            }, MIN_SCAN_TIME_MILLS);
            DialogUtils.dismissDialogFragment(mOpenWifiBleDialog);
            mScanDialog = new ScanDialog();
            mScanDialog.setOnNegativeClickListener(new BaseDialogFragment.OnDialogClickListener() {
                @Override
                public void onClick() {
                    finish();
                }
            });
            mScanDialog.setOnNeutralClickListener(new BaseDialogFragment.OnDialogClickListener() {
                @Override
                public void onClick() {
                    // Set again here (it is also set after show) so the dialog reappears in
                    // onResume after the help page closes.
                    mPendingDialog = mScanDialog;
                    jumpToProjectionHelp();
                }
            });
            mScanDialog.show(getFragmentManager());
            mPendingDialog = mScanDialog;
        }
    }

    private void showDeviceListDialog(ArrayList<DrariRoDevice> devices) {
        // The dialog is built and the competing dialogs dismissed only once; later calls fall
        // through to updateDeviceList.
        if (mDeviceListDialog == null) {
            DialogUtils.dismissDialogFragment(mOpenWifiBleDialog);
            DialogUtils.dismissDialogFragment(mScanDialog);
            DialogUtils.dismissDialogFragment(mDeviceNoneDialog);
            mDeviceListDialog = new DeviceRecyclerDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean(PARAM_ONLY_CONTENT, mOnlyContent);
            mDeviceListDialog.setArguments(bundle);
            mDeviceListDialog.setOnNegativeClickListener(new BaseDialogFragment.OnDialogClickListener() {
                @Override
                public void onClick() {
                    // The negative button both disconnects and closes the activity, unlike the
                    // other dialogs' negative buttons, which only finish.
                    mPresenter.disconnect();
                    finish();
                }
            });
            mDeviceListDialog.setOnNeutralClickListener(new BaseDialogFragment.OnDialogClickListener() {
                @Override
                public void onClick() {
                    mPendingDialog = mDeviceListDialog;
                    jumpToProjectionHelp();
                }
            });
            mDeviceListDialog.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, DrariRoDevice d) {
                    mPresenter.connect(d, DisplayDialogActivity.this);
                    StatHelper.trackEvent("device_index", position);
                }
            });
            mDeviceListDialog.show(getFragmentManager());
            mPendingDialog = mDeviceListDialog;

            // Measures from mStartScanTime, which only showScanningDialog sets.
            StatHelper.trackEvent("first_found_time",
                    System.currentTimeMillis() - mStartScanTime);
        }
        mDeviceListDialog.updateDeviceList(devices);
    }

    private void showOpenBtAndWifiDialog(final OpenBtAndWifiCallback callback) {
        if (mOpenWifiBleDialog == null) {
            mOpenWifiBleDialog = new OpenWifiBleDialog();
            mOpenWifiBleDialog.setOnNegativeClickListener(new BaseDialogFragment.OnDialogClickListener() {
                @Override
                public void onClick() {
                    finish();
                }
            });
            mOpenWifiBleDialog.setOnPositiveClickListener(new BaseDialogFragment.OnDialogClickListener() {
                @Override
                public void onClick() {
                    // Confirm is handed back to the presenter's callback; the dialog stays open
                    // until a later state change dismisses it.
                    if (callback != null) {
                        callback.onConfirm();
                    }
                }
            });
            mOpenWifiBleDialog.show(getFragmentManager());
            mPendingDialog = mOpenWifiBleDialog;
        }
    }

    private void clearAllDialog() {
        DialogUtils.dismissDialogFragment(mOpenWifiBleDialog);
        DialogUtils.dismissDialogFragment(mScanDialog);
        DialogUtils.dismissDialogFragment(mDeviceNoneDialog);
        DialogUtils.dismissDialogFragment(mDeviceListDialog);

        // Fields are nulled so each show* method builds a fresh dialog next time.
        mOpenWifiBleDialog = null;
        mScanDialog = null;
        mDeviceNoneDialog = null;
        mDeviceListDialog = null;
    }

    private void jumpToProjectionHelp() {
        Intent intent = new Intent(this, SpecificationActivity.class);
        startActivity(intent);
    }

    private void showScanNothingDialog() {
        DialogUtils.dismissDialogFragment(mOpenWifiBleDialog);
        DialogUtils.dismissDialogFragment(mScanDialog);
        if (mDeviceNoneDialog == null) {
            mDeviceNoneDialog = new DeviceNoneDialog();
            mDeviceNoneDialog.setOnNegativeClickListener(new BaseDialogFragment.OnDialogClickListener() {
                @Override
                public void onClick() {
                    finish();
                }
            });
            mDeviceNoneDialog.setOnPositiveClickListener(new BaseDialogFragment.OnDialogClickListener() {
                @Override
                public void onClick() {
                    // Order matters. Clearing first lets onScanning create a new scanning dialog,
                    // which restarts the 1 s and 60 s timers, before the presenter scans again.
                    clearAllDialog();
                    onScanning();
                    mPresenter.retryScan();
                }
            });
            mDeviceNoneDialog.show(getFragmentManager());
            mPendingDialog = mDeviceNoneDialog;
        }
    }

    private void showToast(String msg){
        // Uses the application context so the toast is not tied to this activity's lifetime.
        Toast.makeText(DrariRoApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }


    private void updateDisplayCutout() {
        // Runs 2 s after onCreate and only if the activity is still active; it goes through
        // mScanHandler so onDestroy cancels it.
        mScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isActivityActive()) {
                    return;
                }
                DisplayUtils.updateDisplayCutout(getWindow().getDecorView());
            }
        }, 2000);
    }
}
