/*
 * One shared instance forwards the service's calls. initSdkWithUserId creates the service manager
 * the first time and only updates its setting after that; browse and option calls made before it
 * are logged by started and dropped. The player is made lazily by player(), so push, mirror and
 * volume calls work even before the SDK is started. Media calls build a LelinkPlayerInfo and hand
 * it to setDataSource, then start. A browse listener may be set before or after the start, because
 * it is kept and handed to the manager when the manager is created.
 */
package com.hpplay.sdk.source.process;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.LogCallback;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IDebugAVListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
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
import com.hpplay.sdk.source.player.LelinkPlayerImpl;
import com.hpplay.sdk.source.util.ContextHolder;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.List;

/**
 * What the SDK service's binder does, in its process: the browse side goes to the service
 * manager (LelinkServiceManagerImpl), the push and mirror side to the player (LelinkPlayerImpl,
 * made on first use with the service's context). The app's own sound (updatePCMData) has no
 * caller and stays logged and dropped.
 */
public class LelinkManager {
    private static final String TAG = "ML::LelinkManager";
    /**
     * The option id under which setLogCallback hands its wrapper to both the service manager and
     * the player.
     */
    private static final int OPTION_LOG_CALLBACK = 1048615;
    // No adapter type: BrowserManager creates every adapter.
    private static final int BROWSE_ALL = 0;

    private static final LelinkManager INSTANCE = new LelinkManager();

    // Push types of LelinkPlayerInfo.
    private static final int TYPE_AUDIO = 101;
    private static final int TYPE_VIDEO = 102;
    /**
     * The option setMute passes to the player alone, with a Boolean value.
     */
    private static final int OPTION_MUTE = 1048678;

