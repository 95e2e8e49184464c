/*
 * Shows a no-device message chosen by region, with HTML markup and clickable links, plus cancel
 * and retry buttons; outside taps don't dismiss it.
 */
package com.drariro.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.MiuiSdk;

import miui.app.AlertDialog;

public class DeviceNoneDialog extends BaseDialogFragment {
    private TextView mInfoTv;

    @Override
    public String getDialogType() {
        return TYPE_DEVICE_NONE;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.view_no_deivce, null);
        mInfoTv = (TextView) view.findViewById(R.id.info_no_device);
        int msgId;
        Context appCtx = DrariRoApplication.getAppContext();
        // International builds get one message and all others get the second variant.
        if (MiuiSdk.isInternational()) {
            msgId = R.string.dialog_no_device_message;
        } else {
            msgId = R.string.dialog_no_device_message_china;
        }

        String message = appCtx.getString(msgId);
        // Html.fromHtml turns the string's markup into styled text, and its links become spans.
        mInfoTv.setText(Html.fromHtml(message));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view);
        setDefaultNegative(builder);
        setPositive(builder, R.string.dialog_retry);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mInfoTv != null) {
            // Done in onStart, after the dialog view exists, so link spans in the message respond
            // to taps; the null check skips this when no view was built.
            mInfoTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
