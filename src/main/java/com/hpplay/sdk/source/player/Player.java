/*
 * Abstract base for the cast player variants. It holds the shared connection and media state,
 * picks a report type from the concrete subclass, and sends push, mirror and stop events to
 * SourceDataReport. It also starts screen mirroring through an ILelinkMirrorManager. Call init
 * first to set the device, service and push type, then setDataSource, because start,
 * startMirrorWithIntent and startMirror read playerInfo without a null check. release clears these
 * references and flags the player as released.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.protocol.ProtocolConnector;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.HashMap;
import java.util.Map;

public abstract class Player {
    private static final String TAG = "BaseLelinkPlayer";
    /**
     * TYPE_MIRROR_REPORT and TYPE_PUSH share the value 1, and handleError reads 1 as the
     * mirror-report branch.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_MIRROR_REPORT = 1;
    public static final int TYPE_PUSH = 1;
    public static final int TYPE_MIRROR = 2;
    public static final int TYPE_DLNA = 3;
    public static final int TYPE_CLOUD = 4;
    public static final int TYPE_DIRECT = 5;
    public static final int TYPE_CLOUD_MIRROR = 7;
    /**
     * Set true by startMirror and not cleared anywhere here; while it is true, reportStop sends
     * nothing.
     */
    public boolean mirrorStarted;
    /**
     * Whether the receiver plays this player's media now, as its last answer or event said.
     */
    public boolean playing;

    protected String sessionId;
    protected String connectSessionId;
    protected ILelinkPlayerListener playerListener;
    public Context context;
    public ProtocolConnector protocol;
    public BrowserInfo browseDevice;//当前连接设备
    public LelinkPlayerInfo playerInfo;
    public LelinkServiceInfo serviceInfo;
    private String uri;
    /**
     * Report type fixed by init from the subclass. It stays 0 if init was never called or no
     * listed subclass matches.
     */
    private int pushType;

    protected ILelinkMirrorManager mirrorManager;

    String getUri() {
        return uri;
    }

    void setUri(String mUri) {
        this.uri = mUri;
    }

    /**
     * Maps the subclass to a report type: LelinkPlayerControl gives 5, IMPlayerController 7,
     * DlnaPlayerControl 3 and anything else 1. This differs from pushType, where init maps
     * IMPlayerController to TYPE_CLOUD (4).
     */
    public int getType(){
       int type=TYPE_PUSH;
        if(this instanceof LelinkPlayerControl){
            type = TYPE_DIRECT;
        }else if(this instanceof IMPlayerController){
            type = TYPE_CLOUD_MIRROR;
        }else if(this instanceof DlnaPlayerControl){
            type = TYPE_DLNA;
        }
       return type;
    }

    /**
     * Sends a success push report (result 1) only once a data source is set, passing cVideo
     * through unchanged.
     */
    protected void reportPush(int cVideo) {
        if (playerInfo != null) {
            SourceDataReport.getInstance().onPushSend(sessionId, cVideo, 1, null, null);
        }
    }

    /**
     * left picks the report. TYPE_NONE (0) files a failed push, TYPE_MIRROR_REPORT (1) files a
     * failed mirror with connect session and uri, and any other value files nothing. The listener
     * is told in every case. For example, handleError(1, 211000, 211003) reports a mirror failure
     * with code "211003" and then calls onError(211000, 211003).
     */
    protected void handleError(int left, int type, int errCode) {
        if (left == TYPE_NONE) {
            SourceDataReport.getInstance().onPushSend(sessionId, pushType, 0, String.valueOf(errCode), null);
        } else if (left == TYPE_MIRROR_REPORT) {
            SourceDataReport.getInstance().onMirrorSend(sessionId, connectSessionId, getUri(), pushType, 0, String.valueOf(errCode), null);
        }
        if (playerListener != null) {
            playerListener.onError(type, errCode);
        }
    }

    /**
     * Only mirror data sources (type 2) are reported here. Throws NullPointerException if
     * setDataSource has not run.
     */
    public void start() {
        if (playerInfo.getType() == TYPE_MIRROR) {
            SourceDataReport.getInstance().onMirrorStart(connectSessionId, sessionId, getUri(), "102", getType());
        }
    }

    /**
     * The intent check runs before the API level check. An old device with no intent therefore
     * reports 211003, not 211001.
     */
    protected void startMirrorWithIntent(String screenCode) {
        if (playerInfo.getIntent() == null) {
            handleError(TYPE_MIRROR_REPORT, 211000, 211003);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            handleError(TYPE_MIRROR_REPORT, 211000, 211001);
            return;
        }
        startMirror(playerInfo.getIntent(), screenCode);
    }

    public void startMirror(Intent intent, String screenCode) {
        // Without a mirror manager nothing happens and mirrorStarted stays false.
        if (mirrorManager != null) {
            // Set before the manager starts, so a later reportStop is skipped even if the mirror
            // start then fails.
            mirrorStarted = true;
            MirrorInfoBean mirrorInfoBean = new MirrorInfoBean();
            mirrorManager.setPlayerListener(playerListener);
            mirrorManager.setResolutionLevel(playerInfo.getResolutionLevel());
            mirrorManager.setBitrateLevel(playerInfo.getBitRateLevel());
            // Option values are cast directly. A value of another type throws ClassCastException,
            // and a missing value is passed on as null.
            mirrorInfoBean.setAutoBitRate((Boolean) playerInfo.getOption(1048625));
            mirrorInfoBean.setAudioEnable(playerInfo.isMirrorAudioEnable());
            mirrorInfoBean.setSessionId(sessionId);
            mirrorInfoBean.setConnectSessionId(connectSessionId);
            mirrorInfoBean.setmUri(getUri());
            mirrorInfoBean.setCustomAudio((Boolean) playerInfo.getOption(1048673));
            mirrorInfoBean.setAvcConfigure((HashMap) playerInfo.getOption(1048678));
            // Full screen is set only when the option exists. The forced-mode check runs after it,
            // so DeviceModeChecker overrides an explicit false.
            if (playerInfo.getOption(1048592) != null) {
                mirrorInfoBean.setFullScreen((Boolean) playerInfo.getOption(1048592));
            }
            if (DeviceModeChecker.isForceFullScreen()) {
                mirrorInfoBean.setFullScreen(true);
            }
            mirrorInfoBean.setScreenCode(screenCode);
            mirrorInfoBean.setCloudMirror(this instanceof IMPlayerController);
            if (playerInfo.getOption(1048658) != null) {
                mirrorInfoBean.setUseRealResolution((Boolean) playerInfo.getOption(1048658));
            }
            mirrorManager.startMirror(intent, browseDevice, mirrorInfoBean);
        }
    }

    /**
     * pushType comes from the first matching instanceof check, in the order PlayerControl,
     * LelinkPlayerControl, DlnaPlayerControl, IMPlayerController.
     */
    public void init(Context context, BrowserInfo browseDevice, LelinkServiceInfo serviceInfo) {
        this.context = context;
        this.browseDevice = browseDevice;
        this.serviceInfo = serviceInfo;
        if (this instanceof PlayerControl) {
            pushType = Player.TYPE_PUSH;
        } else if (this instanceof LelinkPlayerControl) {
            pushType = Player.TYPE_DIRECT;
        } else if (this instanceof DlnaPlayerControl) {
            pushType = Player.TYPE_DLNA;
        } else if(this instanceof IMPlayerController) {
            pushType = Player.TYPE_CLOUD;
        }
    }

    public void setProtocol(ProtocolConnector protocol) {
        this.protocol = protocol;
    }

    public void setConnectSessionId(String connectSessionId) {
        this.connectSessionId = connectSessionId;
    }

    /**
     * A stop report goes out only for a non-mirror stop when no mirror was started. Any exception,
     * such as a missing extra map, is logged and swallowed, so reporting never breaks the stop
     * itself.
     */
    protected void reportStop(String pushUri, int stopType) {
        try {
            if (stopType != TYPE_MIRROR && !mirrorStarted) {
                String modeDesc = "";
                String modeName = "";
                String manufacturer = "";
                Map deviceInfo;
                // Model details are read for DLNA players or devices with an empty uid, and only
                // from a non-empty extra map. Otherwise the three values stay empty strings.
                if ((this instanceof DlnaPlayerControl || (browseDevice != null && TextUtils.isEmpty(browseDevice.getUid()))) && (deviceInfo = browseDevice.getExtraInfo()) != null && deviceInfo.size() > 0) {
                    modeDesc = (String) deviceInfo.get("dlna_mode_desc");
                    modeName = (String) deviceInfo.get("dlna_mode_name");
                    manufacturer = (String) deviceInfo.get("manufacturer");
                }
                String deviceUrl = "";
                if (browseDevice != null) {
                    if (this instanceof DlnaPlayerControl) {
                        // DLNA devices give their description url. Other devices carry it under the
                        // "u" extra key.
                        deviceUrl = browseDevice.getExtraInfo().get("dlna_location");
                    } else if (browseDevice.getExtraInfo() != null) {
                        deviceUrl = (String) browseDevice.getExtraInfo().get("u");
                    }
                }
                // The report carries empty strings for any device detail that could not be found.
                SourceDataReport.getInstance().onPushStop(connectSessionId, this.sessionId, pushUri, getType(), stopType, deviceUrl, manufacturer, modeDesc, modeName);
            }
        } catch (Exception e) {
            LogBridge.error(TAG, e);
        }
    }

    /**
     * 设置LelinkPlayerInfo
     */
    public void setDataSource(LelinkPlayerInfo dataSource) {
        this.playerInfo = dataSource;
    }

    /**
     * 继续播放
     */
    public abstract void resume();

    /**
     * 暂停
     */
    public abstract void pause();

    /**
     * 切换播放进度
     */
    public abstract void seekTo(int msec);

    /**
     * 停止播放
     */
    public abstract void stop();

    /**
     * 释放
     */
    public void release() {
        // Clears the shared references. A later start or startMirror would throw, because
        // playerInfo is now null.
        released = true;
        playerInfo = null;
        browseDevice = null;
        context = null;
        serviceInfo = null;
    }

    /**
     * Unknown keys are ignored. For the mute key, the first argument is turned into text and
     * parsed, so true or "true" mutes and anything else unmutes. The PCM key expects six arguments
     * in order: Integer, Integer, Integer, byte[], Integer, Integer.
     */
    public void setOption(int key, Object... object) {
        switch (key) {
            case 1048678:
                if (mirrorManager != null) {
                    mirrorManager.setMute(Boolean.valueOf(object[0].toString()));
                }
                break;
            case 1048672:
                if (mirrorManager != null) {
                    mirrorManager.updatePCMData((Integer) object[0], (Integer) object[1],
                            (Integer) object[2], (byte[]) object[3], (Integer) object[4], (Integer) object[5]);
                }
                break;
            case 1048646:
                if (object != null) {
                    try {
                        // Arguments are numeric strings. For example, ("2000000", "1280", "720")
                        // gives bit rate 2000000 at 1280x720, while ("2000000") changes only the
                        // bit rate. Any other count is ignored.
                        if (object.length == 3) {
                            enforceEncodeParams(Integer.parseInt((String) object[0]), Integer.parseInt((String) object[1]),
                                    Integer.parseInt((String) object[2]));
                        } else if (object.length == 1) {
                            enforceEncodeParams(Integer.parseInt((String) object[0]), 0, 0);
                        }
                    } catch (Exception e) {
                        // Parse failures and wrong argument types are logged at info level and
                        // leave encoding unchanged.
                        LogBridge.i(TAG, e.toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives 0 for width and height when only a bit rate was given, and forwards nothing without
     * a mirror manager.
     */
    protected void enforceEncodeParams(int bitRate, int width, int height) {
        if (mirrorManager != null) {
            mirrorManager.enforceEncodeParams(bitRate, width, height);
        }
    }

    public abstract void addVolume();

    public abstract void subVolume();

    public abstract void setVolume(int volume);

    public abstract void setPlayerListener(ILelinkPlayerListener lelinkPlayerListener);

    public boolean canPlayLocalVideo(LelinkServiceInfo info) {
        return false;
    }

    public boolean canPlayLocalAudio(LelinkServiceInfo info) {
        return false;
    }

    public boolean canPlayLocalPhoto(LelinkServiceInfo info) {
        return false;
    }

    public boolean canPlayScreen(LelinkServiceInfo info) {
        return false;
    }

    public boolean canPlayOnlieVideo(LelinkServiceInfo info) {
        return false;
    }

    public boolean canPlayOnlieAudio(LelinkServiceInfo info) {
        return false;
    }

    public boolean canPlayOnliePhoto(LelinkServiceInfo info) {
        return false;

    }

    /**
     * Reports a stop with the session's push uri. With no data source the type stays 0, which is
     * not TYPE_MIRROR, so the report still goes out unless a mirror was started.
     */
    protected void stopCurrent() {
        int type = 0;
        if (playerInfo != null) {
            type = playerInfo.getType();
        }
        reportStop(Session.getInstance().getPushUri(), type);
    }

    /**
     * Set true by release and never reset in this class.
     */
    protected boolean released = false;
}
