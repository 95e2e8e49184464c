/*
 * Chooses and starts a connection for one device, falling back through protocols on failure. init
 * reads the device's browse info map, and selectBrowserInfo picks the preferred type. connect then
 * builds the matching service subclass, hands it the context, device info and listeners, and
 * starts it. Each service's failure listener tries the next type in the chain (1 or 5, then DLNA
 * 3, then internet 4) and reports a disconnect when none is left. When type 1 info is missing at
 * init, a delayed message re-runs the selection after 3 s if type 1 info has appeared in the map
 * by then.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.Map;

public class LinkServiceController {

    private Context context;
    private LelinkServiceInfo serviceInfo;
    private IConnectListener connectListener;
    private IRelevantInfoListener relevantInfoListener;
    private static final String TAG = "LinkServiceController";
    private BrowserInfo browserInfo;
    private int connectType;
    private Map<Integer, BrowserInfo> browserInfos;
    private Handler handler;
    private static final int MSG_BROWSE_RETRY = 10;


    public LinkServiceController(Context context) {
        this.context = context;
        // Bound to the main looper, so the retry selection runs on the main thread.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (browserInfos != null && browserInfos.get(1) != null) {
                    selectBrowserInfo();
                }
                super.handleMessage(msg);
            }
        };
    }


    private void connectRemote() {
        // Remote path, chosen as connectType 5; it falls back through the same chain as the lelink
        // path.
        LelinkService nickNameLelinkService = new NewLelinkService();
        nickNameLelinkService.setServiceInfo(serviceInfo);
        nickNameLelinkService.setContext(context);
        nickNameLelinkService.setConnectListener(connectListener);
        nickNameLelinkService.setRelevantInfoListener(relevantInfoListener);
        nickNameLelinkService.setConnectFailedListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int err) {
                // Fallback reads the map captured in init and sets connectType before calling
                // connect, so connect builds the next service.
                browserInfo = (BrowserInfo) browserInfos.get(3);
                if (browserInfo != null) {
                    connectType = 3;
                    connect();
                } else {
                    browserInfo = (BrowserInfo) browserInfos.get(4);
                    if (browserInfo != null) {
                        connectType = 4;
                        connect();
                    } else {
                        notifyDisconnect(err);
                    }
                }
            }
        });
        nickNameLelinkService.connect();
    }

    private void connectLelink() {
        LelinkService lelinkService = new LelinkConnectTask();
        lelinkService.setServiceInfo(serviceInfo);
        lelinkService.setContext(context);
        lelinkService.setConnectListener(connectListener);
        lelinkService.setConnectFailedListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int err) {
                browserInfo = (BrowserInfo) browserInfos.get(3);
                if (browserInfo != null) {
                    connectType = 3;
                    connect();
                } else {
                    browserInfo = (BrowserInfo) browserInfos.get(4);
                    if (browserInfo != null) {
                        connectType = 4;
                        connect();
                    } else {
                        notifyDisconnect(err);
                    }
                }
            }
        });
        lelinkService.connect();
    }

    private void connectDlna() {
        // DLNA can fall back only to the internet route, key 4.
        LelinkService dlna = new DlnaLinkService();
        dlna.setContext(context);
        dlna.setServiceInfo(serviceInfo);
        dlna.setConnectFailedListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int err) {
                browserInfo = (BrowserInfo) browserInfos.get(4);
                if (browserInfo != null) {
                    connectType = 4;
                    connect();
                } else {
                    LogBridge.logInfo(TAG, "dlna onConnectFailed im connect failed");
                    notifyDisconnect(err);
                }
            }
        });
        dlna.setConnectListener(connectListener);
        dlna.connect();
    }

    private void connectInternet() {
        // The last route: its failure goes straight to notifyDisconnect.
        LelinkService imService = new ImConnectTask();
        imService.setServiceInfo(serviceInfo);
        imService.setContext(context);
        imService.setRelevantInfoListener(relevantInfoListener);
        imService.setConnectFailedListener(new LelinkService.ConnectFailedListener() {
            @Override
            public void onConnectFailed(int err) {
                LogBridge.logInfo(TAG, "im onConnectFailed im connect failed ");
                notifyDisconnect(err);
            }
        });
        imService.setConnectListener(connectListener);
        imService.connect();

    }


    /**
     * Marks the device disconnected and reports code 212010 with the failing service's error;
     * without a listener nothing happens.
     */
    private void notifyDisconnect(int err) {
        if (connectListener != null) {
            serviceInfo.setConnect(false);
            connectListener.onDisconnect(serviceInfo, 212010, err);
        }
    }

    /**
     * setServiceInfo must come first, since serviceInfo is dereferenced here.
     */
    public void init() {
        browserInfos = serviceInfo.getBrowserInfos();
        if (browserInfos != null) {
            browserInfo = (BrowserInfo) browserInfos.get(1);
            // Clearing a pending retry first keeps repeated init calls to at most one scheduled
            // retry.
            handler.removeMessages(MSG_BROWSE_RETRY);
            if (browserInfo == null) {
                handler.sendEmptyMessageDelayed(MSG_BROWSE_RETRY, 3000);
            }
            selectBrowserInfo();
        }
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {
        this.relevantInfoListener = relevantInfoListener;

    }

    public void setServiceInfo(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }


    /**
     * Priority order: type 1 info (extra "vv" of "2" selects remote, 5, otherwise lelink, 1), then
     * DLNA 3, then internet 4. If none exists, connectType is reset to 0 and connect starts
     * nothing.
     */
    public void selectBrowserInfo() {
        /**
         * select browser info
         */
        if (browserInfos != null) {
            browserInfo = (BrowserInfo) browserInfos.get(1);
            if (browserInfo != null) {
                String vv = (String) browserInfo.getExtras().get("vv");
                if (!TextUtils.isEmpty(vv) && TextUtils.equals(vv, "2")) {
                    connectType = 5;
                } else {
                    connectType = 1;
                }
            } else {
                browserInfo = browserInfos.get(3);
                if (browserInfo != null) {
                    connectType = 3;
                } else {
                    browserInfo = (BrowserInfo) browserInfos.get(4);
                    if (browserInfo != null) {
                        connectType = 4;
                    } else {
                        connectType = 0;
                    }
                }
            }
        }
        // With no map, connectType keeps its last value (0 at first, so nothing starts).
        connect();

    }

    /**
     * connectType 0 or any unknown value starts nothing. Callers set browserInfo before this, so
     * the log lines name the newly chosen info.
     */
    protected void connect() {
        if (connectType == 1) {
            LogBridge.logInfo(TAG, "connect name:" + browserInfo.getName() + "type:LINK_TYPE_LELINK");
            connectLelink();
        } else if (connectType == 3) {
            LogBridge.logInfo(TAG, "connect name:" + browserInfo.getName() + "type:LINK_TYPE_DLNA");
            connectDlna();
        } else if (connectType == 4) {
            LogBridge.logInfo(TAG, "connect name:" + browserInfo.getName() + "type:LINK_TYPE_INTERNET");
            connectInternet();
        } else if (connectType == 5) {
            connectRemote();
        }

    }
}
