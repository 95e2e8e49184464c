/*
 * Receives UDP replies from Lelink devices and turns them into BrowserInfo objects. run opens the
 * inherited socket and, on success, starts a LelinkBrowseRunnable on another thread to send the
 * probes, then blocks in receive. Each packet containing "LBTP" is split on CRLF, its third line
 * is parsed as JSON, and the result goes to serviceAdded. When receive throws, the loop ends and
 * stopBrowse stops the sender and drops the listener.
 */
package com.hpplay.sdk.source.browse.handler;

import android.text.TextUtils;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.protocol.UdpSocketHandler;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 乐播设备搜索应答接收类，独立线程，阻塞接收
 */
public class LelinkBrowseHandler extends UdpSocketHandler implements Runnable {
    private static final String HEADER_TAG = "LBTP";// 头部标示
    private static final String TAG = "LelinkBrowseHandler";
    private boolean running;
    private Thread browseThread;
    private BrowseListener listener;
    private LelinkBrowseRunnable browseRunnable;

    private BrowserInfo parseBrowseInfo(JSONObject jobj) {
        String vv = jobj.optString("vv");
        // Filtering is on when vv is empty, "0" or "1", and off for any other value. When
        // filtering is on, the vv key is left out of the extras; for example, vv "2" keeps it in.
        boolean isFilterNewLelinkV1 = true;
        LogBridge.logDebug(TAG, "resolveServiceInfo vv:" + vv + " isFilterNewLelinkV1:");
        if (!TextUtils.isEmpty(vv) && !vv.equalsIgnoreCase("0")) {
            isFilterNewLelinkV1 = vv.equalsIgnoreCase("1");
        }
        // Each parsed device is marked online and alive as soon as its reply is received.
        BrowserInfo browserInfo = new BrowserInfo(1, 1);
        browserInfo.setName(jobj.optString("devicename"));
        browserInfo.setIp(jobj.optString("deviceip"));
        browserInfo.setOnline(true);
        browserInfo.setAlive(true);
        String uuid = jobj.optString("u");
        if (!TextUtils.isEmpty(uuid)) {
            browserInfo.setUid(uuid);
        }
        String port = jobj.optString("lelinkport");
        if (!TextUtils.isEmpty(port)) {
            // A non-numeric port is logged and the port is left unset.
            try {
                browserInfo.setPort(Integer.parseInt(port));
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        Iterator<?> keys = jobj.keys();
        StringBuilder sb = new StringBuilder(jobj.optString("devicename") + "  -- ");
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Every other key, including devicename, deviceip, u and lelinkport, is copied into
            // the extras as a string.
            if (!isFilterNewLelinkV1 || !key.equalsIgnoreCase("vv")) {
                String value = jobj.optString(key);
                map.put(key, value);
                sb.append(key).append("  ").append(value).append(" ");
            } else {
                LogBridge.logInfo(TAG, "filter new lelink field vv");
            }
        }
        LogBridge.logInfo(TAG, "------------> " + sb.toString());
        browserInfo.setExtras(map);
        return browserInfo;
    }

    private void startRunnable() {
        // When an earlier sender thread is interrupted, its wait throws and its loop ends.
        if (browseThread != null) {
            browseThread.interrupt();
        }
        browseRunnable = new LelinkBrowseRunnable();
        browseThread = new Thread(browseRunnable);
        browseThread.start();
    }

    /**
     * Called once the receive loop ends. Clearing the listener stops further callbacks, and the
     * sender is both interrupted and told to stop.
     */
    private void stopBrowse() {
        running = false;
        if (browseThread != null) {
            browseThread.interrupt();
        }
        if (browseRunnable != null) {
            browseRunnable.stopRunning();
        }
        listener = null;
    }

    public void closeSocket() {
        // Clearing running ends the receive loop at its next check.
        running = false;
        if (socket != null) {
            socket.close();
        }
    }

    public void setListener(BrowseListener listener) {
        this.listener = listener;
    }

    public void run() {
        running = openSocket();
        if (running) {
            startRunnable();
        }
        while (running) {
            try {
                // Only the first getLength bytes of the shared packet buffer belong to this
                // datagram, which is why they are copied out.
                socket.receive(packet);
                if (packet != null) {
                    byte[] bytes = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(), 0, bytes, 0, bytes.length);
                    String result = new String(bytes);
                    try {
                        int index = result.contains(HEADER_TAG) ? 1 : -1;
                        if (index != -1) {
                            LogBridge.logInfo(TAG, " lelink devices : " + result);
                            // The JSON body is expected on the third CRLF-separated line. A
                            // shorter packet or bad JSON throws, is logged, and receiving
                            // continues.
                            String[] content = result.split("\r\n");
                            JSONObject jobj = new JSONObject(content[2]);
                            if (listener != null) {
                                listener.serviceAdded(parseBrowseInfo(jobj));
                            }
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                    }
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
                // Any receive error ends browsing for good.
                break;
            }
        }
        stopBrowse();
    }
}
