/*
 * Shows a spinner with the device name and runs a DeviceListPresenter scan. Each found update
 * re-reads the display list, and the first MiPlay device whose Wi-Fi or Bluetooth MAC matches the
 * tag is connected, once. The screen finishes when the connect reports connected or stopped, or
 * when the 60-second timer fires. onDestroy clears the static flag, the manager entry, the timer
 * and the presenter. Bluetooth and Wi-Fi prompts from the presenter are confirmed without asking.
 */
package com.drariro.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.device.DeviceListPresenter;
import com.drariro.device.OpenBtAndWifiCallback;
import com.drariro.device.UpdateListener;
import com.drariro.util.Log;

import java.util.ArrayList;

/**
 * Connects to the MiPlay device whose tag was tapped: scans like the picker until a MiPlay device
 * with the tag's MAC shows up, connects to it and shows progress until the cast starts or stops.
 */
public class NFCLoadingActivity extends BaseActivity implements UpdateListener {
    private static final String TAG = "ML::NFCLoadingActivity";
    private static final String EXTRA_MAC = "mac";
    private static final String EXTRA_NAME = "name";
    // The picker's scan window: a device not found by then is not in reach.
    private static final long MAX_LOADING_TIME_MILLS = 60 * 1000;

    /**
     * True while a connect screen exists, so a further tap or the tile does not start another.
     */
    public static boolean isActive = false;

    private DeviceListPresenter mPresenter;
    private Handler mHandler;
    private String mMac;
    /**
     * Set once a matching device is found. It keeps later list updates from connecting again and
     * lets connect status finish the screen.
     */
    private boolean mConnecting = false;

    public static void show(Context context, Bundle args) {
        Intent intent = new Intent(context, NFCLoadingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared only in onDestroy, so it stays true while the timer or a connect is still
        // running.
        isActive = true;
        DrariRoActivityManager.getInstance().put(NFC, this);
        // Without a mac extra mMac stays null and no device ever matches, so only the timer ends
        // the screen.
        mMac = getIntent().getStringExtra(EXTRA_MAC);
        Log.p(TAG, "onCreate", " mac=" + mMac);
        setContentView(createProgressView(getIntent().getStringExtra(EXTRA_NAME)));

        mHandler = new Handler();
        // The timeout only calls finish, and the cleanup happens in onDestroy. onDestroy also
        // cancels this callback when another path finishes first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "device not connected in time");
                finish();
            }
        }, MAX_LOADING_TIME_MILLS);

        mPresenter = new DeviceListPresenter(this, false);
        // The listener is registered before startScan, so the first updates of the scan are not
        // missed.
        mPresenter.registerUpdateListener(this);
        mPresenter.startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        DrariRoActivityManager.getInstance().remove(NFC);
        // null removes every pending callback and message of this handler, the timeout included.
        mHandler.removeCallbacksAndMessages(null);
        mPresenter.unregisterUpdateListener(this);
        mPresenter.release();
        // Cleared so that a late onFoundUpdate after destruction does nothing.
        mPresenter = null;
    }

    private LinearLayout createProgressView(String name) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(this));
        TextView nameView = new TextView(this);
        nameView.setText(name);
        layout.addView(nameView);
        return layout;
    }

    private boolean isTappedDevice(DrariRoDevice device) {
        // The tag may carry the Wi-Fi or the Bluetooth address of the device.
        return device.getType() == DeviceType.MIPLAY && mMac != null
                && (mMac.equalsIgnoreCase(device.getWifiMac()) || mMac.equalsIgnoreCase(device.getBleMac()));
    }

    @Override
    public void onUpdateConnectStatus(int type, String code) {
        Log.i(TAG, "connect status: " + type + ", code: " + code);
        // 2 is connected and 3 stopped; either way the connect of this screen is over.
        if (mConnecting && (type == 2 || type == 3)) {
            finish();
        }
    }

    @Override
    public void onUpdateDeviceList(ArrayList<DrariRoDevice> deviceList) {
        // isFinishing keeps a connect from starting after the timeout has already called finish.
        if (mConnecting || deviceList == null || isFinishing()) {
            return;
        }
        for (DrariRoDevice device : deviceList) {
            if (isTappedDevice(device)) {
                Log.p(TAG, "connect tapped device", device.toString());
                mConnecting = true;
                // mConnecting is set first, so a list update that arrives during the connect
                // returns early. For a list holding a DLNA device and a matching MiPlay device,
                // only the MiPlay one is connected, and the search stops there.
                mPresenter.connect(device, this);
                return;
            }
        }
    }

    @Override
    public void onFoundUpdate() {
        if (mPresenter != null) {
            mPresenter.getDisplayDeviceList();
        }
    }

    @Override
    public void onScanning() {
        // The progress view is already up.
    }

    @Override
    public void onOpenBtAndWifi(OpenBtAndWifiCallback callback) {
        // The user has already agreed to turn them on (OpenWifiBleActivity); they may still be
        // starting.
        callback.onConfirm();
    }
}
