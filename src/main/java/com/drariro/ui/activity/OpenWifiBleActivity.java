/*
 * Shows OpenWifiBleDialog and, on confirm, turns on Bluetooth and Wi-Fi. When the pending type is
 * NFC, it then hands the pending bundle on to NFCLoadingActivity. The type and bundle arrive in
 * the start intent; other types lead nowhere, and either button finishes the screen. It is
 * registered under OPEN_WIFI while it exists.
 */
package com.drariro.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drariro.ui.dialog.BaseDialogFragment;
import com.drariro.ui.dialog.OpenWifiBleDialog;
import com.drariro.util.BleUtil;
import com.drariro.util.Log;
import com.drariro.util.WifiUtil;

/**
 * Asks to turn on Bluetooth and Wi-Fi before an NFC connect, which needs both.
 */
public class OpenWifiBleActivity extends BaseActivity {
    private static final String TAG = "ML::OpenWifiBleActivity";

    private int mPendingType;
    private Bundle mPendingArgs;

    public static void show(Context context, int type, Bundle args) {
        Intent intent = new Intent(context, OpenWifiBleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PENDING_KEY, type);
        intent.putExtra(EXTRA_PENDING_VALUE, args);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type reads as IDLE, so confirming then only turns the radios on.
        mPendingType = getIntent().getIntExtra(EXTRA_PENDING_KEY, IDLE);
        mPendingArgs = getIntent().getBundleExtra(EXTRA_PENDING_VALUE);
        Log.i(TAG, "onCreate, pending type: " + mPendingType);
        DrariRoActivityManager.getInstance().put(OPEN_WIFI, this);

        OpenWifiBleDialog dialog = new OpenWifiBleDialog();
        dialog.setOnPositiveClickListener(new BaseDialogFragment.OnDialogClickListener() {
            @Override
            public void onClick() {
                BleUtil.openBle();
                // The NFC screen is started right after, without waiting for the radios; its scan
                // and 60-second timer give them time to come up.
                WifiUtil.openWifi();
                if (mPendingType == NFC) {
                    NFCLoadingActivity.show(OpenWifiBleActivity.this, mPendingArgs);
                }
                finish();
            }
        });
        dialog.setOnNegativeClickListener(new BaseDialogFragment.OnDialogClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        dialog.show(getFragmentManager());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrariRoActivityManager.getInstance().remove(OPEN_WIFI);
    }
}
