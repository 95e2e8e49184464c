/*
 * A process-wide singleton that binds LelinkSdkService and relays the app's calls through its
 * SDKInterface binder. bindSdk stores the credentials and starts the bind. onServiceConnected then
 * leads to onBound, which initialises the SDK and only then publishes mSdk, replays the stored
 * state and reports the result. A null mSdk means unbound: setters store their value for replay,
 * while control calls log and return. Listeners are wrapped in binder stubs that forward each
 * remote callback to the app's interface.
 */
package com.hpplay.sdk.source.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.hpplay.sdk.source.LelinkPlayListener;
import com.hpplay.sdk.source.LelinkServiceInfoListener;
import com.hpplay.sdk.source.SDKInterface;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.permission.ScreenCaptureActivity;
import com.hpplay.sdk.source.process.LelinkSdkService;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.List;

/**
 * The SDK's entry point for the app: binds the SDK service and forwards to its binder.
 * Listeners are kept and handed to the service whenever it is bound; a browse or debug mode
 * asked for before the bind completes is sent once it does, since callers start a scan right
 * after bindSdk. Other calls made while unbound are dropped.
 */
public class LelinkSourceSDK {

    private static final String TAG = "ML::LelinkSourceSDK";
    // Player.TYPE_MIRROR.
    private static final int PLAY_TYPE_MIRROR = 2;
    // The option that Player.startMirror reads as auto bitrate.
    private static final int OPTION_AUTO_BITRATE = 1048625;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LelinkSourceSDK sInstance;

    /**
     * Used later by unBindSdk and by the consent request in startMirror.
     */
    private Context mContext;
    private ServiceConnection mConnection;
    /**
     * Null before the bind, after a disconnect, after unBindSdk, or when init failed. Every relay
     * checks it first.
     */
    private SDKInterface mSdk;
    private String mAppId;
    private String mAppSecret;
    private IBindSdkListener mBindListener;
    private ILelinkPlayerListener mPlayerListener;
    private IBrowseListener mBrowseListener;
    /**
     * Boxed so that null means never set, in which case onBound sends nothing.
     */
    private Boolean mDebugMode;
    /**
     * Set when startBrowse arrives before the bind; the two flags below keep that call's
     * arguments.
     */
    private boolean mBrowsePending;
    private boolean mSpecialNet;
    private boolean mUsePrivateLink;

    public static synchronized LelinkSourceSDK getInstance() {
        if (sInstance == null) {
            sInstance = new LelinkSourceSDK();
        }
        return sInstance;
    }

    private LelinkSourceSDK() {
    }

