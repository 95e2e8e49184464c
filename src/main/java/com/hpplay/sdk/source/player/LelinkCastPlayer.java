/*
 * Acts as the sender-side player facade: it picks which receiver connection in the shared
 * LelinkServicePool should play, and routes playback commands and analytics reports to it. Callers
 * normally connect or set a data source first, then call start. setDataSource either reuses a
 * connected matching service as currentPlayer, or disconnects everything and reconnects through a
 * LinkServiceController whose callback calls start itself. Control calls (pause, seek, volume,
 * stop, options) go to currentPlayer when one is chosen, otherwise to the player of every
 * connected pool service. Log-upload requests from the push client and from setOption upload logs
 * and then notify receivers through sendRelevantInfo.
 */
package com.hpplay.sdk.source.player;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.log.UploadLogCallback;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayer;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.ILogReportReceicedListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.proxy.LocalProxy;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.service.LelinkService;
import com.hpplay.sdk.source.service.LelinkServicePool;
import com.hpplay.sdk.source.service.LinkServiceController;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.IdGenerator;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * push端ILelinkplayer接口实现类
 */
public class LelinkCastPlayer extends Player implements ILelinkPlayer {

    private static final String TAG = "LelinkCastPlayer";
    /**
     * Shared pool singleton; every routing decision below reads its live service list rather than
     * a private copy.
     */
    private LelinkServicePool servicePool;
    /**
     * Service chosen by setDataSource or by the reconnect callback, kept in step with
     * currentPlayer; connect and a matching disConnect clear both together.
     */
    private LelinkService currentDevice;
    /**
     * Application playback listener; start attaches it to one player and clears the listener on
     * the other pool players, and it only reaches a player at the next start.
     */
    private ILelinkPlayerListener playerListener2;
    private IConnectListener connectListener;
    /**
     * Last value given to setDataSource, possibly with its URL rewritten to a local proxy URL;
     * start throws while this is still null.
     */
    private LelinkPlayerInfo dataSource = null;
    private IRelevantInfoListener relevantInfoListener;
    /**
     * When non-null, control commands go only to this player; when null they fan out to each
     * connected service's player.
     */
    private Player currentPlayer;
    private Context appContext;
    /**
     * Set by connect and cleared by resetLocalProxy, so the first data source set after a new
     * connection restarts the local proxy.
     */
    private boolean connecting;
    private InteractiveAdListener adListener;
    /**
     * Last live-connection string sent by reportLiveConnect; an identical new string is not
     * reported again.
     */
    private String lastLiveReport;

    /**
     * Normalizes to the application context, then initializes the pool, push client and local
     * proxy singletons with it. logReportListener is a field initializer, and these run before the
     * constructor body, so it is already non-null when registered below.
     */
    public LelinkCastPlayer(Context context) {
        if (context instanceof Application) {
            this.appContext = context;
        } else {
            this.appContext = context.getApplicationContext();
        }
        LelinkServicePool.init(this.appContext);
        this.servicePool = LelinkServicePool.getInstance();
        PublicCastClient.init(this.appContext);
        PublicCastClient.getInstance().setLogReportListener(logReportListener);
        LocalProxy.getInstance().init(appContext);
    }

