/*
 * Bound Android service that lets clients in other processes drive the casting SDK through the
 * SDKInterface binder held in mBinder. Nearly every binder call forwards to the LelinkManager
 * singleton; each listener setter stores the client's remote callback in a field and registers one
 * of this class's relay listeners, which read that field when an event arrives and pass the event
 * back, logging any exception. onCreate writes the URL configuration, initializes Session and
 * ContextHolder and, on some device modes, starts a ProtocolServer whose audio-encoder events add
 * or remove a foreground notification. The notification's close action broadcasts a per-instance
 * token that NotificationBroadcastReceiver checks before stopping the server. Browse and timestamp
 * worker threads are created lazily and reused, with start and stop calls throttled by 200 ms
 * timestamps.
 */
package com.hpplay.sdk.source.process;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.LelinkServiceInfoListener;
import com.hpplay.sdk.source.R;
import com.hpplay.sdk.source.AuthListener;
import com.hpplay.sdk.source.ConnectStatusCallback;
import com.hpplay.sdk.source.DebugAVCallback;
import com.hpplay.sdk.source.DisplayCallback;
import com.hpplay.sdk.source.InteractiveCallback;
import com.hpplay.sdk.source.LelinkPlayListener;
import com.hpplay.sdk.source.LogCallback;
import com.hpplay.sdk.source.OnlineCheckCallback;
import com.hpplay.sdk.source.ParceResultCallback;
import com.hpplay.sdk.source.RelevantInfoCallback;
import com.hpplay.sdk.source.SDKInterface;
import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IDebugAVListener;
import com.hpplay.sdk.source.api.ILelinkDisplayListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.DebugTimestampBean;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.permission.PermissionChecker;
import com.hpplay.sdk.source.protocol.ProtocolServer;
import com.hpplay.sdk.source.util.ContextHolder;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Each client gets the same binder, so all clients share one set of stored callbacks and one
 * browse thread; a later setter call replaces the callback an earlier client stored.
 */
public class LelinkSdkService extends Service {

    private static final String LOG_TAG = "LelinkSdkService";
    /**
     * Used in onCreate as both the shared-preferences file name and the key under which the
     * service's process id is stored.
     */
    public static final String PRO_PID = "pro_pid";

    /**
     * Used only on API 26 and above, both to create the channel and to bind the builder to it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "lelink_notification_channel_audio";
    /**
     * The same action string is put on the close intent and registered in the receiver's
     * IntentFilter in onCreate; changing one without the other stops the close button from
     * reaching the receiver.
     */
    private static final String ACTION_NOTIFICATION_CLOSE = "notification_close";
    private static final String EXTRA_CLOSE_TOKEN = "close_token";
    /**
     * Generated once per service instance; the receiver ignores any broadcast whose extra does not
     * equal it, so only the PendingIntent built by this instance can stop the server.
     */
    private final String closeToken = UUID.randomUUID().toString();
    /**
     * Label of the single action button added to both notification variants.
     */
    private String closeAudioLabel = "关闭声音";
    /**
     * Stays null unless the device-mode checks in onCreate pass, so every use is null-checked.
     */
    private ProtocolServer protocolManager;
    private NotificationBroadcastReceiver notificationReceiver;
    /**
     * Turned into the notification title with new String(byte[]), which uses the platform default
     * charset.
     */
    byte[] notificationTitleBytes = {-28, -71, -112, -26, -110, -83, -26, -118, -107, -27, -79, -113};
    /**
     * Turned into the asset file name that setNotificationIcon opens.
     */
    byte[] iconAssetNameBytes = {108, 111, 99, 97, 108, 105, 110, 102, 111};

