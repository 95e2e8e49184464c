/*
 * Builds the alert dialog shown when a permission is needed: a fixed title and message from
 * resources, the base class's default negative button and a labelled positive button, tagged with
 * the type request_permission.
 */
package com.drariro.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.drariro.service.R;

import miui.app.AlertDialog;

public class PermissionRejectDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_miplay_permission_title)
                .setMessage(R.string.dialog_miplay_permission_message);

        setDefaultNegative(b);
        setPositive(b, R.string.dialog_miplay_permission_positive);

        return b.create();
    }

    @Override
    public String getDialogType() {
        return "request_permission";
    }
}