    /**
     * Returns the first pool service whose info matches under isSameService with its last argument
     * true, or null when nothing matches. An exception thrown during the scan is logged and
     * treated as no match.
     */
    private LelinkService findConnectedDevice(LelinkServiceInfo lelinkServiceInfo) {
        try {
            List<LelinkService> devList = servicePool.getServices();
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i).getServiceInfo() != null &&
                        servicePool.isSameService(lelinkServiceInfo, devList.get(i).getServiceInfo(), true)) {
                    LogBridge.logDebug(TAG, lelinkServiceInfo.toString() + " devList : " + devList.get(i).getServiceInfo().toString());
                    return devList.get(i);
                }
            }
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
        return null;
    }

    /**
     * A third-party monitor request is made only when the data source carries at least one monitor
     * entry; otherwise it just logs.
     */
    private void report3rdMonitor(LelinkPlayerInfo serviceInfo, String uid, int connectType, String sessionId) {
        if (serviceInfo.getMonitors() != null && serviceInfo.getMonitors().size() > 0) {
            Session.getInstance().get3rdDataReport().requestMonitor(serviceInfo, uid, connectType, sessionId);
        } else {
            LogBridge.logInfo(TAG, "set3rdMonitor monitors is empty");
        }
    }


    /**
     * 上报推送开始
     */
    private void reportPushStart(Player player, LelinkService service) {
        // Builds the push-start report for one player. Manufacturer and the two DLNA mode strings
        // come from the browse device extras only for a DLNA player or a device with an empty uid,
        // and are empty otherwise. The service id is the device name for DLNA players and the
        // extras value "u" for the rest.
        String manufacturer;
        String dlnaModeDesc = "";
        String dlnaModeName = "";
        if (player instanceof DlnaPlayerControl || (player.browseDevice != null && TextUtils.isEmpty(player.browseDevice.getUid()))) {
            Map<String, String> informationMap = player.browseDevice.getExtras();
            if (informationMap != null && informationMap.size() > 0) {
                dlnaModeDesc = informationMap.get("dlna_mode_desc");
                dlnaModeName = informationMap.get("dlna_mode_name");
                manufacturer = informationMap.get("manufacturer");
            } else {
                manufacturer = "";
            }
        } else {
            manufacturer = "";
        }
        // The content type always comes from this object's dataSource, even when the report is for
        // one of several broadcast players.
        int type = this.dataSource.getType();
        String serviceId = "";
        if (player.browseDevice != null) {
            if (player instanceof DlnaPlayerControl) {
                serviceId = player.browseDevice.getName();
            } else {
                Map<String, String> informationMap = player.browseDevice.getExtras();
                if (informationMap != null) {
                    serviceId = informationMap.get("u");
                }
            }
        }
        // The unqualified sessionId is this object's own inherited field, while connectSessionId
        // is taken from the reported player.
        SourceDataReport.getInstance().onPushStart(player.connectSessionId, sessionId, 1,
                Session.getInstance().getPushUri(), service.getProtocolType(), type, serviceId, manufacturer, dlnaModeDesc, dlnaModeName);
    }


    /**
     * 上报当前连接的实况信息
     */
    private void reportLiveConnect(List<LelinkServiceInfo> lelinkServiceInfos, LelinkServiceInfo lelinkServiceInfo) {
        if (lelinkServiceInfos != null && lelinkServiceInfos.size() != 0 && lelinkServiceInfo != null) {
            LogBridge.logDebug(TAG, "reportLiveConnect lelinkServiceInfos = " + lelinkServiceInfos.size());
            try {
                StringBuffer dll = new StringBuffer();
                for (int i = 0; i < lelinkServiceInfos.size(); i++) {
                    LelinkServiceInfo info = lelinkServiceInfos.get(i);
                    Map<Integer, BrowserInfo> browserInfoMap = info.getBrowserInfos();
                    if (browserInfoMap != null && browserInfoMap.size() > 0) {
                        String uid = "";
                        if (!TextUtils.isEmpty(info.getUid())) {//存在uid则uid连接方式
                            dll.append("1");
                            uid = info.getUid();
                        } else {//其他方式
                            dll.append("0");
                        }
                        dll.append("#");

                        String serviceid = "";
                        String devicemac = "";
                        String manufacturer = "";
                        String model = "";
                        // When a device has several browser infos, each non-null one overwrites
                        // the fields, so the entry visited last in map iteration decides what is
                        // reported.
                        for (Map.Entry<Integer, BrowserInfo> browserInfoEntry : browserInfoMap.entrySet()) {
                            BrowserInfo browserInfo = browserInfoEntry.getValue();
                            if (browserInfo == null) {
                                continue;
                            }
                            devicemac = browserInfo.getExtras().get("devicemac");
                            if (TextUtils.isEmpty(devicemac)) {
                                devicemac = "";
                            }
                            serviceid = browserInfo.getIp();
                            // Type 3 entries report the extras manufacturer and the display name
                            // as model. '#' is stripped from the name so it cannot be read as a
                            // field separator; other types use extras "u" as model and leave
                            // manufacturer empty.
                            if (browserInfo.getType() == 3) {
                                manufacturer = browserInfo.getExtras().get("manufacturer");
                                if (TextUtils.isEmpty(manufacturer)) {
                                    manufacturer = "";
                                }
                                model = browserInfo.getName();
                                if (model.contains("#")) {
                                    model = model.replace("#", "");
                                }
                            } else {
                                model = browserInfo.getExtras().get("u");
                            }
                        }
                        dll.append(serviceid).append("#").append(devicemac).append("#").append(manufacturer)
                                .append("#").append(model).append("#").append(uid);
                    }

                    // The separator depends only on the index, so a comma follows every device
                    // except the last, whether or not the device produced text.
                    if (i < lelinkServiceInfos.size() - 1) {
                        dll.append(",");
                    }
                }


                // The stored value is updated before the session lookup, so a change is consumed
                // even when no pool service matches and nothing is sent.
                if (TextUtils.isEmpty(lastLiveReport) || !TextUtils.equals(lastLiveReport, dll.toString().trim())) {
                    this.lastLiveReport = dll.toString().trim();
                    LogBridge.logDebug(TAG, "reportLiveConnect dll = " + this.lastLiveReport);
                    LelinkService service = servicePool.findService(lelinkServiceInfo);
                    if (service != null) {
                        SourceDataReport.getInstance().onReceiverLive(service.getReportSessionId(), this.lastLiveReport);
                    }
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }


    /**
     * Looks up the first pool service with a protocol connector whose uid equals the given one,
     * and lets that connector decide on the manifest type. An empty uid, no match or any exception
     * gives false.
     */
    private boolean isPassThroughSupported(LelinkServiceInfo serviceInfo, int mainfestType) {
        try {
            LogBridge.logDebug(TAG, "passThroughSupportCheck -> mainfestType = " + mainfestType);
            String uid = serviceInfo.getUid();
            if (TextUtils.isEmpty(uid)) {
                return false;
            }
            List<LelinkService> services = servicePool.getServices();
            for (LelinkService lelinkService : services) {
                if (lelinkService.getServiceInfo() != null && TextUtils.equals(lelinkService.getServiceInfo().getUid(), uid)
                        && lelinkService.protocolConnector != null) {
                    return lelinkService.protocolConnector.isManifestSupported(mainfestType);
                }
            }
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
        return false;
    }

    /**
     * Requires a matched service that has a player. When the content type is flagged as supported
     * any such player qualifies; otherwise only screen or DLNA players do.
     */
    private boolean canPlayOnline(LelinkServiceInfo info, boolean isSupported) {
        if (info != null) {
            LelinkService service = findConnectedDevice(info);
            if (service != null && service.getPlayer() != null) {
                if (isSupported) {
                    return true;
                } else {
                    return isScreenPlayer(service.getPlayer()) || service.getPlayer() instanceof DlnaPlayerControl;
                }
            }
        }
        return false;
    }

    /**
     * Sends a DLNA-specific send report only for a DLNA player whose browse device has an empty
     * uid, and returns true so callers skip the general push-start report and nothing is reported
     * twice.
     */
    private boolean reportDlnaSend(Player currentPlayer) {
        if (currentPlayer instanceof DlnaPlayerControl &&
                currentPlayer.browseDevice != null && TextUtils.isEmpty(currentPlayer.browseDevice.getUid())) {
            int playType = 0;
            // playerInfo is the inherited field, not dataSource. Types 101, 102 and 103 are copied
            // through and every other type, or a null playerInfo, reports 0.
            if (playerInfo != null) {
                switch (playerInfo.getType()) {
                    case 101:
                        playType = 101;
                        break;
                    case 102:
                        playType = 102;
                        break;
                    case 103:
                        playType = 103;
                        break;
                    default:
                        break;
                }
            }
            String manufacturer = "";
            String dlnaModeDesc = "", dlnaModeName = "";
            Map<String, String> informationMap = currentPlayer.browseDevice.getExtras();
            if (informationMap != null) {
                manufacturer = informationMap.get("manufacturer");
                dlnaModeDesc = informationMap.get("dlna_mode_desc");
                dlnaModeName = informationMap.get("dlna_mode_name");
            }
            String serviceId = currentPlayer.browseDevice.getName();
            SourceDataReport.getInstance().onPushDlnaSend(currentPlayer.sessionId,
                    1, serviceId, manufacturer, playType, dlnaModeDesc, dlnaModeName);
            return true;
        }
        return false;
    }

    /**
     * Local media of every kind (audio, photo, video) needs a matched service whose player is a
     * DLNA or screen player; no preference flag is consulted.
     */
    private boolean canPlayLocal(LelinkServiceInfo info) {
        if (info != null) {
            LelinkService service = findConnectedDevice(info);
            if (service != null && service.getPlayer() != null) {
                return service.getPlayer() instanceof DlnaPlayerControl || isScreenPlayer(service.getPlayer());
            }
        }
        return false;
    }

    /**
     * instanceof is false for null, so a null player is never a screen player.
     */
    private boolean isScreenPlayer(Player player) {
        return (player instanceof PlayerControl || player instanceof LelinkPlayerControl);
    }

    /**
     * Maps upload status codes to report values: 200→1, 400→2, 406→3, 405→4 and anything else to
     * -1. The value reaches the relevant-info listener as a string under code 1179655, and only if
     * a listener is set.
     */
    private void reportReverseResult(int i) {
        int status = -1;
        switch (i) {
            case 200:
                status = 1;//成功
                break;
            case 400:
                status = 2;//客户端验证失败
                break;
            case 406:
                status = 3;//设备匹配失败
                break;
            case 405:
                status = 4;//找不到主设备信息
                break;
            default:
                break;
        }
        if (relevantInfoListener != null) {
            relevantInfoListener.onReverseInfoResult(1179655, status + "");

        }
    }

    /**
     * Restarts the proxy when a connect happened since the last data source, or when it is not
     * running, and clears the connecting flag either way.
     */
    private void resetLocalProxy() {
        if (connecting || !LocalProxy.getInstance().isStarted()) {
            connecting = false;
            LocalProxy.getInstance().start();
        }
    }

    /**
     * Like pause, resume, seekTo, setVolume, subVolume and stop, this targets currentPlayer alone
     * when set; otherwise it reaches each pool service that has a player and reports connected.
     */
    @Override
    public void addVolume() {
        if (currentPlayer != null) {
            currentPlayer.addVolume();
        } else {
            List<LelinkService> services = servicePool.getServices();
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                    services.get(i).getPlayer().addVolume();
                }
            }
        }
    }

    /**
     * Only type 2 is restricted: it needs currentPlayer to be a screen player, so with no current
     * player it is unsupported. Every other type passes.
     */
    public boolean isTypeSupported(int type) {
        if (type != 2) {
            return true;
        }
        return isScreenPlayer(currentPlayer);
    }

    @Override
    public boolean canPlayLocalAudio(LelinkServiceInfo info) {
        return canPlayLocal(info);
    }

    @Override
    public boolean canPlayLocalPhoto(LelinkServiceInfo info) {
        return canPlayLocal(info);
    }

    @Override
    public boolean canPlayLocalVideo(LelinkServiceInfo info) {
        return canPlayLocal(info);
    }

    @Override
    public boolean canPlayOnlieAudio(LelinkServiceInfo info) {
        // The stored flag defaults to false, so without it only screen or DLNA players count as
        // able to play online audio.
        boolean isAudioSupported = Preference.getInstance().get("key_support_audio", false);
        return canPlayOnline(info, isAudioSupported);
    }

    @Override
    public boolean canPlayOnliePhoto(LelinkServiceInfo info) {
        boolean isImageSupported = Preference.getInstance().get("key_support_pic", false);
        return canPlayOnline(info, isImageSupported);
    }

    @Override
    public boolean canPlayOnlieVideo(LelinkServiceInfo info) {
        // Online video is treated as always supported, so any matched service with a player
        // qualifies.
        return canPlayOnline(info, true);
    }

    /**
     * Unlike the media checks, a DLNA player does not qualify here; only the two screen player
     * classes do.
     */
    @Override
    public boolean canPlayScreen(LelinkServiceInfo info) {
        if (info != null) {
            LelinkService service = findConnectedDevice(info);
            if (service != null && service.getPlayer() != null) {
                return isScreenPlayer(service.getPlayer());
            }
        }
        return false;
    }

    @Override
    public void connect(final LelinkServiceInfo serviceInfo) {
        if (serviceInfo != null) {
            LogBridge.logInfo(TAG, "connect service info:" + serviceInfo);
            PublicCastClient.getInstance().reset();
            currentPlayer = null;
            currentDevice = null;
            Map<Integer, BrowserInfo> browserInfoMap = serviceInfo.getBrowserInfos();
            // With no browser infos, one is synthesized from the info's ip and port and stored
            // under key 1, so the controller has connection data. The same port is used for both
            // the "lelinkport" and "airplay" entries.
            if (browserInfoMap == null || browserInfoMap.isEmpty()) {
                LogBridge.logInfo(TAG, "connect LelinkMultiServiceInfo :" + serviceInfo.getIp() + " port:" + serviceInfo.getPort());
                BrowserInfo browserInfo = new BrowserInfo(1, 6);
                Map<String, String> controlInfo = new HashMap<>();
                controlInfo.put("vv", "2");
                controlInfo.put("lelinkport", serviceInfo.getPort() + "");
                controlInfo.put("airplay", String.valueOf(serviceInfo.getPort()));
                browserInfo.setExtras(controlInfo);
                browserInfo.setIp(serviceInfo.getIp());
                browserInfo.setPort(serviceInfo.getPort());
                serviceInfo.updateByBroserInfo(1, browserInfo);
            }
            // The controller gets the listener values held at this moment; setting new listeners
            // later does not reach a connection already started here.
            LinkServiceController linkServiceController = new LinkServiceController(appContext);
            linkServiceController.setServiceInfo(serviceInfo);
            linkServiceController.setRelevantInfoListener(relevantInfoListener);
            linkServiceController.setConnectListener(connectListener);
            linkServiceController.init();
            // Makes the next setDataSource restart the local proxy through resetLocalProxy.
            connecting = true;
        } else {
            throw new IllegalArgumentException("LelinkServiceInfo can't be null");
        }
    }

    /**
     * Prefers the remote URL and falls back to the local path, then stores the generated prefixed
     * id as the session push URI.
     */
    void updatePushUri() {
        if (dataSource != null) {
            String playUrl = dataSource.getUrl();
            if (TextUtils.isEmpty(playUrl)) {
                playUrl = dataSource.getLocalPath();
            }
            String uri = IdGenerator.generatePrefixedId(playUrl);
            Session.getInstance().setPushUri(uri);
        }
    }

    @Override
    public boolean disConnect(LelinkServiceInfo info) {
        if (info == null) {
            return false;
        }
        try {
            List<LelinkService> services = servicePool.getServices();
            if (services != null && services.size() > 0) {
                for (int i = 0; i < services.size(); i++) {
                    if (servicePool.isSameService(services.get(i).getServiceInfo(), info, false)) {
                        // The current selection is cleared only when the data source targets this
                        // same device, so disconnecting another device keeps commands routed to
                        // the current player.
                        if (currentPlayer != null && dataSource != null && dataSource.getLelinkServiceInfo() != null
                                && servicePool.isSameService(dataSource.getLelinkServiceInfo(), info, false)) {
                            currentPlayer = null;
                            currentDevice = null;
                        }
                        services.get(i).getPlayer().stop();
                        info.setConnect(false);
                        servicePool.removeService(services.get(i));
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
            return false;
        }
        return false;
    }

    @Override
    public List<LelinkServiceInfo> getConnectLelinkServiceInfos() {
        List<LelinkServiceInfo> list = null;
        synchronized (this) {
            List<LelinkService> services = servicePool.getServices();
            list = new CopyOnWriteArrayList<>();
            if (services != null) {
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i) != null) {
                        LelinkServiceInfo serviceInfo = services.get(i).copiedServiceInfo;
                        list.add(serviceInfo);
                    }
                }
            }
        }
        return list;
    }


    @Override
    public void onAdClosed(AdInfo adInfo, int duration, int closeType) {
        if (adInfo != null) {
            int parentCreativeId = 0;
            AdInfo parentAdInfo = adInfo.getSubCreative();
            if (parentAdInfo != null) {
                parentCreativeId = parentAdInfo.getCreativeId();
            }
            SourceDataReport.getInstance().onInteractiveAdEvent(102,
                    adInfo.getCreativeId(), parentCreativeId, adInfo.getAdSessionId(), duration, closeType, "10");
        } else {
            LogBridge.logWarning(TAG, "onAdClosed adinfo is null");
        }
    }

    @Override
    public void onAdShow(AdInfo adInfo, int showTime) {
        if (adInfo != null) {
            int parentCreativeId = 0;
            AdInfo parentAdInfo = adInfo.getSubCreative();
            if (parentAdInfo != null) {
                parentCreativeId = parentAdInfo.getCreativeId();
            }
            SourceDataReport.getInstance().onInteractiveAdEvent(100,
                    adInfo.getCreativeId(), parentCreativeId, adInfo.getAdSessionId(), 0, showTime, "10");
        } else {
            LogBridge.logWarning(TAG, "onAdShow adinfo is null");
        }
    }

    @Override
    public void pause() {
        if (currentPlayer != null) {
            currentPlayer.pause();
        } else {
            List<LelinkService> services = servicePool.getServices();
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                    services.get(i).getPlayer().pause();
                }
            }
        }
    }

    @Override
    public void release() {
        if (currentPlayer != null) {
            currentPlayer.stop();
        }
        PublicCastClient.getInstance().release();
        LocalProxy.getInstance().stop();
        List<LelinkService> services = servicePool.getServices();
        LelinkService service;
        for (int i = 0; i < services.size(); i++) {
            service = services.get(i);
            if (service != null) {
                service.stop();
            }
        }
    }

    @Override
    public void resume() {
        if (currentPlayer != null) {
            currentPlayer.resume();
        } else {
            List<LelinkService> services = servicePool.getServices();
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                    services.get(i).getPlayer().resume();
                }
            }
        }
    }

    @Override
    public void seekTo(int position) {
        if (currentPlayer != null) {
            currentPlayer.seekTo(position);
        } else {
            List<LelinkService> services = servicePool.getServices();
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                    services.get(i).getPlayer().seekTo(position);
                }
            }
        }
    }

    @Override
    public void sendRelevantInfo(int type, Object... info) {
        List<LelinkService> services = servicePool.getServices();
        LelinkService service = null;
        if (services == null) {
            return;
        }
        for (int i = 0; i < services.size(); ++i) {
            service = services.get(i);
            if (service.protocolConnector != null) {
                service.protocolConnector.sendRelevantInfo(type, info);
            }
        }
    }

    @Override
    public void setConnectListener(IConnectListener listener) {
        this.connectListener = listener;
    }

    @Override
    public void setDataSource(LelinkPlayerInfo lelinkPlayerInfo) {
        if (lelinkPlayerInfo != null) {
            dataSource = lelinkPlayerInfo;
            // A local path with no URL is replaced by a URL from the local proxy. Otherwise a
            // local Uri is stored as the local path and proxied the same way; an empty Uri string
            // leaves the URL untouched.
            if (!TextUtils.isEmpty(dataSource.getLocalPath()) && TextUtils.isEmpty(dataSource.getUrl())) {
                resetLocalProxy();
                String localUrl = LocalProxy.getInstance().getProxyUrl(dataSource.getLocalPath());
                dataSource.setUrl(localUrl);
            } else if (dataSource.getLoaclUri() != null) {
                resetLocalProxy();
                String localUri = dataSource.getLoaclUri().toString();
                if (!TextUtils.isEmpty(localUri)) {
                    dataSource.setLocalPath(localUri);
                    LogBridge.logInfo(TAG, " uri convert to path :" + localUri);
                    String localUrl = LocalProxy.getInstance().getProxyUrl(dataSource.getLocalPath());
                    dataSource.setUrl(localUrl);
                } else {
                    LogBridge.logInfo(TAG, " uri convert to path failed ");
                }
            }
            LogBridge.logInfo(TAG, "player url ---> " + lelinkPlayerInfo.getUrl());
            if (dataSource.getLelinkServiceInfo() != null) {
                LogBridge.logInfo(TAG, "player ip " + dataSource.getLelinkServiceInfo().getIp());
                // The current player is reused when it exists, its device is still connected, the
                // device matches the data source's target and the type is supported; any failed
                // check re-selects.
                if (currentPlayer == null || currentDevice == null || !currentDevice.isConnected()
                        || !servicePool.isSameService(dataSource.getLelinkServiceInfo(), currentDevice.getServiceInfo(), false)
                        || !isTypeSupported(dataSource.getType())) {
                    boolean dataSourceSet = false;
                    // Re-selection first tries an already connected pool service for the target
                    // whose player supports the type.
                    currentDevice = servicePool.findService(dataSource.getLelinkServiceInfo());
                    if (currentDevice != null && currentDevice.getPlayer() != null && currentDevice.isConnected()) {
                        currentPlayer = currentDevice.getPlayer();
                        if (currentPlayer != null) {
                            if (isTypeSupported(dataSource.getType())) {
                                currentPlayer.setDataSource(dataSource);
                                dataSourceSet = true;
                            }
                        }
                    }
                    // When no usable player is found, the found device is stopped, pool devices
                    // are disconnected and a new connection is opened. The method returns early,
                    // so the loop that sets every player's data source below does not run on this
                    // path.
                    if (!dataSourceSet) {
                        if (currentDevice != null) {
                            currentDevice.stop();
                        }
                        currentPlayer = null;
                        try {
                            if (servicePool.getServices().size() > 0) {
                                LogBridge.logInfo(TAG, "disconnect other devs");
                                for (int i = 0; i < servicePool.getServices().size(); i++) {
                                    disConnect(servicePool.getServices().get(i).getServiceInfo());
                                }
                            }
                        } catch (Exception e) {
                            LogBridge.logWarning(TAG, e);
                        }
                        LinkServiceController linkServiceController = new LinkServiceController(appContext);
                        linkServiceController.setServiceInfo(dataSource.getLelinkServiceInfo());
                        linkServiceController.setConnectListener(new IConnectListener() {
                            @Override
                            public void onConnect(LelinkServiceInfo lelinkServiceInfo, int errorCode) {
                                LogBridge.logInfo(TAG, "-----> connect imm dev");
                                if (connectListener != null) {
                                    connectListener.onConnect(lelinkServiceInfo, errorCode);
                                }
                                // The newest connection is taken to be the last pool entry. Its
                                // player gets the data source and start is called here, so the
                                // caller's own start call cannot play on this path.
                                List<LelinkService> services = servicePool.getServices();
                                if (services.size() > 0) {
                                    currentDevice = services.get(services.size() - 1);
                                    currentPlayer = currentDevice.getPlayer();

                                    int connectType = currentDevice.getProtocolType();
                                    LogBridge.logInfo(TAG, "connectType-->" + connectType);
                                    if (currentPlayer != null) {
                                        currentPlayer.setDataSource(dataSource);
                                        start();
                                    }
                                }
                            }

                            @Override
                            public void onDisconnect(LelinkServiceInfo lelinkServiceInfo, int what, int errorCode) {
                                if (connectListener != null) {
                                    connectListener.onDisconnect(lelinkServiceInfo, what, errorCode);
                                }
                                if (currentDevice != null) {
                                    LogBridge.logInfo(TAG, "connect failed --> " + currentDevice.getProtocolType());
                                    SourceDataReport.getInstance().onPushSend(currentDevice.getReportSessionId(), 1,
                                            0, String.valueOf(210013), null);
                                }
                                if (playerListener2 != null) {
                                    playerListener2.onError(210010, 210013);
                                }
                            }
                        });
                        linkServiceController.init();
                        return;
                    }
                } else {
                    // Reuse path: only the data source changes; the player and listener stay as
                    // they were.
                    currentPlayer.setDataSource(dataSource);
                }
            }
            // Also reached when the data source names no target. Every pool player receives the
            // data source so that a later start, with or without a target, finds it loaded.
            List<LelinkService> services = servicePool.getServices();
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getPlayer() != null) {
                    services.get(i).getPlayer().setDataSource(dataSource);
                }
            }
        } else {
            throw new IllegalArgumentException("LelinkPlayerInfo can't be null");
        }
    }

    @Override
    public void setInteractiveAdListener(InteractiveAdListener listener) {
        this.adListener = listener;
        PublicCastClient.getInstance().setInteractiveAdListener(listener);
    }

    @Override
    public boolean setLelinkServiceInfoOption(int type, Object... info) {
        boolean result = false;
        switch (type) {
            case 1048629:
                LelinkServiceInfo serviceInfo = (LelinkServiceInfo) info[0];
                if (serviceInfo != null) {
                    result = isPassThroughSupported(serviceInfo, 12);
                }
                break;
            case 1048631:
                LelinkServiceInfo serviceInfo2 = (LelinkServiceInfo) info[0];
                if (serviceInfo2 != null) {
                    result = isPassThroughSupported(serviceInfo2, 15);
                }
                break;
            case 1048675:
                LelinkServiceInfo serviceInfo3 = (LelinkServiceInfo) info[0];
                if (serviceInfo3 != null) {
                    result = isPassThroughSupported(serviceInfo3, 6);
                }
                break;
        }
        return result;
    }

    @Override
    public void setOption(final int type, Object... info) {
        switch (type) {
            case 1048659:
                // et and euuid stay null when info is too short or not strings; the failure is
                // only logged and the upload still runs.
                String et = null;
                String euuid = null;
                try {
                    et = (String) info[0];
                    euuid = (String) info[1];
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e.toString());
                }
                // The generated tag identifies this upload. The upload status is turned into a
                // reverse result for the relevant-info listener, and the tag is sent to receivers
                // under the key "euqid".
                final String eid = IdGenerator.createRequestTag();
                LogBridge.uploadLogFiles(appContext, CloudAPI.logReportUrl, null, eid, et, euuid, new UploadLogCallback() {
                    public void uploadStatus(int code) {
                        LogBridge.logInfo(TAG, "uploadStatus i =" + code);
                        reportReverseResult(code);
                    }
                });

                JSONObject logSubmitInfo = new JSONObject();
                try {
                    logSubmitInfo.put("uid", currentPlayer.serviceInfo.getUid());
                    logSubmitInfo.put("manifestVer", 1);
                    logSubmitInfo.put("euqid", eid);
                    logSubmitInfo.put("et", et);
                    // Relevant-info type 21 carrying this JSON is broadcast to each connected
                    // protocol connector through sendRelevantInfo.
                    sendRelevantInfo(21, logSubmitInfo.toString());
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e.toString());
                }
                break;
            case 1048660:
                // When reporting is disabled, nothing about the live connection is sent.
                if (DeviceModeChecker.isReportDisabled()) {
                    return;
                }
                // Requires a list of service infos in info[0] and a LelinkServiceInfo in info[1];
                // other shapes are silently ignored.
                if (info[0] != null && info[0] instanceof List && info[1] != null) {
                    if (info[1] instanceof LelinkServiceInfo) {
                        reportLiveConnect((List<LelinkServiceInfo>) info[0], (LelinkServiceInfo) info[1]);
                    }
                }
                break;
            case 1048617:
                // Only a Boolean first argument is stored; anything else leaves the preference
                // unchanged.
                if (info.length > 0 && info[0] instanceof Boolean) {
                    boolean isSystemApp = (boolean) info[0];
                    Preference.getInstance().put("is_system_app", isSystemApp);
                }
                break;
            default:
                if (currentPlayer != null) {
                    currentPlayer.setOption(type, info);
                } else {
                    List<LelinkService> services = servicePool.getServices();
                    for (int i = 0; i < services.size(); i++) {
                        if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                            services.get(i).getPlayer().setOption(type, info);
                        }
                    }
                }
        }
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener2 = listener;
    }

    @Override
    public void setRelevantInfoListener(IRelevantInfoListener infoListener) {
        this.relevantInfoListener = infoListener;
    }

    @Override
    public void setVolume(int vol) {
        if (currentPlayer != null) {
            currentPlayer.setVolume(vol);
        } else {
            List<LelinkService> services = servicePool.getServices();
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                    services.get(i).getPlayer().setVolume(vol);
                }
            }
        }
    }

    @Override
    public void start() {
        // The previous push URI is saved under the report key before updatePushUri replaces it, so
        // the preference holds the prior session's URI.
        Preference.getInstance().put("key_cur_report_uri", Session.getInstance().getPushUri());
        this.updatePushUri();
        List<LelinkService> services;
        if (dataSource != null) {
            LogBridge.logInfo(TAG, "LelinkPlayerImpl start " + (dataSource.getLelinkServiceInfo() == null ? "null" : dataSource.getLelinkServiceInfo().getIp()));
            // Type 2 uses a new device token and is handled only by the first pool service
            // matching the target; the break stops after that one, whether or not it has a player.
            if (dataSource.getType() == 2) {
                String newDeviceToken = IdGenerator.generateDeviceToken();
                services = servicePool.getServices();
                for (LelinkService service : services) {
                    if (!servicePool.isSameService(dataSource.getLelinkServiceInfo(), service.getServiceInfo(), false)) {
                        continue;
                    }
                    Player player = service.getPlayer();
                    if (player != null) {
                        player.setUri(newDeviceToken);
                        // A screen player gets the listener, the data source and start. Any other
                        // player is reported as mirror failure 211004 and the listener receives
                        // error 211000/211004.
                        if (isScreenPlayer(player)) {
                            player.setPlayerListener(playerListener2);
                            player.setDataSource(dataSource);
                            try {
                                player.start();
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }
                        } else {
                            try {
                                SourceDataReport.getInstance().onMirrorSend(player.sessionId, player.connectSessionId, newDeviceToken,
                                        service.getProtocolType(),
                                        0, String.valueOf(211004), null);
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }
                            if (playerListener2 != null) {
                                playerListener2.onError(211000, 211004);
                            }
                        }
                    }
                    break;
                }
            } else {
                services = servicePool.getServices();
                if (dataSource == null) {
                    LogBridge.logWarning(TAG, "start mDataSource is null");
                } else {
                    // With a target and a chosen current player, listeners are removed from each
                    // pool player before the current one gets it, so only that player reports
                    // events.
                    if (dataSource.getLelinkServiceInfo() != null && currentPlayer != null) {
                        if (services != null) {
                            for (int i = 0; i < services.size(); i++) {
                                if (services.get(i).getPlayer() != null) {
                                    services.get(i).getPlayer().setPlayerListener(null);
                                }
                            }
                        }
                        currentPlayer.setPlayerListener(playerListener2);
                        try {
                            currentPlayer.start();
                        } catch (Exception e) {
                            LogBridge.logWarning(TAG, e);
                        }

                        LogBridge.logDebug(TAG, "sessionId:" + sessionId);
                        try {
                            // When the DLNA send report does not apply, the general push-start
                            // report is sent instead, and the third-party monitor is requested in
                            // both cases.
                            if (!reportDlnaSend(currentPlayer)) {
                                reportPushStart(currentPlayer, currentDevice);
                            }
                            report3rdMonitor(dataSource, currentDevice.getServiceInfo().getUid(), currentDevice.getProtocolType(), currentPlayer.sessionId);

                        } catch (Exception e) {
                            LogBridge.logWarning(TAG, e);
                        }

                        // The ad start report uses this object's own session id on this path, but
                        // each player's session id on the broadcast path below.
                        if (adListener != null) {
                            LogBridge.logDebug(TAG, "start report Interactive Ad");
                            SourceDataReport.getInstance().onPushStartForInteractiveAd(sessionId);
                        }
                    } else if (dataSource.getLelinkServiceInfo() != null) {

                    } else {
                        // With no target, each connected and not-stopped service's player is
                        // started and reported.
                        currentPlayer = null;
                        if (services != null && !services.isEmpty()) {
                            int count = services.size();
                            LelinkService service;
                            Player player;
                            boolean clearListener = false;
                            for (int i = 0; i < count; i++) {
                                service = services.get(i);
                                player = service.getPlayer();
                                if (player != null && service.isConnected()) {
                                    if (service.stopped) {
                                        continue;
                                    }
                                    try {
                                        player.start();
                                    } catch (Exception e) {
                                        LogBridge.logWarning(TAG, e);
                                    }
                                    try {
                                        if (!reportDlnaSend(player)) {
                                            reportPushStart(player, service);
                                        }
                                        report3rdMonitor(dataSource, service.getServiceInfo().getUid(), service.getProtocolType(), player.sessionId);
                                    } catch (Exception e) {
                                        LogBridge.logWarning(TAG, e);
                                    }

                                    if (adListener != null) {
                                        LogBridge.logDebug(TAG, "start report Interactive 2");
                                        SourceDataReport.getInstance().onPushStartForInteractiveAd(player.sessionId);
                                    }

                                    // Every started player's listener is cleared and only the last
                                    // index gets the app listener. Example: with three services
                                    // where the third is disconnected, none gets it in the loop,
                                    // and the fallback gives it to the first connected service.
                                    player.setPlayerListener(null);
                                    if (i == services.size() - 1) {
                                        clearListener = true;
                                        player.setPlayerListener(playerListener2);
                                    }
                                }
                            }
                            // The fallback attaches the listener to the first connected service
                            // with a player, so one player still delivers events.
                            if (!clearListener) {
                                for (int i1 = 0; i1 < services.size(); i1++) {
                                    service = services.get(i1);
                                    if (service.getPlayer() != null && services.get(i1).isConnected()) {
                                        service.getPlayer().setPlayerListener(playerListener2);
                                        break;
                                    }
                                }
                            }
                        } else {
                            LogBridge.logWarning(TAG, "start device list is empty");
                        }
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("LelinkPlayerInfo can't be null");
        }
    }

    @Override
    public void stop() {
        if (currentPlayer != null) {
            currentPlayer.stop();
        } else {
            List<LelinkService> services = servicePool.getServices();
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                    services.get(i).getPlayer().stop();
                }
            }
        }
    }

    @Override
    public void subVolume() {
        if (currentPlayer != null) {
            currentPlayer.subVolume();
        } else {
            List<LelinkService> services = servicePool.getServices();
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getPlayer() != null && services.get(i).isConnected()) {
                    services.get(i).getPlayer().subVolume();
                }
            }
        }
    }


    /**
     * Handles a log-upload request from the push client: a JSON string with "eid" and "et", where
     * missing keys read as empty strings. The received eid goes in the third upload argument,
     * whereas setOption puts its own tag in the fourth. The status is only logged, with no reverse
     * result, and receivers are then told through relevant-info type 21 under the key "eid".
     */
    ILogReportReceicedListener logReportListener = new ILogReportReceicedListener() {
        public void onReceive(String tag) {
            try {
                LogBridge.logInfo(TAG, "receive im msg upload log");
                JSONObject tagInfo = new JSONObject(tag);
                final String eid = tagInfo.optString("eid");
                String et = tagInfo.optString("et");
                LogBridge.uploadLogFiles(appContext, CloudAPI.logReportUrl, eid, null, et, "", new UploadLogCallback() {
                    public void uploadStatus(int i) {
                        LogBridge.logInfo(TAG, "uploadStatus i =" + i);
                    }
                });
                LogBridge.logInfo(TAG, "logReportReceicedListener eid =" + eid);
                JSONObject logSubmitInfo = new JSONObject();
                logSubmitInfo.put("uid", currentPlayer.serviceInfo.getUid());
                logSubmitInfo.put("manifestVer", 1);
                logSubmitInfo.put("eid", eid);
                sendRelevantInfo(21, logSubmitInfo.toString());
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    };

}
