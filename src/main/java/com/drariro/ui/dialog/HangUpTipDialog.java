/*
 * Shows a plain confirmation with a title, a message and default cancel and OK buttons; presses go
 * through the base class tracking and listeners under the hang-up tip type.
 */
package com.drariro.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.drariro.service.R;

import miui.app.AlertDialog;

public class HangUpTipDialog extends BaseDialogFragment {
    @Override
    public String getDialogType() {
        return TYPE_HANG_UP_TIP;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hang_up_alert_dialog_title)
                .setMessage(R.string.hang_up_alert_dialog_content);
        setDefaultNegative(builder);
        setDefaultPositive(builder);
        return builder.create();
    }
}
