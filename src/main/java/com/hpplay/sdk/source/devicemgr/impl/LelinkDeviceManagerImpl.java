/*
 * Implements DeviceBrowser for remembered devices by forwarding each call to a
 * LocalDeviceRepository created with the given context. start asks for a read from storage that
 * reports to the listener on the repository's own thread, so the listener should be set before
 * start. Adding and removing devices persist at once, while stop clears only the in-memory list.
 */
package com.hpplay.sdk.source.devicemgr.impl;

import android.content.Context;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;
import com.hpplay.sdk.source.devicemgr.repository.LocalDeviceRepository;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LelinkDeviceManagerImpl implements DeviceBrowser {
    private static final String TAG = "LelinkDeviceManagerImpl";
    private Context context;
    private DeviceBrowser.DeviceListener listener;
    private LocalDeviceRepository repository;
    private List<LelinkServiceInfo> serviceInfos = new CopyOnWriteArrayList();

    public LelinkDeviceManagerImpl(Context context) {
        this.context = context;
        this.repository = new LocalDeviceRepository(this.context);
    }

    @Override // com.hpplay.sdk.source.browse.discovery.DeviceBrowser
    public void start() {
        this.repository.syncDevices();
    }

    @Override // com.hpplay.sdk.source.browse.discovery.DeviceBrowser
    public void setListener(DeviceBrowser.DeviceListener deviceListener) {
        this.repository.setListener(deviceListener);
    }

    @Override // com.hpplay.sdk.source.browse.discovery.DeviceBrowser
    public void addDevices(LelinkServiceInfo... lelinkServiceInfoArr) {
        this.repository.addServiceInfos(lelinkServiceInfoArr);
    }

    @Override // com.hpplay.sdk.source.browse.discovery.DeviceBrowser
    public void stop() {
        // The stored value is untouched, so the next start brings the devices back.
        this.repository.clearServiceInfos();
    }

    @Override // com.hpplay.sdk.source.browse.discovery.DeviceBrowser
    public void removeDevices(LelinkServiceInfo... lelinkServiceInfoArr) {
        this.repository.removeServiceInfos(lelinkServiceInfoArr);
    }
}
