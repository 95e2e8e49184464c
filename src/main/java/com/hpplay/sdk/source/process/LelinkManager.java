package com.hpplay.sdk.source.process;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.LogCallback;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IDebugAVListener;
import com.hpplay.sdk.source.api.ILelinkDisplayListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.ILelinkServiceManager;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.impl.LelinkServiceManagerImpl;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.Collections;
import java.util.List;

/**
 * What the SDK service's binder does, in its process: the browse side goes to the service
 * manager (LelinkServiceManagerImpl). The push and mirror side is not in the build yet: those
 * calls are logged and dropped.
 */
public class LelinkManager {
    private static final String TAG = "ML::LelinkManager";
    private static final int OPTION_LOG_CALLBACK = 1048615;
    // No adapter type: BrowserManager creates every adapter.
    private static final int BROWSE_ALL = 0;

    private static final LelinkManager INSTANCE = new LelinkManager();

    private volatile ILelinkServiceManager mServiceManager;
    private IBrowseListener mBrowseListener;

    public static LelinkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK for the app: its key and secret go to the service manager, which has them
     * verified. A phone id stands for the IMEI, a device id for the OAID.
     */
    public synchronized void initSdkWithUserId(Context context, String appKey, String appSecret, String deviceId,
            String userId, String phoneId) {
        if (!TextUtils.isEmpty(phoneId)) {
            DeviceUtil.setIMEI(phoneId);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            DeviceUtil.setOAID(deviceId);
        }
        if (mServiceManager == null) {
            mServiceManager = new LelinkServiceManagerImpl(context);
            mServiceManager.setOnBrowseListener(mBrowseListener);
        }
        mServiceManager.setLelinkSetting(new LelinkSetting(appKey, appSecret, HapplayUtils.getAppVersion(context), userId));
    }

    /**
     * Kept until the SDK is started, then handed on.
     */
    public synchronized void setBrowseListener(IBrowseListener listener) {
        mBrowseListener = listener;
        if (mServiceManager != null) {
            mServiceManager.setOnBrowseListener(listener);
        }
    }

    /**
     * The flags name networks (a special one, a private link) that no browse adapter serves
     * apart: every adapter browses.
     */
    public void startBrowse(boolean specialNet, boolean usePrivateLink) {
        LogBridge.logInfo(TAG, "browse specialNet:" + specialNet + " usePrivateLink:" + usePrivateLink);
        ILelinkServiceManager manager = started("browse");
        if (manager != null) {
            manager.browse(BROWSE_ALL);
        }
    }

    public void stopBrowse() {
        ILelinkServiceManager manager = started("stopBrowse");
        if (manager != null) {
            manager.stopBrowse();
        }
    }

    public void setOption(int option, Object... values) {
        ILelinkServiceManager manager = started("setOption");
        if (manager != null) {
            manager.setOption(option, values);
        }
    }

