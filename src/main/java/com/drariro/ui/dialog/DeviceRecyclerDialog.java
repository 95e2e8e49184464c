/*
 * Shows the device-list dialog: a RecyclerView backed by an adapter over this fragment's own list,
 * a title counting the devices, and cancel and help buttons. The list and item listener can be
 * updated before or after the dialog is built. Before, the values are kept and picked up by
 * onCreateDialog; after, the adapter and title are refreshed in place.
 */
package com.drariro.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.activity.adapter.DeviceAdapter;
import com.drariro.ui.view.LinkRecyclerView;

import java.util.ArrayList;

import miui.app.AlertDialog;

public class DeviceRecyclerDialog extends BaseDialogFragment {
    /**
     * Owned here and shared by reference with the adapter, so it is changed in place rather than
     * replaced.
     */
    private ArrayList<DrariRoDevice> mDeviceList = new ArrayList<>();
    private DeviceAdapter.OnItemClickListener mListener;
    private AlertDialog mDialog;
    private LinkRecyclerView mDeviceRv;
    private DeviceAdapter mDeviceAdapter;
    private boolean mOnlyContent;

    public static final String PARAM_ONLY_CONTENT = "isOnlyContent";

    @Override
    public String getDialogType() {
        return TYPE_DEVICE_LIST;
    }

    /**
     * Returns "" for a null argument; otherwise the title is formatted with the size of
     * mDeviceList, so three devices pass 3 into the title string.
     */
    private String formatTitleWithDeviceList(ArrayList<DrariRoDevice> list) {
        if (list == null) {
            return "";
        }

        Context appCtx = DrariRoApplication.getAppContext();
        return appCtx.getString(R.string.dialog_select_tv, mDeviceList.size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set before the fragment is created, because getArguments is read
        // without a null check.
        mOnlyContent = args.getBoolean(PARAM_ONLY_CONTENT);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.view_device_list, null);
        mDeviceRv = (LinkRecyclerView) view.findViewById(R.id.device_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mDeviceRv.setLayoutManager(llm);
        mDeviceAdapter = new DeviceAdapter(getActivity(), mDeviceList, mOnlyContent);
        mDeviceRv.setAdapter(mDeviceAdapter);

        if (mListener != null) {
            mDeviceAdapter.setOnItemClickListener(mListener);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(formatTitleWithDeviceList(mDeviceList))
                .setView(view)
                .setCancelable(false);
        setDefaultNegative(builder);
        setNeutral(builder, R.string.dialog_show_help);

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);

        return mDialog;
    }

    /**
     * Rebinds all rows without changing the list, e.g. after device states change.
     */
    public void refreshDeviceListState() {
        if (mDeviceAdapter != null) {
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(DeviceAdapter.OnItemClickListener listener) {
        mListener = listener;
        if (mDeviceAdapter != null) {
            mDeviceAdapter.setOnItemClickListener(mListener);
        }
    }

    public void updateDeviceList(ArrayList<DrariRoDevice> list) {
        // Copies the entries, so later changes to the caller's list don't affect the rows; a null
        // argument leaves the list empty.
        mDeviceList.clear();
        if (list != null) {
            mDeviceList.addAll(list);
        }

        // Before the dialog is built only the list changes, and onCreateDialog reads it then.
        if (mDialog != null) {
            mDialog.setTitle(formatTitleWithDeviceList(mDeviceList));
            if (mDeviceAdapter != null) {
                mDeviceAdapter.notifyDataSetChanged();
            }
        }
    }
}
