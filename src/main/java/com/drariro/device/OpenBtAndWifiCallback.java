/*
 * Single callback run when the user agrees to turn on Bluetooth and Wi-Fi.
 */
package com.drariro.device;

public interface OpenBtAndWifiCallback {
    void onConfirm();
}
