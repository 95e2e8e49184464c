/*
 * Builds the scan dialog from an inflated layout whose message text is chosen by
 * MiuiSdk.isInternational(), adds the base class's default negative button and a help neutral
 * button, and keeps the dialog open on a tap outside it.
 */
package com.drariro.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drariro.service.R;
import com.drariro.util.MiuiSdk;

import miui.app.AlertDialog;

public class ScanDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View inView = View.inflate(getActivity(), R.layout.view_scan, null);
        ((TextView) inView.findViewById(R.id.info_scan)).setText(
                MiuiSdk.isInternational() ? R.string.dialog_scan_message :
                        R.string.dialog_scan_message_china
        );
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setView(inView);

        setDefaultNegative(b);
        setNeutral(b, R.string.dialog_show_help);

        AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Type key scan, distinct from the privacy and request_permission keys of the sibling dialogs.
     */
    @Override
    public String getDialogType() {
        return "scan";
    }
}
