/*
 * Reads and switches on the default Bluetooth adapter, catching any exception so callers get false
 * or a logged error instead of a crash.
 */
package com.drariro.util;

import android.bluetooth.BluetoothAdapter;

public class BleUtil {
    private static final String TAG = "ML::BleUtil";

    public static boolean isBleEnabled() {
        try {
            // A device without Bluetooth yields a null adapter, and the resulting exception is
            // caught and reported as disabled.
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void openBle() {
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!defaultAdapter.isEnabled()) {
                defaultAdapter.enable();
            }
        } catch (Exception e) {
            Log.e(TAG, "catch openBle error: " + e.getMessage());
        }
    }
}
