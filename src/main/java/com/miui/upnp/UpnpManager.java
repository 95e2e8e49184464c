/*
 * Keeps one process-wide manager that owns a single UPnP AV control point and switches its device
 * scan on and off. The manager is created lazily under a class-wide lock, and creating it also
 * creates the control point. The listener from setListener reaches the control point only when
 * start() begins a scan, so it must be set first; stop() detaches it again.
 */
package com.miui.upnp;

import android.util.Log;

public class UpnpManager {
    private static final String TAG="ML::UpnpManager";
    /**
     * Same object as UpnpManager.class, so getInstance, start and stop all contend for one lock.
     */
    private static final Object classLock=UpnpManager.class;

    private static UpnpManager instance;
    private static UpnpAVControlPoint cp;
    private UpnpDeviceListener mDeviceListener;
    /**
     * Volatile so the unlocked first check in start and stop sees the latest value; the repeated
     * check under the lock makes the decision.
     */
    private volatile boolean mScanning=false;

    private UpnpManager(){
        cp=new UpnpAVControlPoint();
    }

    public static UpnpAVControlPoint getControlPoint(){
        // The control point comes with the manager, so a caller before any scan still gets one.
        getInstance();
        return cp;
    }

    public static UpnpManager getInstance(){
        synchronized (classLock){
            if (instance==null) {
                instance=new UpnpManager();
            }
            return instance;
        }
    }

    public void setListener(UpnpDeviceListener listener){
        this.mDeviceListener=listener;
    }

    public void start(){
        Log.v(TAG,"start");
        if (!mScanning){
            synchronized (UpnpManager.class){
                if (!mScanning){
                    // Set before startScan, so a second start() arriving meanwhile skips; a scan
                    // error is only logged, not rethrown.
                    mScanning=true;
                    try {
                        cp.setListener(mDeviceListener);
                        cp.startScan();
                    } catch (UpnpException e) {
                        Log.e(TAG,"try start error: "+e.getMessage());
                    }
                }
            }
        }
    }

    public void stop(){
        synchronized (this){
            Log.v(TAG,"stop");
            if (mScanning){
                synchronized (UpnpManager.class){
                    if (mScanning){
                        mScanning=false;
                        try {
                            cp.setListener(null);
                            cp.stopScan();
                        } catch (UpnpException e) {
                            Log.e(TAG,"try stop error: "+e.getMessage());
                        }
                    }
                }
            }
        }
    }

}