    /**
     * Each call builds a new ServiceConnection and overwrites mConnection along with the stored
     * credentials and listener.
     */
    public void bindSdk(Context context, String appId, String appSecret, IBindSdkListener listener) {
        mContext = context;
        mAppId = appId;
        mAppSecret = appSecret;
        mBindListener = listener;
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface returns a proxy for a remote binder, or the local object when the
                // service runs in this process.
                onBound(SDKInterface.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays; onServiceConnected comes again when the service restarts.
                LogBridge.logWarning(TAG, "sdk service disconnected");
                // Clearing mSdk sends later calls down their unbound branch until onBound runs
                // again.
                mSdk = null;
            }
        };
        Intent intent = new Intent();
        // An explicit component ensures the bind reaches this app's own service.
        intent.setComponent(new ComponentName(context, LelinkSdkService.class));
        // When bindService returns false, no connection callback follows, so the failure is
        // reported here and the connection is dropped.
        if (!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            LogBridge.logWarning(TAG, "bind sdk service failed");
            mConnection = null;
            notifyBind(false);
        }
    }

    /**
     * Gives the service the app's credentials (the secret goes in the second argument, from
     * which the service's manager builds its setting), then the kept listeners and requests.
     */
    private void onBound(SDKInterface sdk) {
        // asInterface returns null for a null binder.
        if (sdk == null) {
            LogBridge.logWarning(TAG, "sdk service returned no binder");
            notifyBind(false);
            return;
        }
        try {
            // Init runs first; if it throws, mSdk is cleared and nothing else is sent.
            sdk.initSdkWithUserId(mAppId, mAppSecret, null, null, null);
            // mSdk is published only after init succeeds, so the other methods here do not reach
            // an uninitialised service.
            mSdk = sdk;
            // Listeners registered before the bind, or before a service restart, are sent again
            // here.
            if (mBrowseListener != null) {
                sdk.setLelinkServiceInfoListener(wrap(mBrowseListener));
            }
            if (mPlayerListener != null) {
                sdk.setLelinkPlayListenerListener(wrap(mPlayerListener));
            }
            if (mDebugMode != null) {
                sdk.setDebugMode(mDebugMode);
            }
            // The flag is cleared before the call so that a later reconnect does not start a
            // second browse.
            if (mBrowsePending) {
                mBrowsePending = false;
                sdk.browse(mSpecialNet, mUsePrivateLink);
            }
        } catch (RemoteException e) {
            LogBridge.logError(TAG, "init sdk failed", e);
            // Also clears a binder that was published before a replay call failed, so the service
            // is treated as unbound.
            mSdk = null;
            notifyBind(false);
            return;
        }
        // Success is reported only after the replay, so the app's callback sees a configured SDK.
        notifyBind(true);
    }

    private void notifyBind(boolean success) {
        if (mBindListener != null) {
            mBindListener.onBindCallback(success);
        }
    }

    public void setPlayListener(ILelinkPlayerListener listener) {
        // Kept even while unbound so onBound can send it; passing null clears the remote listener.
        mPlayerListener = listener;
        if (mSdk != null) {
            try {
                // Each call wraps the listener in a new stub, so the service receives a fresh
                // binder object every time.
                mSdk.setLelinkPlayListenerListener(listener == null ? null : wrap(listener));
            } catch (RemoteException e) {
                LogBridge.logWarning(TAG, "setPlayListener failed", e);
            }
        }
    }

    public void setBrowseResultListener(IBrowseListener listener) {
        // Same pattern as setPlayListener: stored for replay, and null clears the remote listener.
        mBrowseListener = listener;
        if (mSdk != null) {
            try {
                mSdk.setLelinkServiceInfoListener(listener == null ? null : wrap(listener));
            } catch (RemoteException e) {
                LogBridge.logWarning(TAG, "setBrowseResultListener failed", e);
            }
        }
    }

    public void setDebugMode(boolean debugMode) {
        // Example: setDebugMode(true) before bindSdk is stored and sent by onBound.
        mDebugMode = debugMode;
        if (mSdk != null) {
            try {
                mSdk.setDebugMode(debugMode);
            } catch (RemoteException e) {
                LogBridge.logWarning(TAG, "setDebugMode failed", e);
            }
        }
    }

    public void startBrowse(boolean specialNet, boolean usePrivateLink) {
        if (mSdk == null) {
            // While unbound only the latest arguments are kept. For example, calling with true and
            // then false browses once, with false.
            mBrowsePending = true;
            mSpecialNet = specialNet;
            mUsePrivateLink = usePrivateLink;
            return;
        }
        try {
            mSdk.browse(specialNet, usePrivateLink);
        } catch (RemoteException e) {
            LogBridge.logWarning(TAG, "startBrowse failed", e);
        }
    }

    public void stopBrowse() {
        // Also cancels a browse that is still waiting for the bind.
        mBrowsePending = false;
        if (mSdk == null) {
            return;
        }
        try {
            mSdk.stopBrowse();
        } catch (RemoteException e) {
            LogBridge.logWarning(TAG, "stopBrowse failed", e);
        }
    }

    public void startMirror(LelinkServiceInfo serviceInfo, boolean autoBitrate, boolean audioEnable) {
        // Unlike startBrowse, a mirror requested while unbound is dropped rather than queued.
        if (mSdk == null) {
            LogBridge.logWarning(TAG, "startMirror: sdk not bound");
            return;
        }
        // The player captures the screen with the user's consent; a refusal leaves it none.
        ScreenCaptureActivity.request(mContext, consent -> {
            // Consent arrives later, so mSdk is read again here in case the service went away in
            // the meantime.
            SDKInterface sdk = mSdk;
            if (sdk == null) {
                LogBridge.logWarning(TAG, "startMirror: sdk not bound");
                return;
            }
            LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();
            playerInfo.setType(PLAY_TYPE_MIRROR);
            playerInfo.setLelinkServiceInfo(serviceInfo);
            // Stored as a Boolean in the option map, which Parcel.writeValue can marshal.
            playerInfo.setOption(OPTION_AUTO_BITRATE, autoBitrate);
            playerInfo.setMirrorAudioEnable(audioEnable);
            playerInfo.setIntent(consent);
            try {
                sdk.startMirrorForPlayerInfo(playerInfo);
            } catch (RemoteException e) {
                LogBridge.logWarning(TAG, "startMirror failed", e);
            }
        });
    }

    public void stopPlay() {
        if (mSdk == null) {
            LogBridge.logWarning(TAG, "stopPlay: sdk not bound");
            return;
        }
        try {
            mSdk.stopPlay();
        } catch (RemoteException e) {
            LogBridge.logWarning(TAG, "stopPlay failed", e);
        }
    }

    public void unBindSdk() {
        // Clears state before unbinding. onServiceDisconnected is not called for an explicit
        // unbind, so mSdk must be cleared here.
        mBrowsePending = false;
        mSdk = null;
        if (mConnection != null) {
            // mContext was set by the same bindSdk call that set mConnection.
            mContext.unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * When the service runs in another process, the stub's methods run on a binder thread, and so
     * does the app's onBrowse.
     */
    private static LelinkServiceInfoListener wrap(final IBrowseListener listener) {
        return new LelinkServiceInfoListener.Stub() {
            @Override
            public void onResult(int resultCode, List<LelinkServiceInfo> serviceInfos) {
                listener.onBrowse(resultCode, serviceInfos);
            }
        };
    }

    /**
     * Forwards each remote callback one-to-one to the app's listener.
     */
    private static LelinkPlayListener wrap(final ILelinkPlayerListener listener) {
        return new LelinkPlayListener.Stub() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onLoading() {
                listener.onLoading();
            }

            @Override
            public void onPause() {
                listener.onPause();
            }

            @Override
            public void onCompletion() {
                listener.onCompletion();
            }

            @Override
            public void onStop() {
                listener.onStop();
            }

            @Override
            public void onError(int what, int extra) {
                listener.onError(what, extra);
            }

            @Override
            public void onInfo(int what, int extra) {
                listener.onInfo(what, extra);
            }

            @Override
            public void onSeekComplete(int position) {
                listener.onSeekComplete(position);
            }

            @Override
            public void onPositionUpdate(long duration, long position) {
                listener.onPositionUpdate(duration, position);
            }

            @Override
            public void onVolumeChanged(float percent) {
                listener.onVolumeChanged(percent);
            }

            // AIDL cannot overload methods, so the string form arrives as onInfo2 and is delivered
            // to onInfo(int, String).
            @Override
            public void onInfo2(int what, String extra) {
                listener.onInfo(what, extra);
            }
        };
    }
}
