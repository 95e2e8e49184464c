/*
 * Binds a list of devices into RecyclerView rows. Each row shows the device name, optional debug
 * details, either a summary or a recently-connected line, and a spinner or retry text chosen by
 * the device state. Debug mode, text direction and the summary-only layout are fixed once in the
 * constructor. The list is held by reference, so a caller that changes that same list and then
 * calls notifyDataSetChanged sees the new rows. Row taps go to an optional listener, which may be
 * set before or after rows are bound.
 */
package com.drariro.ui.activity.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.setting.DebugModeFragment;

import java.util.List;
import java.util.Locale;

public class DeviceAdapter extends RecyclerView.Adapter {
    private boolean mDebugMode;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it live, so it must
     * not be null.
     */
    private List<DrariRoDevice> mDataList;
    private OnItemClickListener mListener;
    private boolean mRtl;
    private boolean mOnlyContent;

    private Activity mActivity;

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Rows are recycled, so every view below gets its text or visibility set in both branches;
        // leaving one out would show stale state from a previously bound device.
        final DrariRoDevice device = mDataList.get(position);
        DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
        // A fresh listener per bind captures this row's position and device; mListener is read at
        // click time, so a listener set after binding still receives taps.
        deviceHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(position, device);
                }
            }
        });

        String itemName;
        if (mDebugMode) {
            // Debug mode appends the type description, e.g. name "TV" with description "box" shows
            // as "TV(box)", and fills four lines of key, ip, wifiMac and sort key below it.
            itemName = device.getName() + "(" + device.getType().getDesc() + ")";
            String debugInfo = "key=" + device.getKey() + "\n"
                    + "ip=" + device.getIp() + "\n"
                    + "wifiMac=" + device.getWifiMac() + "\n"
                    + "sort=" + device.getSortKey();
            deviceHolder.debugTv.setText(debugInfo);
            deviceHolder.debugTv.setVisibility(View.VISIBLE);
        } else {
            itemName = device.getName();
            deviceHolder.debugTv.setText("");
            deviceHolder.debugTv.setVisibility(View.GONE);
        }
        deviceHolder.nameTv.setText(itemName);
        // In summary-only mode the descriptive line is hidden and summaryTv is shown; its text is
        // not set here.
        if (mOnlyContent) {
            deviceHolder.descTv.setVisibility(View.GONE);
            deviceHolder.summaryTv.setVisibility(View.VISIBLE);
        } else {
            deviceHolder.summaryTv.setVisibility(View.GONE);
            long lastConnectTime = device.getConnectTime();
            // A connect time of zero or less counts as never connected, so the line is hidden.
            if (lastConnectTime > 0) {
                deviceHolder.descTv.setText(R.string.dialog_recent_connected);
                deviceHolder.descTv.setVisibility(View.VISIBLE);
            } else {
                deviceHolder.descTv.setVisibility(View.GONE);
            }
        }
        // Gravity is set explicitly from the RTL flag, which was computed from the default locale
        // at construction.
        if (mRtl) {
            deviceHolder.nameTv.setGravity(Gravity.RIGHT);
            deviceHolder.descTv.setGravity(Gravity.RIGHT);
            deviceHolder.summaryTv.setGravity(Gravity.RIGHT);
        } else {
            deviceHolder.nameTv.setGravity(Gravity.LEFT);
            deviceHolder.descTv.setGravity(Gravity.LEFT);
            deviceHolder.summaryTv.setGravity(Gravity.LEFT);
        }
        deviceHolder.loadingPb.setVisibility(View.GONE);
        deviceHolder.stateTv.setVisibility(View.GONE);
        // State 1 shows only the spinner and state 3 only the retry text; any other value hides
        // both, matching the reset just above.
        switch (device.getState()) {
            case 1:
                deviceHolder.loadingPb.setVisibility(View.VISIBLE);
                deviceHolder.stateTv.setVisibility(View.GONE);
                break;
            case 3:
                deviceHolder.loadingPb.setVisibility(View.GONE);
                deviceHolder.stateTv.setVisibility(View.VISIBLE);
                deviceHolder.stateTv.setText(getString(R.string.dialog_connect_retry));
                break;
            default:
                deviceHolder.loadingPb.setVisibility(View.GONE);
                deviceHolder.stateTv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Uses the application context rather than mActivity, so string lookups don't depend on the
     * adapter's activity.
     */
    private String getString(int id) {
        return DrariRoApplication.getAppContext().getResources().getString(id);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row its layout params.
        return new DeviceViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.rv_device_item, parent, false));
    }

    public DeviceAdapter(Activity activity, List<DrariRoDevice> dataList, boolean onlyContent) {
        mOnlyContent = onlyContent;
        // Read once, so changing the debug setting has no effect on an adapter that already
        // exists.
        mDebugMode = DebugModeFragment.isDeviceListDebug();
        int directionality = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        mRtl = directionality == View.LAYOUT_DIRECTION_RTL;
        mActivity = activity;
        mDataList = dataList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, DrariRoDevice device);
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTv;
        public TextView debugTv;
        public TextView summaryTv;
        public TextView descTv;
        public ProgressBar loadingPb;
        public TextView stateTv;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(R.id.tv_device_name);
            loadingPb = (ProgressBar) itemView.findViewById(R.id.im_connecting);
            stateTv = (TextView) itemView.findViewById(R.id.tt_connect_info);
            debugTv = (TextView) itemView.findViewById(R.id.tv_device_debug);
            summaryTv = (TextView) itemView.findViewById(R.id.tv_device_summary);
            descTv = (TextView) itemView.findViewById(R.id.device_desc);
        }
    }
}
