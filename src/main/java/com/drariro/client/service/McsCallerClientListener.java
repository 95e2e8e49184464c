/*
 * Bridges one Client's events to a remote caller: it implements the client's delegate and data
 * source interfaces and forwards each call to the IMcsDelegate or IMcsDataSource set for the
 * current caller. setCurrentCaller must run before any playback event, because it creates the
 * McsWakeLock that onLoading and onPlaying acquire and that onPaused, onStopped and onDisconnected
 * release. After a failed connection or a disconnect it drops the caller from McsCallerClientList.
 * Remote errors are printed and swallowed, so the client side never sees them.
 */
package com.drariro.client.service;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.drariro.api.v1.aidl.IMcsDataSource;
import com.drariro.api.v1.aidl.IMcsDelegate;
import com.drariro.client.service.factory.ClientDataSource;
import com.drariro.client.service.factory.ClientDelegate;

public class McsCallerClientListener implements ClientDelegate, ClientDataSource {
    private static final String TAG = "McsCallerClientListener";

    /**
     * Set true by onPlaying and cleared by onStopped. onStopped does nothing unless this is true,
     * so a stop without a preceding play neither notifies the delegate nor touches the wake lock.
     */
    private boolean mIsStartPlay = false;
    private String mCurrentCaller = null;
    private McsWakeLock mLock = null;
    private IMcsDataSource mDataSource = null;
    private IMcsDelegate mDelegate = null;

    @Override
    public String getNextPhoto(String current, boolean preload) {
        synchronized (this) {
            try {

                // With no data source set, the call throws NullPointerException, which is turned
                // into a null result just like a remote failure.
                return mDataSource.getNextPhoto(current, preload);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public String getPrevPhoto(String current, boolean preload) {
        synchronized (this) {
            try {
                // Mirrors getNextPhoto: null on a remote failure or when no data source is set.
                return mDataSource.getPrevPhoto(current, preload);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public void onConnected() {
        Log.d(TAG, String.format("onConnected (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onConnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onConnectedFailed() {
        Log.d(TAG, String.format("onConnectedFailed (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onConnectedFailed();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs outside the lock with the caller name stored by setCurrentCaller; it only drops the
        // map entry and does not disconnect the client.
        McsCallerClientList.getInstance().remove(mCurrentCaller);
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, String.format("onDisconnected (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onDisconnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Requires setCurrentCaller to have run, since mLock is only created there.
            mLock.releaseWakeLock();
        }
        McsCallerClientList.getInstance().remove(mCurrentCaller);
    }

    @Override
    public void onLoading() {
        Log.d(TAG, String.format("onLoading (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onLoading();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // McsWakeLock ignores an acquire while it already holds a lock, so repeated loading
            // and playing events keep a single lock.
            mLock.acquireWakeLock();
        }
    }

    @Override
    public void onNextAudio(boolean preload) {
        Log.d(TAG, String.format("onNextAudio (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onNextAudio(preload);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, String.format("onPaused (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onPaused();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mLock.releaseWakeLock();
        }
    }

    @Override
    public void onPlaying() {
        Log.d(TAG, String.format("onPlaying (%s)", mCurrentCaller));
        // Set before notifying, so the next onStopped is delivered rather than ignored.
        setStartPlay(true);
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onPlaying();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mLock.acquireWakeLock();
        }
    }

    @Override
    public void onPrevAudio(boolean preload) {
        Log.d(TAG, String.format("onPrevAudio (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onPrevAudio(preload);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStopped() {
        if (!mIsStartPlay) {
            return;
        }
        // Clearing the flag first means a second onStopped for the same playback is dropped.
        setStartPlay(false);
        Log.d(TAG, String.format("onStopped (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onStopped();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mLock.releaseWakeLock();
        }
    }

    @Override
    public void onVolume(int volume) {
        Log.d(TAG, String.format("onVolume (%s)", mCurrentCaller));
        synchronized (this) {
            if (mDelegate != null) {
                try {
                    mDelegate.onVolume(volume);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setCurrentCaller(Context context, String caller) {
        Log.d(TAG, String.format("setCurrentCaller (%s)", caller));
        synchronized (this) {
            mCurrentCaller = caller;
            // Each call creates a new McsWakeLock tagged with the caller name; for example, caller
            // "x" gives tag "DrariRoService: x". Later acquires and releases go to whichever
            // helper was set last.
            mLock = new McsWakeLock(context,
                    String.format("DrariRoService: %s", caller));
        }
    }

    public void setDataSource(IMcsDataSource dataSource) {
        // Stored without the lock. A null data source makes the photo getters return null.
        mDataSource = dataSource;
    }

    public void setDelegate(IMcsDelegate delegate) {
        // A null delegate makes every forwarding method skip the remote call but still update the
        // wake lock and the client list.
        mDelegate = delegate;
    }

    @Override
    public void setStartPlay(boolean isStartPlay) {
        mIsStartPlay = isStartPlay;
    }
}