    /**
     * The option's value when the service manager has one as a number; 0 otherwise.
     */
    public int getOption(int option) {
        ILelinkServiceManager manager = started("getOption");
        Object value = manager == null ? null : manager.getOption(option);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void setDebugMode(boolean debug) {
        ILelinkServiceManager manager = started("setDebugMode");
        if (manager != null) {
            manager.setDebug(debug);
        }
    }

    public void setDebugTimestamp(boolean debugTimestamp) {
        Session.getInstance().setDebugTimestamp(debugTimestamp);
    }

    public void addQRCodeToLelinkServiceInfo(String content, IParceResultListener listener) {
        ILelinkServiceManager manager = started("addQRCode");
        if (manager != null) {
            manager.addQRServiceInfo(content, listener);
        }
    }

    public void addPinCodeToLelinkServiceInfo(String pinCode, IParceResultListener listener) {
        ILelinkServiceManager manager = started("addPinCode");
        if (manager != null) {
            manager.addPinCodeServiceInfo(pinCode, listener);
        }
    }

    /**
     * The app hears every SDK log line. A failing callback is not logged, since that would call
     * it again.
     */
    public void setLogCallback(final LogCallback callback) {
        setOption(OPTION_LOG_CALLBACK, callback == null ? null : new ILogCallback() {
            @Override
            public void onCastLog(int level, String msg) {
                try {
                    callback.onCastLog(level, msg);
                } catch (RemoteException e) {
                    // The app is gone; its callback stays until the next one replaces it.
                }
            }
        });
    }

    /**
     * Without the phone state permission the IMEI is unknown: reports and the relation go
     * without it.
     */
    public void handleMissingPhonePermission(Context context) {
        LogBridge.logWarning(TAG, "no phone state permission, reports go without the IMEI");
    }

    private ILelinkServiceManager started(String call) {
        ILelinkServiceManager manager = mServiceManager;
        if (manager == null) {
            LogBridge.logWarning(TAG, call + " before the SDK was started, dropped");
        }
        return manager;
    }

    // Push and mirror: not in the build yet.

    private static void notInBuild(String call) {
        LogBridge.logWarning(TAG, call + ": push and mirror are not in this build");
    }

    public void setPlayerListener(ILelinkPlayerListener listener) {
        notInBuild("setPlayerListener");
    }

    public void setInteractiveAdListener(InteractiveAdListener listener) {
        notInBuild("setInteractiveAdListener");
    }

    public boolean setLelinkServiceInfoOption(int option, LelinkServiceInfo info) {
        notInBuild("setLelinkServiceInfoOption");
        return false;
    }

    public void connect(LelinkServiceInfo info) {
        notInBuild("connect");
    }

    public boolean disConnect(LelinkServiceInfo info) {
        notInBuild("disConnect");
        return false;
    }

    public List<LelinkServiceInfo> getConnectInfos() {
        notInBuild("getConnectInfos");
        return Collections.emptyList();
    }

    public void setDebugVideoFile(String path) {
        notInBuild("setDebugVideoFile");
    }

    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        notInBuild("setRelevantInfoListener");
    }

    public boolean canPlayScreen(LelinkServiceInfo info) {
        notInBuild("canPlayScreen");
        return false;
    }

    public boolean canPlayLocalMedia(LelinkServiceInfo info) {
        notInBuild("canPlayLocalMedia");
        return false;
    }

    public void setConnectListener(IConnectListener listener) {
        notInBuild("setConnectListener");
    }

    public void setDebugAVListener(IDebugAVListener listener) {
        notInBuild("setDebugAVListener");
    }

    public void subVolume() {
        notInBuild("subVolume");
    }

    public void addVolume() {
        notInBuild("addVolume");
    }

    public void setVolume(int value) {
        notInBuild("setVolume");
    }

    public void setMute(boolean mute) {
        notInBuild("setMute");
    }

    public void seekTo(int position) {
        notInBuild("seekTo");
    }

    public void startPlayMedia(LelinkServiceInfo info, String url, int position, boolean onlyAudio) {
        notInBuild("startPlayMedia");
    }

    public void startPlayMediaForPlayerInfo(LelinkPlayerInfo playerInfo) {
        notInBuild("startPlayMediaForPlayerInfo");
    }

    public void updatePCMData(int sessionId, int sampleRate, int channel, byte[] pcm, int size, int timestamp) {
        notInBuild("updatePCMData");
    }

    public void startMirror(Context context, LelinkPlayerInfo playerInfo) {
        notInBuild("startMirror");
    }

    public void setDisplayListener(ILelinkDisplayListener listener) {
        notInBuild("setDisplayListener");
    }

    public void pause() {
        notInBuild("pause");
    }

    public void resume() {
        notInBuild("resume");
    }

    public void stopPlay() {
        notInBuild("stopPlay");
    }

    public void onAdShow(AdInfo adInfo, int showType) {
        notInBuild("onAdShow");
    }

    public void onAdClosed(AdInfo adInfo, int showType, int closeCode) {
        notInBuild("onAdClosed");
    }
}
