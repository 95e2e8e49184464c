/*
 * Holds one process-wide instance that stores three listener references for other code to fetch
 * later: a scan-list callback, a Miracast connect callback and an open-Miracast listener. The
 * setters and getters only store and return references and never invoke them. Only the connect
 * callback is volatile and is read and written under the instance lock; the other two fields are
 * plain and unsynchronized.
 */
package com.drariro.client.service;

import com.drariro.api.v1.aidl.IMcsMiracastConnectCallback;
import com.drariro.api.v1.aidl.IMcsOpenMiracastListener;
import com.drariro.api.v1.aidl.IMcsScanListCallback;

/**
 * class DrariRoApiCallback.
 *
 * <p> Callback manage.
 */
public class DrariRoApiCallback {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final DrariRoApiCallback ourInstance = new DrariRoApiCallback();
    private volatile IMcsMiracastConnectCallback mMiracastConnectCallback;
    private IMcsScanListCallback mDeviceOperateCallback = null;
    private IMcsOpenMiracastListener mOpenMiracastCallback;

    private DrariRoApiCallback() {

    }

    public static DrariRoApiCallback getInstance() {
        return ourInstance;
    }

    public IMcsScanListCallback getDeviceOperateCallback() {
        return mDeviceOperateCallback;
    }

    public IMcsMiracastConnectCallback getMiracastConnectCallback() {
        synchronized (this) {
            return mMiracastConnectCallback;
        }
    }

    public IMcsOpenMiracastListener getMiracastOpenCallback() {
        return mOpenMiracastCallback;
    }

    public void setDeviceOperateCallback(IMcsScanListCallback callback) {
        mDeviceOperateCallback = callback;
    }

    public void setMiracastConnectCallback(IMcsMiracastConnectCallback callback) {
        synchronized (this) {
            mMiracastConnectCallback = callback;
        }
    }

    public void setMiracastOpenCallback(IMcsOpenMiracastListener callback) {
        mOpenMiracastCallback = callback;
    }
}
