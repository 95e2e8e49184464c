/*
 * Single shared gateway to a DeviceBrowser created by ChannelInteractiveFactory. The inner browser
 * is created by load only after enableAuth has been called, and once created it is kept. Until
 * then, setListener, addDevices, deleteDevices and syncDevices only log. Callers therefore call
 * enableAuth, then load, then setListener and syncDevices, as BrowserManager does.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;
import com.hpplay.sdk.source.factory.ChannelInteractiveFactory;
import com.hpplay.sdk.source.util.LogBridge;

public class LelinkDeviceManagerProxy {
    private static final String IMPL_CLASS_NAME = "com.hpplay.sdk.source.devicemgr.impl.LelinkDeviceManagerImpl";
    private static final String TAG = "LelinkDeviceManager";

    /**
     * Set by enableAuth and never cleared; load checks it before creating the browser.
     */
    private boolean authSuccess;
    private DeviceBrowser deviceManager;

    /**
     * 单例持有类
     */
    private static class InstanceHolder {
        /**
         * The holder class defers building the instance until getInstance first touches it.
         */
        private static final LelinkDeviceManagerProxy INSTANCE = new LelinkDeviceManagerProxy();
    }

    /**
     * 获取LelinkDeviceManagerProxy实例
     */
    public static LelinkDeviceManagerProxy getInstance() {
        synchronized (LelinkDeviceManagerProxy.class) {
            return InstanceHolder.INSTANCE;
        }
    }

    private LelinkDeviceManagerProxy() {

    }

    /**
     * 加载LelinkDeviceManager
     */
    public void load(Context context) {

        // Returns early once loaded, so repeated calls keep the first browser and the context it
        // was built with.
        if (deviceManager != null) {
            LogBridge.logInfo(TAG, "loadLelinkDeivceManager is initialized");
            return;
        }
        if (authSuccess) {
            deviceManager = ChannelInteractiveFactory.createDeviceManager(context);
        } else {
            LogBridge.logInfo(TAG, "loadLelinkDeivceManager error:isAuthSuccess is false");
        }
    }

    /**
     * A listener passed before load is only logged and lost, so it must be set again after load.
     */
    public void setListener(DeviceBrowser.DeviceListener deviceListener) {
        if (deviceManager != null) {
            deviceManager.setListener(deviceListener);
        } else {
            LogBridge.logInfo(TAG, "setListener mLelinkDeviceManager is null");
        }
    }

    public void addDevices(LelinkServiceInfo... infos) {
        if (deviceManager != null) {
            LogBridge.logInfo(TAG, "addDevices");
            deviceManager.addDevices(infos);
        } else {
            LogBridge.logInfo(TAG, "addDevices mLelinkDeviceManager is null");
        }
    }

    /**
     * Only sets the flag; load must still be called to create the browser.
     */
    public void enableAuth() {
        authSuccess = true;
    }

    public void deleteDevices(LelinkServiceInfo... infos) {
        if (deviceManager != null) {
            LogBridge.logInfo(TAG, "deleteDevices");
            deviceManager.removeDevices(infos);
        } else {
            LogBridge.logInfo(TAG, "deleteDevices mLelinkDeviceManager is null");
        }
    }

    /**
     * Starts the inner browser, whose results reach the listener given to setListener.
     */
    public void syncDevices() {
        if (deviceManager != null) {
            LogBridge.logInfo(TAG, "syncDevices");
            deviceManager.start();
        } else {
            LogBridge.logInfo(TAG, "syncDevices mLelinkDeviceManager is null");
        }
    }

    public void onStop() {
    }
}