    /**
     * volatile because started reads it without the lock while initSdkWithUserId writes it under
     * the lock.
     */
    private volatile ILelinkServiceManager mServiceManager;
    private ILelinkPlayer mPlayer;
    /**
     * Kept so that a listener set before the start reaches the manager when initSdkWithUserId
     * creates it.
     */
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
        // An empty or null id leaves the value already set in DeviceUtil unchanged; the same holds
        // for deviceId below.
        if (!TextUtils.isEmpty(phoneId)) {
            DeviceUtil.setIMEI(phoneId);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            DeviceUtil.setOAID(deviceId);
        }
        // Created only once; a later call with another context keeps the first manager and only
        // replaces its setting.
        if (mServiceManager == null) {
            mServiceManager = new LelinkServiceManagerImpl(context);
            mServiceManager.setOnBrowseListener(mBrowseListener);
        }
        // A new LelinkSetting is built on every call, with the app version read from the given
        // context.
        mServiceManager.setLelinkSetting(new LelinkSetting(appKey, appSecret, HapplayUtils.getAppVersion(context), userId));
    }

    /**
     * Kept until the SDK is started, then handed on.
     */
    public synchronized void setBrowseListener(IBrowseListener listener) {
        mBrowseListener = listener;
        // Before the start the listener is only stored.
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
            // The two flags are only logged; the call is the same whatever they are.
            manager.browse(BROWSE_ALL);
        }
    }

    public void stopBrowse() {
        ILelinkServiceManager manager = started("stopBrowse");
        if (manager != null) {
            manager.stopBrowse();
        }
    }

    /**
     * Every option goes to the service manager and to the player; each takes the ones it knows.
     */
    public void setOption(int option, Object... values) {
        ILelinkServiceManager manager = started("setOption");
        if (manager != null) {
            manager.setOption(option, values);
        }
        // player() runs even when the manager is missing, so an option still reaches the player
        // before the SDK is started.
        player().setOption(option, values);
    }

    /**
     * The option's value when the service manager has one as a number; 0 otherwise.
     */
    public int getOption(int option) {
        ILelinkServiceManager manager = started("getOption");
        Object value = manager == null ? null : manager.getOption(option);
        // Only an Integer value counts: 5 as an Integer gives 5, while a Long, a String or null
        // gives 0.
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
        // A null callback passes null as the option value; otherwise a wrapper calls the app's
        // callback for each line.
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
        // The context is not used; the call only logs.
        LogBridge.logWarning(TAG, "no phone state permission, reports go without the IMEI");
    }

    private ILelinkServiceManager started(String call) {
        // Read once into a local, so the null check and the returned value refer to the same
        // manager.
        ILelinkServiceManager manager = mServiceManager;
        if (manager == null) {
            LogBridge.logWarning(TAG, call + " before the SDK was started, dropped");
        }
        return manager;
    }

    private synchronized ILelinkPlayer player() {
        if (mPlayer == null) {
            // Built with the context from ContextHolder, not from any caller's context, and
            // guarded by this method's lock.
            mPlayer = new LelinkPlayerImpl(ContextHolder.getInstance().getContext());
        }
        return mPlayer;
    }

    // Push.

    public void setPlayerListener(ILelinkPlayerListener listener) {
        player().setPlayerListener(listener);
    }

    public void setInteractiveAdListener(InteractiveAdListener listener) {
        player().setInteractiveAdListener(listener);
    }

    public boolean setLelinkServiceInfoOption(int option, LelinkServiceInfo info) {
        return player().setLelinkServiceInfoOption(option, info);
    }

    public void connect(LelinkServiceInfo info) {
        player().connect(info);
    }

    public boolean disConnect(LelinkServiceInfo info) {
        return player().disConnect(info);
    }

    public List<LelinkServiceInfo> getConnectInfos() {
        return player().getConnectLelinkServiceInfos();
    }

    public void setDebugVideoFile(String path) {
        // Debug settings go to the shared Session rather than to the player.
        Session.getInstance().setDebugVideoFile(path);
    }

    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        player().setRelevantInfoListener(listener);
    }

    public boolean canPlayScreen(LelinkServiceInfo info) {
        return player().canPlayScreen(info);
    }

    public boolean canPlayLocalMedia(LelinkServiceInfo info) {
        return player().canPlayLocalVideo(info);
    }

    public void setConnectListener(IConnectListener listener) {
        player().setConnectListener(listener);
    }

    public void setDebugAVListener(IDebugAVListener listener) {
        Session.getInstance().setDebugAVListener(listener);
    }

    public void subVolume() {
        player().subVolume();
    }

    public void addVolume() {
        player().addVolume();
    }

    public void setVolume(int value) {
        player().setVolume(value);
    }

    public void setMute(boolean mute) {
        // Unlike setOption, the mute option goes to the player only, not to the service manager.
        player().setOption(OPTION_MUTE, mute);
    }

    /**
     * @param position seconds
     */
    public void seekTo(int position) {
        player().seekTo(position);
    }

    /**
     * Pushes a url, or a local file (any path without a scheme), as audio or video from the start
     * position (s). Without a receiver it goes to every connected one.
     */
    public void startPlayMedia(LelinkServiceInfo info, String url, int position, boolean onlyAudio) {
        LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();
        // TYPE_AUDIO for audio only, TYPE_VIDEO otherwise.
        playerInfo.setType(onlyAudio ? TYPE_AUDIO : TYPE_VIDEO);
        playerInfo.setLelinkServiceInfo(info);
        playerInfo.setStartPosition(position);
        if (url != null && url.contains("://")) {
            playerInfo.setUrl(url);
        } else {
            playerInfo.setLocalPath(url);
        }
        startPlayMediaForPlayerInfo(playerInfo);
    }

    public void startPlayMediaForPlayerInfo(LelinkPlayerInfo playerInfo) {
        ILelinkPlayer player = player();
        // start plays whatever setDataSource last set, so the two calls must come in this order.
        player.setDataSource(playerInfo);
        player.start();
    }

    public void updatePCMData(int sessionId, int sampleRate, int channel, byte[] pcm, int size, int timestamp) {
        // All arguments are ignored; only the warning is logged.
        notInBuild("updatePCMData");
    }

    /**
     * A mirror (type 2) goes the push's way: the player connects the receiver if need be and
     * starts it there.
     */
    public void startMirror(Context context, LelinkPlayerInfo playerInfo) {
        // The context is not used; the player's own context serves.
        startPlayMediaForPlayerInfo(playerInfo);
    }

    public void setDisplayListener(ILelinkDisplayListener listener) {
        Session.getInstance().setDisplayListener(listener);
    }

    public void pause() {
        player().pause();
    }

    public void resume() {
        player().resume();
    }

    public void stopPlay() {
        player().stop();
    }

    public void onAdShow(AdInfo adInfo, int showType) {
        player().onAdShow(adInfo, showType);
    }

    public void onAdClosed(AdInfo adInfo, int showType, int closeCode) {
        player().onAdClosed(adInfo, showType, closeCode);
    }

    private static void notInBuild(String call) {
        LogBridge.logWarning(TAG, call + ": not in this build");
    }
}
