package com.hpplay.sdk.source.bean;

import java.util.HashMap;

/**
 * How a mirror session is to run, as Player hands it to the mirror manager.
 */
public class MirrorInfoBean {
    private boolean mAutoBitRate;
    private boolean mAudioEnable;
    private String mSessionId;
    private String mConnectSessionId;
    private String mUri;
    private boolean mCustomAudio;
    private HashMap mAvcConfigure;
    private boolean mFullScreen;
    private String mScreenCode;
    private boolean mCloudMirror;
    private boolean mUseRealResolution;

    public void setAutoBitRate(Boolean autoBitRate) {
        mAutoBitRate = Boolean.TRUE.equals(autoBitRate);
    }

    public void setAudioEnable(boolean audioEnable) {
        mAudioEnable = audioEnable;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public void setConnectSessionId(String connectSessionId) {
        mConnectSessionId = connectSessionId;
    }

    public void setmUri(String uri) {
        mUri = uri;
    }

    public void setCustomAudio(Boolean customAudio) {
        mCustomAudio = Boolean.TRUE.equals(customAudio);
    }

    public void setAvcConfigure(HashMap avcConfigure) {
        mAvcConfigure = avcConfigure;
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    public void setScreenCode(String screenCode) {
        mScreenCode = screenCode;
    }

    public void setCloudMirror(boolean cloudMirror) {
        mCloudMirror = cloudMirror;
    }

    public void setUseRealResolution(boolean useRealResolution) {
        mUseRealResolution = useRealResolution;
    }
}
