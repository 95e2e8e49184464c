/*
 * Turns Wi-Fi system broadcasts into calls on one WifiStateReceiverDelegate. A network-state
 * change maps each NetworkInfo.State to a connection callback. An enable-state change maps to
 * onWifiEnabled or onWifiDisabled. setDelegate has to be called before any broadcast arrives,
 * because onReceive calls mDelegate directly.
 */
package com.drariro.client.service.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStateReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiStateReceiver";
    private WifiStateReceiverDelegate mDelegate = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.getAction());
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Any other state, such as UNKNOWN, falls to default and triggers no callback.
            switch (info.getState()) {
                case SUSPENDED:
                    mDelegate.onWifiSuspended();
                    break;
                case DISCONNECTED:
                    mDelegate.onWifiDisconnected();
                    break;
                case CONNECTED:
                    mDelegate.onWifiConnected();
                    break;
                case DISCONNECTING:
                    mDelegate.onWifiDisconnecting();
                    break;
                case CONNECTING:
                    mDelegate.onWifiConnecting();
                    break;
                default:
            }
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing extra defaults to WIFI_STATE_DISABLED and so reports onWifiDisabled. The
            // in-between values DISABLING and ENABLING, and UNKNOWN, match neither branch and are
            // ignored.
            int supplicantState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            if (supplicantState == WifiManager.WIFI_STATE_DISABLED) {
                mDelegate.onWifiDisabled();
            } else if (supplicantState == WifiManager.WIFI_STATE_ENABLED) {
                mDelegate.onWifiEnabled();
            }
        }
    }

    public void setDelegate(WifiStateReceiverDelegate delegate) {
        mDelegate = delegate;
    }
}
