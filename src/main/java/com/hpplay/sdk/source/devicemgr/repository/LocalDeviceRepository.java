/*
 * Backs DeviceRepository with a LocalDeviceHandler running on its own HandlerThread, created in
 * the constructor. Syncs are queued to that thread, and the handler reports the loaded list to the
 * listener from there. Adds, removes and clears call the handler directly on the caller's thread.
 * After release the handler is null, so getServiceInfos returns null and sync, remove and clear do
 * nothing.
 */
package com.hpplay.sdk.source.devicemgr.repository;

import android.content.Context;
import android.os.HandlerThread;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;
import com.hpplay.sdk.source.devicemgr.handler.LocalDeviceHandler;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.List;

public class LocalDeviceRepository implements DeviceRepository {
    private static final String TAG = "LocalDeviceRepository";
    private Context context;
    private LocalDeviceHandler handler;

    public LocalDeviceRepository(Context context) {
        this.context = context;
        initHandler();
    }

    /**
     * The thread is started before getLooper is called, because a HandlerThread has no looper
     * until it runs.
     */
    private void initHandler() {
        HandlerThread handlerThread = new HandlerThread(LocalDeviceHandler.TAG);
        handlerThread.start();
        this.handler = new LocalDeviceHandler(handlerThread.getLooper());
    }

    @Override // com.hpplay.sdk.source.devicemgr.repository.DeviceRepository
    public List<LelinkServiceInfo> getServiceInfos() {
        LocalDeviceHandler localDeviceHandler = this.handler;
        if (localDeviceHandler != null) {
            return localDeviceHandler.getServiceInfos();
        }
        return null;
    }

    @Override // com.hpplay.sdk.source.devicemgr.repository.DeviceRepository
    public void setListener(DeviceBrowser.DeviceListener deviceListener) {
        // The handler is used without a null check here, so this must be called before release.
        this.handler.setListener(deviceListener);
    }

    /**
     * Each entry is merged and saved separately, so n entries cost n reads and writes of the
     * stored value. As with setListener, this must be called before release.
     */
    @Override // com.hpplay.sdk.source.devicemgr.repository.DeviceRepository
    public void addServiceInfos(LelinkServiceInfo... lelinkServiceInfoArr) {
        for (LelinkServiceInfo lelinkServiceInfo : lelinkServiceInfoArr) {
            this.handler.addOrUpdateServiceInfo(lelinkServiceInfo);
        }
    }

    @Override // com.hpplay.sdk.source.devicemgr.repository.DeviceRepository
    public void syncDevices() {
        LogBridge.logInfo(TAG, "syncDevices LocalDeviceHandler:" + this.handler);
        LocalDeviceHandler localDeviceHandler = this.handler;
        if (localDeviceHandler == null) {
            return;
        }
        // The flag is carried in the message but does not change the read.
        localDeviceHandler.requestSync(false);
    }

    @Override // com.hpplay.sdk.source.devicemgr.repository.DeviceRepository
    public void removeServiceInfos(LelinkServiceInfo... lelinkServiceInfoArr) {
        LocalDeviceHandler localDeviceHandler = this.handler;
        if (localDeviceHandler == null) {
            return;
        }
        localDeviceHandler.removeServiceInfos(lelinkServiceInfoArr);
    }

    @Override // com.hpplay.sdk.source.devicemgr.repository.DeviceRepository
    public void clearServiceInfos() {
        LocalDeviceHandler localDeviceHandler = this.handler;
        if (localDeviceHandler == null) {
            return;
        }
        localDeviceHandler.clearServiceInfos();
    }

    @Override // com.hpplay.sdk.source.devicemgr.repository.DeviceRepository
    public void release() {
        LocalDeviceHandler localDeviceHandler = this.handler;
        if (localDeviceHandler != null) {
            localDeviceHandler.release();
            this.handler = null;
        }
    }
}