    /**
     * 设置通知栏icon
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setNotificationIcon(Notification.Builder builder) {
        // Stays null when the asset cannot be opened, which selects the fallback icon below.
        Icon i = null;
        try {
            // Icon.createWithBitmap exists from API 23, which is why this method is marked
            // TargetApi M; both callers only reach it on M or later.
            i = Icon.createWithBitmap(BitmapFactory.decodeStream(getAssets().open(new String(iconAssetNameBytes))));
        } catch (IOException e) {
            LogBridge.logWarning(LOG_TAG, e);
        }

        if (i != null) {
            builder.setSmallIcon(i);
            LogBridge.logInfo(LOG_TAG, " local icon");
        } else {
            // The fallback passes a raw resource id to the int overload of setSmallIcon instead of
            // an Icon.
            LogBridge.logInfo(LOG_TAG, " phone icon");
            // 系统自带图标
            builder.setSmallIcon(17301680);
        }
    }

    /**
     * Called from audioStateListener when the encoder starts. On API 26+ it creates a silent
     * channel and a notification; on API 23 to 25 it builds a legacy notification unless
     * DeviceModeChecker.skipsLegacyNotification() is true; otherwise it does nothing and the
     * service is not moved to the foreground.
     */
    private void startAudioNotification() {
        //设置广播跳转
        Intent deleteIntent = new Intent();
        // Setting the package limits the broadcast to receivers in this app, and the token extra
        // lets the receiver reject broadcasts from other instances.
        deleteIntent.setAction(ACTION_NOTIFICATION_CLOSE);
        deleteIntent.setPackage(getPackageName());
        deleteIntent.putExtra(EXTRA_CLOSE_TOKEN, closeToken);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lights, vibration, sound and badge are all turned off below, so the channel only
            // shows the notification.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "星光镜像", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mChannel.setShowBadge(false);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channel creation is skipped if the service is unavailable; the builder is still
            // given the channel id.
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            Notification.Builder notification = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            // Auto-cancel is off here but on in the legacy branch; the tap action has no content
            // intent in either branch, only the close button.
            notification.setAutoCancel(false);
            notification.setShowWhen(false);
            setNotificationIcon(notification);
            notification.setContentTitle(new String(notificationTitleBytes));
            notification.setChannelId(NOTIFICATION_CHANNEL_ID);

            // 创建一个PendingIntent，包裹跳转的intent对象,
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent with request code
            // 0 for this intent's extras, so the current closeToken is carried; FLAG_ONE_SHOT lets
            // the intent be sent once.
            notification.addAction(new Notification.Action.Builder(null, closeAudioLabel, pendingIntentClose).build());

            Notification n = notification.build();
            // The process id is used as the notification id in both branches, so
            // stopForeground(true) later removes whichever notification was posted.
            startForeground(android.os.Process.myPid(), n);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !DeviceModeChecker.skipsLegacyNotification()) {
            Notification.Builder notification = new Notification.Builder(getApplicationContext());
            //设置是否允许手动取消通知
            notification.setAutoCancel(true);
            notification.setContentTitle(new String(notificationTitleBytes));
            setNotificationIcon(notification);
            // 创建一个PendingIntent，包裹跳转的intent对象,
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            notification.addAction(new Notification.Action.Builder(null, closeAudioLabel, pendingIntentClose).build());
            Notification n = notification.build();
            // Plain assignment, so any flags the builder set are replaced by
            // FLAG_FOREGROUND_SERVICE alone; defaults is likewise set to DEFAULT_SOUND only.
            n.flags = Notification.FLAG_FOREGROUND_SERVICE;
            n.defaults = Notification.DEFAULT_SOUND;
            startForeground(android.os.Process.myPid(), n);
        }

    }

    /**
     * Called both when the encoder exits and when the close broadcast is accepted;
     * stopForeground(true) also removes the notification posted by startAudioNotification.
     */
    private void stopAudioNotification() {
        //移除通知栏
        stopForeground(true);
    }

    /**
     * 本地配置的url
     */
    public void saveUrlConfig() {

        // Maps each config key to a string resource so the whole set is saved as one JSON object
        // under "all_urls"; onCreate runs this before Session.initSession, so the preference is
        // written before the session is set up.
        HashMap<String, String> map = new HashMap<>();
        map.put("key_huawei", getString(R.string.url_hw_sdkauth));
        map.put("key_xiaomi", getString(R.string.url_xm_sdkauth));
        map.put("key_debug_auth", getString(R.string.url_debug_sdkauth));
        map.put("key_release_auth", getString(R.string.url_release_sdkauth));
        map.put("key_vo", getString(R.string.url_vo_sdkauth));
        map.put("key_data_report", getString(R.string.url_rp));
        map.put("key_ad", getString(R.string.url_ad));
        map.put("key_adengine", getString(R.string.url_adeng));
        map.put("key_pincode", getString(R.string.url_pin));
        map.put("key_short_link", getString(R.string.url_short_link));
        map.put("key_mdns", getString(R.string.url_imdns));
        map.put("key_gslb", getString(R.string.url_gslb_root));
        map.put("key_dev_mgr", getString(R.string.url_dev_manager));
        map.put("key_txt_info", getString(R.string.url_txt_info));
        JSONObject js = new JSONObject(map);
        // initPreference is given the application context, not the service.
        Preference config = Preference.initPreference(getApplicationContext());
        config.put("all_urls", js.toString());
    }

    /**
     * 开始搜索
     */
    public void startBrowsing(boolean specialNet, boolean usePrivateLink) {
        // Calls within 200 ms of the last accepted call are dropped. Example: with lastBrowseTime
        // at 1000 ms, a call at 1150 ms gives 150 < 200 and returns; a call at 1250 ms gives 250
        // and proceeds. lastBrowseTime starts at 0, so the first call always passes.
        if ((System.currentTimeMillis() - lastBrowseTime) < 200) {
            return;
        }
        // A running thread is reused, so specialNet and usePrivateLink from this call only take
        // effect when a new thread is created.
        if (browseThread == null || !(browseThread.isAlive())) {
            browseThread = new BrowseThread(specialNet, usePrivateLink);
            browseThread.start();
        }
        LogBridge.logInfo("threadTs", " " + browseThread.isAlive());
        // wakeUp is called on every accepted call, whether the thread was just created or reused.
        browseThread.wakeUp();
        lastBrowseTime = System.currentTimeMillis();
    }

    /**
     * Used by startMirrorForPlayerInfo so the protocol server is stopped before mirroring starts;
     * does nothing when no server was created.
     */
    public void stopProtocol() {
        if (protocolManager != null) {
            protocolManager.stop();
        }
    }

    private BrowseThread browseThread;
    private TimestampThread timestampThread;
    /**
     * Both default to 0 and are written only by accepted start calls; the stop methods compare
     * against them.
     */
    long lastBrowseTime, lastTimestampTime;

    /**
     * Runs only when the Session debug-timestamp flag is set. A new DebugTimestampBean is stored
     * in Session and handed to the thread, so both work on the same object.
     */
    public void startTimestampThread() {
        if (!Session.getInstance().getDebugTimestamp()) {
            return;
        }
        // Same 200 ms throttle as startBrowsing, with its own timestamp.
        if ((System.currentTimeMillis() - lastTimestampTime) < 200) {
            return;
        }
        if (timestampThread == null || !(timestampThread.isAlive())) {
            DebugTimestampBean tsBean = new DebugTimestampBean();
            Session.getInstance().setDebugTimestampBean(tsBean);
            timestampThread = new TimestampThread(tsBean);
            timestampThread.start();
        }
        timestampThread.wakeUp();
        lastTimestampTime = System.currentTimeMillis();
    }

    public void stopTimestampThread() {
        if (timestampThread != null) {
            // Mirror of the start throttle: quit happens only when more than 200 ms have passed
            // since the last accepted start. A stop at 1100 ms after a start at 1000 ms is dropped
            // and the thread keeps running.
            if ((System.currentTimeMillis() - lastTimestampTime) > 200) {
                timestampThread.quit();
            }
        }
    }

    /**
     * Returned from onBind. Incoming AIDL calls run on the binder thread pool, not the main
     * thread, so the browse and timestamp fields can be touched from several threads.
     */
    SDKInterface.Stub mBinder = new SDKInterface.Stub() {

        // 初始化SDK接口
        @Override
        public void initSdkWithUserId(String apiKey, String channel, String deviceId, String phoneId, String mUserId) {
            // The arguments are reordered: mUserId is passed before phoneId, the reverse of this
            // method's own parameter order.
            LelinkManager.getInstance().initSdkWithUserId(getApplicationContext(), apiKey, channel, deviceId, mUserId, phoneId);
        }

        @Override
        public void setOption(int option, String[] value) {
            Log.i(LOG_TAG, "setOption" + option + " " + value);
            LelinkManager.getInstance().setOption(option, value);
        }

        @Override
        public void setLelinkServiceInfoListener(LelinkServiceInfoListener l) {
            Log.i(LOG_TAG, "setLelinkServiceInfoListener");
            // Stores the remote callback, then registers browseListener. The relay reads
            // serviceInfoCallback on each event, so a later call with a new callback takes effect
            // without registering again.
            serviceInfoCallback = l;
            LelinkManager.getInstance().setBrowseListener(browseListener);
        }

        @Override
        public void setLelinkPlayListenerListener(LelinkPlayListener l) {
            playerCallback = l;
            LelinkManager.getInstance().setPlayerListener(playerListener);
        }

        @Override
        public void setInteractiveListener(InteractiveCallback l) {
            interactiveCallback = l;
            LelinkManager.getInstance().setInteractiveAdListener(interactiveAdListener);
        }

        @Override
        public boolean setLelinkServiceInfoOption(int option, LelinkServiceInfo lelinkPlayServiceInfo) {
            Log.i(LOG_TAG, "setOption" + option + " " + lelinkPlayServiceInfo);
            return LelinkManager.getInstance().setLelinkServiceInfoOption(option, lelinkPlayServiceInfo);

        }

        @Override
        public void setAuthListener(final AuthListener authListener) {
            // Listeners without their own manager setter go through setOption with a fixed option
            // code and an Object[] of arguments; the manager takes the browse API's listener types.
            LelinkManager.getInstance().setOption(65540, new Object[]{authListener == null ? null
                    : new com.hpplay.sdk.source.browse.api.AuthListener() {
                // RemoteException from the remote listener is logged and not rethrown, so a dead
                // client process does not break the manager's callback path.
                @Override
                public void onAuthSuccess(String param, String result) {
                    try {
                        authListener.onAuthSuccess(param, result);
                    } catch (RemoteException e) {
                        LogBridge.logWarning(LOG_TAG, e);
                    }
                }

                @Override
                public void onAuthFailed(int error) {
                    try {
                        authListener.onAuthFailed(error);
                    } catch (RemoteException e) {
                        LogBridge.logWarning(LOG_TAG, e);
                    }
                }
            }});
        }

        @Override
        public void startOnlineCheck(final OnlineCheckCallback onlineCheckCallback, List<LelinkServiceInfo> lelinkPlayServiceInfoList) {
            // The Object[] carries the adapter first and the list of devices to check second; a
            // null callback is passed as null.
            LelinkManager.getInstance().setOption(65539, new Object[]{onlineCheckCallback == null ? null
                    : new IAPICallbackListener() {
                @Override
                public void onResult(int state, Object data) {
                    try {
                        // The cast assumes the manager delivers a List of LelinkServiceInfo as
                        // data; only RemoteException is caught here.
                        onlineCheckCallback.onResult(state, (List<LelinkServiceInfo>) data);
                    } catch (RemoteException e) {
                        LogBridge.logWarning(LOG_TAG, e);
                    }
                }
            }, lelinkPlayServiceInfoList});
        }

        @Override
        public void browse(boolean specialNet, boolean usePrivateLink) {
            Log.i(LOG_TAG, "browse");
            // Goes through the 200 ms throttle, so rapid repeated browse calls collapse into one.
            startBrowsing(specialNet, usePrivateLink);
        }

        @Override
        public void stopBrowse() {
            Log.i(LOG_TAG, "stopBrowse");
            // Same 200 ms rule as stopTimestampThread: a stop within 200 ms of an accepted browse
            // call is ignored.
            if (browseThread != null) {
                if ((System.currentTimeMillis() - lastBrowseTime) > 200) {
                    browseThread.quit();
                }
            }
        }

        @Override
        public void connect(LelinkServiceInfo lelinkPlayServiceInfo) {
            Log.i(LOG_TAG, "connect");
            LelinkManager.getInstance().connect(lelinkPlayServiceInfo);
        }

        @Override
        public boolean disConnect(LelinkServiceInfo item) {
            Log.i(LOG_TAG, "disConnect");
            return LelinkManager.getInstance().disConnect(item);
        }

        @Override
        public List<LelinkServiceInfo> getConnectInfos() {
            Log.i(LOG_TAG, "getConnectInfos");
            return LelinkManager.getInstance().getConnectInfos();
        }

        @Override
        public void setDebugMode(boolean isDebugMode) {
            LelinkManager.getInstance().setDebugMode(isDebugMode);
        }

        @Override
        public void setDebugVideoFile(String inputFilePath) {
            Log.i(LOG_TAG, "setDebugVideoFile");
            LelinkManager.getInstance().setDebugVideoFile(inputFilePath);
        }

        @Override
        public void addQRCodeToLelinkServiceInfo(String content) {
            // The QR code and pin code calls both report through parceResultListener, which
            // forwards to the callback stored by setParceResultListener; a result that arrives
            // before that callback is set is dropped.
            LelinkManager.getInstance().addQRCodeToLelinkServiceInfo(content, parceResultListener);
        }

        @Override
        public void addPinCodeToLelinkServiceInfo(String pinCode) {
            LelinkManager.getInstance().addPinCodeToLelinkServiceInfo(pinCode, parceResultListener);
        }

        @Override
        public void setParceResultListener(ParceResultCallback callback) {
            // Unlike the other setters, this only stores the callback, because parceResultListener
            // is handed to the manager with each QR or pin call.
            parceResultCallback = callback;
        }

        @Override
        public void setRelevantInfoListener(RelevantInfoCallback callback) {
            relevantInfoCallback = callback;
            LelinkManager.getInstance().setRelevantInfoListener(relevantInfoListener);
        }

        @Override
        public void setSystemApp(boolean isSystemApp) {
            // The flag is boxed into an Object[] because setOption takes an array of arguments.
            LelinkManager.getInstance().setOption(1048617, new Object[]{Boolean.valueOf(isSystemApp)});
        }

        @Override
        public boolean canPlayScreen(LelinkServiceInfo lelinkPlayServiceInfo) {
            return LelinkManager.getInstance().canPlayScreen(lelinkPlayServiceInfo);
        }

        @Override
        public boolean canPlayLocalMedia(LelinkServiceInfo lelinkPlayServiceInfo) {
            return LelinkManager.getInstance().canPlayLocalMedia(lelinkPlayServiceInfo);
        }

        @Override
        public void setConnectStatusListener(ConnectStatusCallback callback) {
            Log.i(LOG_TAG, "setConnectStatusListener");
            connectStatusCallback = callback;
            LelinkManager.getInstance().setConnectListener(connectListener);
        }

        @Override
        public void setDebugAVListener(DebugAVCallback callback) {
            Log.i(LOG_TAG, "setDebugAVListener");
            debugAvCallback = callback;
            LelinkManager.getInstance().setDebugAVListener(debugAvListener);
        }

        @Override
        public void setDebugTimestamp(boolean needDebugTs) {
            LelinkManager.getInstance().setDebugTimestamp(needDebugTs);
        }

        @Override
        public void subVolume() {
            LelinkManager.getInstance().subVolume();
        }

        @Override
        public void addVolume() {
            LelinkManager.getInstance().addVolume();
        }

        @Override
        public void setVolume(int value) {
            LelinkManager.getInstance().setVolume(value);
        }

        @Override
        public void setMute(boolean isMuted) {
            LelinkManager.getInstance().setMute(isMuted);
        }

        @Override
        public void seekTo(int position) {
            LelinkManager.getInstance().seekTo(position);
        }

        @Override
        public void startPlayMedia(String url, int currentPosition, final boolean onlyPlayAudio) {
            Log.i(LOG_TAG, "startPlayMedia");
            // Passes null as the service info; startPlayMediaImmed calls the same manager method
            // with an explicit one.
            LelinkManager.getInstance().startPlayMedia(null, url, currentPosition, onlyPlayAudio);
        }

        @Override
        public void startPlayMediaImmed(LelinkServiceInfo info, String path, int position, boolean onlyPlayAudio) {
            Log.i(LOG_TAG, "startPlayMediaImmed");
            LelinkManager.getInstance().startPlayMedia(info, path, position, onlyPlayAudio);
        }

        @Override
        public void startPlayMediaForPlayerInfo(LelinkPlayerInfo playerInfo) {
            Log.i(LOG_TAG, "startPlayMediaForPlayerInfo");
            LelinkManager.getInstance().startPlayMediaForPlayerInfo(playerInfo);
        }

        @Override
        public void updatePCMData(int sessionId, int sampleRate, int channel, byte[] pcm, int size, int timestamp) {
            LelinkManager.getInstance().updatePCMData(sessionId, sampleRate, channel, pcm, size, timestamp);
        }

        @Override
        public void startMirrorForPlayerInfo(LelinkPlayerInfo playerInfo) {
            Log.i(LOG_TAG, "startMirrorForPlayerInfo");
            // Order matters here: the protocol server is stopped first, then mirroring starts with
            // this service as context, then the timestamp thread, which does nothing unless the
            // Session debug-timestamp flag is set.
            stopProtocol();
            LelinkManager.getInstance().startMirror(LelinkSdkService.this, playerInfo);
            startTimestampThread();
        }

        @Override
        public void setDisplayListener(DisplayCallback l) {
            Log.i(LOG_TAG, "setDisplayListener");
            displayCallback = l;
            LelinkManager.getInstance().setDisplayListener(displayListener);
        }

        @Override
        public void setLogCallback(LogCallback callback) {
            // Passed straight through with no relay, so log events go to the remote callback
            // without this service catching their exceptions.
            LelinkManager.getInstance().setLogCallback(callback);
        }

        @Override
        public int getOption(int option) {
            return LelinkManager.getInstance().getOption(option);
        }

        @Override
        public void pause() {
            LelinkManager.getInstance().pause();
        }

        @Override
        public void resume() {
            LelinkManager.getInstance().resume();
        }

        @Override
        public void stopPlay() {
            LelinkManager.getInstance().stopPlay();
            // The timestamp thread is stopped after playback, subject to the 200 ms rule in
            // stopTimestampThread.
            stopTimestampThread();
        }

        @Override
        public void onAdShow(AdInfo adInfo, int showType) {
            LelinkManager.getInstance().onAdShow(adInfo, showType);
        }

        @Override
        public void onAdClosed(AdInfo adInfo, int showType, int closeCode) {
            LelinkManager.getInstance().onAdClosed(adInfo, showType, closeCode);
        }

    };

    /**
     * Registered in onCreate only when the protocol server is created. It stops the server and
     * removes the foreground notification.
     */
    public class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, or one whose token is missing or differs from this instance's
            // closeToken, is ignored.
            if (intent == null || !closeToken.equals(intent.getStringExtra(EXTRA_CLOSE_TOKEN))) {
                return;
            }
            LogBridge.logInfo("NotificationBroadcastReceiver", "stop service");
            if (protocolManager != null) {
                protocolManager.stop();
            }
            stopAudioNotification();
        }
    }

    /**
     * Relays ad-loaded events to the callback set by setInteractiveListener and drops them while
     * that callback is null.
     */
    InteractiveAdListener interactiveAdListener = new InteractiveAdListener() {

        @Override
        public void onAdLoaded(AdInfo adInfo) {
            if (interactiveCallback != null) {
                try {
                    interactiveCallback.onAdLoaded(adInfo);
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

    };


    /**
     * Each remote callback stays null until its setter on mBinder runs; every relay below checks
     * for null and skips the event rather than queue it.
     */
    private LelinkServiceInfoListener serviceInfoCallback;
    private DebugAVCallback debugAvCallback;
    private ConnectStatusCallback connectStatusCallback;
    private LelinkPlayListener playerCallback;
    private ParceResultCallback parceResultCallback;
    private InteractiveCallback interactiveCallback;
    private RelevantInfoCallback relevantInfoCallback;
    private DisplayCallback displayCallback;

    /**
     * Catches every Exception, not only RemoteException, so any failure in the remote callback is
     * logged and the parse result is lost.
     */
    IParceResultListener parceResultListener = new IParceResultListener() {

        @Override
        public void onParceResult(int resultCode, LelinkServiceInfo lelinkPlayServiceInfo) {
            if (parceResultCallback != null) {
                try {
                    parceResultCallback.onParceResult(resultCode, lelinkPlayServiceInfo);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

    };

    /**
     * Both relay methods forward id and content unchanged to the callback set by
     * setRelevantInfoListener.
     */
    IRelevantInfoListener relevantInfoListener = new IRelevantInfoListener() {

        @Override
        public void onReverseInfoResult(int id, String content) {
            if (relevantInfoCallback != null) {
                try {
                    relevantInfoCallback.onReverseInfoResult(id, content);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onSendRelevantInfoResult(int id, String content) {
            if (relevantInfoCallback != null) {
                try {
                    relevantInfoCallback.onSendRelevantInfoResult(id, content);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

    };

    /**
     * Registered by setConnectStatusListener; connect and disconnect events pass through with
     * their extra codes unchanged.
     */
    IConnectListener connectListener = new IConnectListener() {

        @Override
        public void onConnect(LelinkServiceInfo lelinkPlayServiceInfo, int extra) {
            if (connectStatusCallback != null) {
                try {
                    connectStatusCallback.onConnect(lelinkPlayServiceInfo, extra);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onDisconnect(LelinkServiceInfo lelinkPlayServiceInfo, int what, int extra) {
            if (connectStatusCallback != null) {
                try {
                    connectStatusCallback.onDisconnect(lelinkPlayServiceInfo, what, extra);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

    };

    /**
     * Unlike the other relays, failures here are printed with printStackTrace instead of
     * LogBridge.
     */
    IDebugAVListener debugAvListener = new IDebugAVListener() {

        @Override
        public void onAudioCallback(long timestamp, int sampleRate, int channelCount, int length, byte[] data) {
            if (debugAvCallback != null) {
                try {
                    debugAvCallback.onAudioCallback(timestamp, sampleRate, channelCount, length, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onVideoCallback(long timestamp, int arg1, int arg2, int arg3, byte[] data) {
            if (debugAvCallback != null) {
                try {
                    debugAvCallback.onVideoCallback(timestamp, arg1, arg2, arg3, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Each display event is logged through LogBridge and then forwarded, only while
     * displayCallback is set.
     */
    ILelinkDisplayListener displayListener = new ILelinkDisplayListener() {

        @Override
        public void onPaused() {
            if (displayCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onPaused");
                    displayCallback.onPaused();
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onResumed() {
            if (displayCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onResumed");
                    displayCallback.onResumed();
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onStopped() {
            if (displayCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onStopped");
                    displayCallback.onStopped();
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

    };


    IBrowseListener browseListener = new IBrowseListener() {

        @Override
        public void onBrowse(int resultCode, List<LelinkServiceInfo> lelinkPlayServiceInfoList) {

            // The list's size is read for the log before any other check, so the manager must pass
            // a non-null list.
            LeLog.i(LOG_TAG, "sdk service device callback -- >   " + resultCode + "  " + lelinkPlayServiceInfoList.size()
                    + "  mBrowseResultListener is null " + (serviceInfoCallback == null));
            if (serviceInfoCallback != null) {
                try {
                    serviceInfoCallback.onResult(resultCode, lelinkPlayServiceInfoList);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }

        }

    };

    /**
     * Most methods catch only RemoteException; the String variant of onInfo catches every
     * Exception.
     */
    ILelinkPlayerListener playerListener = new ILelinkPlayerListener() {

        @Override
        public void onStart() {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onStart");
                    playerCallback.onStart();
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onLoading() {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onLoading");
                    playerCallback.onLoading();
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onPause() {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onPause");
                    playerCallback.onPause();
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onCompletion() {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onCompletion");
                    playerCallback.onCompletion();
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onStop() {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onStop");
                    playerCallback.onStop();
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onError(int what, int extra) {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onError " + what + "  " + extra);
                    playerCallback.onError(what, extra);
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onInfo(int type, int extra) {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onInfo");
                    playerCallback.onInfo(type, extra);
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onSeekComplete(int seekTime) {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onSeekComplete");
                    playerCallback.onSeekComplete(seekTime);
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onPositionUpdate(long duration, long position) {
            if (playerCallback != null) {
                try {
                    // Position and volume updates are forwarded without logging.
                    playerCallback.onPositionUpdate(duration, position);
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        @Override
        public void onVolumeChanged(float percent) {
            if (playerCallback != null) {
                try {
                    playerCallback.onVolumeChanged(percent);
                } catch (RemoteException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

        // This overload takes a String extra and is forwarded under the remote method name
        // onInfo2.
        @Override
        public void onInfo(int type, String extra) {
            if (playerCallback != null) {
                try {
                    LogBridge.logInfo(LOG_TAG, "onInfo2");
                    playerCallback.onInfo2(type, extra);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The URL config is saved and Session and ContextHolder are initialized before anything
        // that may use them, including the protocol server and the permission handling below.
        saveUrlConfig();
        Session.initSession(this);
        ContextHolder.getInstance().init(this);
        // The server is created when any one of the four device-mode checks is true. Only then is
        // the close receiver registered, and only the server receives audioStateListener, which is
        // what posts the notification.
        if (DeviceModeChecker.needsProtocolServer() || DeviceModeChecker.needsProtocolServerForVendor()
                || DeviceModeChecker.needsProtocolServerForSystem() || DeviceModeChecker.needsProtocolServerForDevice()) {
            // audioStateListener is an instance field initializer, so it is already set when
            // onCreate runs.
            protocolManager = new ProtocolServer(audioStateListener, true);
            protocolManager.start();
            IntentFilter intent = new IntentFilter();
            intent.addAction(ACTION_NOTIFICATION_CLOSE);
            notificationReceiver = new NotificationBroadcastReceiver();
            registerReceiver(notificationReceiver, intent);
        }
        //存储当前服务的进程id
        getSharedPreferences(PRO_PID, MODE_MULTI_PROCESS).edit().putInt(PRO_PID, android.os.Process.myPid()).apply();
        Log.i(LOG_TAG, "sdk service onCreate " + android.os.Process.myPid());
        //判断是否有了手机权限
        if (PermissionChecker.checkPermission(getApplication(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED && !(DeviceModeChecker.isPhoneStateCheckExempt()) && !DeviceModeChecker.isPhoneStateCheckExemptDevice() && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)) {
            Log.i(LOG_TAG, " not permission ");
            LelinkManager.getInstance().handleMissingPhonePermission(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the protocol server is released here; the browse and timestamp threads are left as
        // they are.
        if (protocolManager != null) {
            protocolManager.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "----onStartCommand----");
        // Logs the start and returns the base Service result unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects the protocol server's audio encoder to the foreground notification: encoder start
     * posts it and encoder exit removes it.
     */
    AudioStateListener audioStateListener = new AudioStateListener() {
        @Override
        public void onStartEncoder() {
            startAudioNotification();
        }

        @Override
        public void onAudioEncoderExit() {
            stopAudioNotification();
        }
    };
}
