/*
 * Builds a message-only dialog with a default cancel button and a custom positive button; each
 * press goes through the base class tracking and listeners under the Wi-Fi/BLE type.
 */
package com.drariro.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.drariro.service.R;

import miui.app.AlertDialog;

public class OpenWifiBleDialog extends BaseDialogFragment {
    @Override
    public String getDialogType() {
        return TYPE_WIFI_BLE;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_scanning_precondition);
        setDefaultNegative(builder);
        setPositive(builder, R.string.dialog_open_wifi_bt);
        return builder.create();
    }
}
