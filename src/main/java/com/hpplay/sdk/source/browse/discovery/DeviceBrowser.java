/*
 * Contract for a device browser that is started and stopped and takes a listener.
 * LelinkServiceInfo entries can be added or removed, and callbacks report additions and sync with
 * a count and a list.
 */
package com.hpplay.sdk.source.browse.discovery;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public interface DeviceBrowser {

    int MODE_SINGLE = 0;
    int MODE_MULTI = 1;

    int KIND_NONE = 0;
    int KIND_ALL = 1;

    void start();

    void setListener(DeviceListener mListener);

    void addDevices(LelinkServiceInfo... infos);

    void stop();

    void removeDevices(LelinkServiceInfo... infos);

    interface DeviceListener {
        void onAddDevice(LelinkServiceInfo... infos);

        void onSync(int count, List<LelinkServiceInfo> infos);
    }

}
