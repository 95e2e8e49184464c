/*
 * Handles the endpoint-found broadcast by checking, in order, a discovery-type bit, platform
 * support, a non-empty mac, whether a loading screen is already active, mirroring, cast conditions
 * and privacy consent. It then opens one of three screens, passing each the same bundle of mac,
 * name and disctype. A failed check logs or toasts and returns, so a check runs only when every
 * earlier one has passed.
 */
package com.drariro.ui.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.drariro.data.PrefWrapper;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.activity.NFCLoadingActivity;
import com.drariro.ui.activity.OpenWifiBleActivity;
import com.drariro.ui.activity.PrivacyDialogActivity;
import com.drariro.util.BleUtil;
import com.drariro.util.CastCondition;
import com.drariro.util.CommonUtil;
import com.drariro.util.Log;
import com.drariro.util.MiuiSdk;
import com.drariro.util.WifiUtil;

public class DrariRoStartupReceiver extends BroadcastReceiver {
    private static final String TAG = "ML::DrariRoStartup";
    private static final String ACTION_NFC_DEVICE_FOUND = "com.xiaomi.mi_connect_service.mi_play_endpoint_found";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "receive action: " + action);

        if (ACTION_NFC_DEVICE_FOUND.equals(action)) {
            int discType = intent.getIntExtra("disctype", 0);

            // Only bit 2 (value 4) matters: disctype 6 gives 6 & 4 = 4 and is handled, while
            // disctype 3 gives 0 and is only logged.
            if ((discType & (1 << 2)) != 0) {
                if (!MiuiSdk.supportMiPlay()) {
                    Log.e(TAG, "MiPlay not support, ignore");
                    return;
                }

                String mac = intent.getStringExtra("mac");
                if (TextUtils.isEmpty(mac)) {
                    Log.e(TAG, "nfc device mac is empty, ignore");
                    return;
                }

                // The name may be null; it is stored in the bundle as is.
                String deviceName = intent.getStringExtra("name");
                Bundle bundle = new Bundle();
                bundle.putString("mac", mac);
                bundle.putString("name", deviceName);
                bundle.putInt("disctype", discType);

                // A static flag on the loading activity keeps a second broadcast from starting
                // another connection while one is already shown.
                if (NFCLoadingActivity.isActive) {
                    Log.i(TAG, "nfc connecting, ignore");
                } else {
                    Log.i(TAG, "start nfc connect");
                    if (CommonUtil.isMirrorDisplaying()) {
                        Toast.makeText(context, R.string.casting_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    int result = CastCondition.checkCastCondition();
                    // Any non-zero result is a failed condition; toastInvalidCondition reports it
                    // to the user.
                    if (result != 0) {
                        CastCondition.toastInvalidCondition(result);
                        return;
                    }

                    Context appCtx = DrariRoApplication.getAppContext();
                    // Consent is checked before radio state, so the privacy screen comes first and
                    // receives the same bundle with mode 2.
                    if (!PrefWrapper.isCTAAgreed(appCtx)) {
                        // NFC启动默认强行弹框
                        PrivacyDialogActivity.show(context, 2, bundle);
                        return;
                    }

                    // True only when both Wi-Fi and BLE are enabled; otherwise the screen for
                    // turning them on is shown with the same bundle and mode 2.
                    boolean permissionGranted = false;
                    if (WifiUtil.isWifiEnabled(context) && BleUtil.isBleEnabled()) {
                        permissionGranted = true;
                    }

                    if (permissionGranted) {
                        NFCLoadingActivity.show(context, bundle);
                    } else {
                        OpenWifiBleActivity.show(context, 2, bundle);
                    }
                }

            } else {
                Log.d(TAG, "not nfc type: " + discType);
            }
        }
    }
}
