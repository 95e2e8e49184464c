/*
 * Turns Wi-Fi display status broadcasts into cast events, reading display and scan state from
 * WifiDisplayAdmin. The previous display state is kept in a field, so a drop to none counts as a
 * failure or a stop depending on the prior broadcast. A device record built from the active
 * display goes to DrariRoCastManager or the connect callback. While idle and scanning, the scanned
 * displays are forwarded to DeviceManager.
 */
package com.miui.wifidisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.WifiDisplay;
import android.os.RemoteException;

import com.drariro.api.v1.aidl.IMcsMiracastConnectCallback;
import com.drariro.client.service.DrariRoApiCallback;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.util.Log;

/**
 * miracast传屏的状态监听广播
 */
public class MiracastReceiver extends BroadcastReceiver {
    private static final String TAG = "ML::MiracastReceiver";

    /**
     * Display state from the previous broadcast, starting at 0; compared with the new state to
     * tell a failed attempt (1 to 0) from an ended session (2 to 0).
     */
    private int mCurrentWifiDisplayState = 0; // none

    // 传屏状态改变的广播
    public static final String WFD_STATUS_CHANGE_ACTION = "android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED";

    /**
     * Skips silently when no connect callback is registered; a remote failure is printed, not
     * rethrown.
     */
    private void notifyMiracastConnecting(String mac){
        try {
            IMcsMiracastConnectCallback miracastConnectCallback = DrariRoApiCallback.getInstance().getMiracastConnectCallback();
            if (miracastConnectCallback != null){
                miracastConnectCallback.onConnecting(mac);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiDisplayAdmin wfdAdmin = WifiDisplayAdmin.getInstance();
        String action = intent.getAction();
        Log.i(TAG, "onReceive: " + action);
        if (action.equals(WFD_STATUS_CHANGE_ACTION)) {
            int displayState = wfdAdmin.getActiveDisplayState();
            int scanState = wfdAdmin.getScanState();

            Log.d(TAG, "miracast state: display=" + displayState + ", scan=" + scanState);

            WifiDisplay display = wfdAdmin.getActiveDisplay();

            DrariRoDevice device = null;
            // With no active display, the device gets empty id, MAC and name strings rather than
            // nulls.
            if (display == null) {
                device = new DrariRoDevice("", DeviceType.MIRACAST);
                device.setP2pMac("");
                device.setName("");
            } else {
                device = new DrariRoDevice(display.getDeviceAddress(), DeviceType.MIRACAST);
                device.setP2pMac(display.getDeviceAddress());
                device.setName(display.getDeviceName());
            }
            switch (displayState) {
                case 0: // none
                    // Example: broadcasts with states 1 then 0 report onFail; 2 then 0 report
                    // onStop; 0 then 0 reports nothing.
                    if (mCurrentWifiDisplayState == 1) {
                        DrariRoCastManager.getInstance().onFail(device);
                    } else if (mCurrentWifiDisplayState == 2) {
                        DrariRoCastManager.getInstance().onStop(device);
                    }
                    break;

                case 1: // connecting
                    notifyMiracastConnecting(device.getP2pMac());
                    break;

                case 2: // connected
                    DrariRoCastManager.getInstance().onStart(device);
                    break;
            }
            // Saved on every status broadcast, including states outside 0 to 2 that the switch
            // ignores.
            mCurrentWifiDisplayState = displayState;

            if (displayState == 0) {
                if (scanState == 1) {
                    WifiDisplay[] wifiDisplays = wfdAdmin.getDisplays();
                    DeviceManager.getsInstance().updateMiracastDevice(wifiDisplays);
                }
            }
        }
    }
}
