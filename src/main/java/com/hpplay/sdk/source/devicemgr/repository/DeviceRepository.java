/*
 * Contract for a device store: read, add, remove and clear entries, trigger a sync reported to a
 * listener, and release its resources.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;

import java.util.List;

public interface DeviceRepository {
    List<LelinkServiceInfo> getServiceInfos();

    void addServiceInfos(LelinkServiceInfo... lelinkServiceInfoArr);

    void clearServiceInfos();

    void release();

    void removeServiceInfos(LelinkServiceInfo... lelinkServiceInfoArr);

    void setListener(DeviceBrowser.DeviceListener deviceListener);

    void syncDevices();
}
