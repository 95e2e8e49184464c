/*
 * Listens for one broadcast action and, when it arrives, asks the shared admin instance to
 * disconnect the current device; any other action is only logged.
 */
package com.drariro.ui.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drariro.util.Log;
import com.miui.miplay.MiPlayAdmin;

public class DrariRoUiReceiver extends BroadcastReceiver {
    private static final String TAG = "ML::DrariRoUiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "receive action: " + action);

        // The constant is compared first, so a null action just fails the test.
        if ("com.xiaomi.miplay.client.action.DISCONNECT_WIFIDISPLAY".equals(action)) {
            MiPlayAdmin.getInstance().disconnectDevice();
        }
    }
}
