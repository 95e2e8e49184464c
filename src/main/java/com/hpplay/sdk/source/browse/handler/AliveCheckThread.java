/*
 * Runs heartbeat checks on discovered devices in a background thread. Callers queue devices with
 * addBrowserInfo. run takes them one at a time and gathers them into a batch until the queue is
 * momentarily empty. It then calls checkAlive on the batch and reports each device to the listener
 * unless paused. checkAlive probes connect type 0 devices one by one over TCP with a 200 ms gap,
 * and sends all connect type 1 devices in a single HTTP request. clearInfo pauses reporting and
 * empties the queue, resumeCheck lifts the pause, and release stops the loop and drops the queue
 * and listener.
 */
package com.hpplay.sdk.source.browse.handler;

import android.text.TextUtils;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 设备检测类，对一段时间内所有搜索到的设备进行心跳检测
 */
public class AliveCheckThread extends Thread {
    private static final String TAG = "AliveTask";
    private ArrayBlockingQueue<BrowserInfo> infoQueue;
    private BrowseListener listener;
    private boolean running = true;
    private boolean paused = false;

    /**
     * serviceType and connectType are not stored. The queue holds at most 20 devices, so put
     * blocks while it is full.
     */
    public AliveCheckThread(String name, int serviceType, int connectType) {
        setName(name);
        infoQueue = new ArrayBlockingQueue<>(20);
    }

    /**
     * 筛选出指定tcp/http连接的设备
     */
    private static List<BrowserInfo> filterByConnectType(int connectType, Collection<BrowserInfo> infos) {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // both.
        if (infos == null || infos.isEmpty()) {
            LogBridge.logDebug(TAG, "filterBrowserInfosByConnectType is empty");
            return null;
        }
        LogBridge.logDebug(TAG, "filterBrowserInfosByConnectType");
        List<BrowserInfo> fInfos = new ArrayList<>();
        for (BrowserInfo info : infos) {
            if (info.getConnectType() == connectType) {
                fInfos.add(info);
            }
        }
        return fInfos;
    }

    /**
     * 对传入的设备列表做心跳检测工作
     */
    public static void checkAlive(Collection<BrowserInfo> infos) {
        // Connect type 0 devices are probed over TCP and type 1 over HTTP; a device with any other
        // type is not checked at all.
        List<BrowserInfo> tcpCheck = filterByConnectType(0, infos);
        // 对局域网内tcp连接的设备做心跳检测
        if (tcpCheck != null && !tcpCheck.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("doCheck tcpCheck:").append("\r\n");
            for (BrowserInfo info : tcpCheck) {
                // A device without an IP is skipped and keeps its previous alive and online flags.
                if (TextUtils.isEmpty(info.getIp())) {
                    continue;
                }
                boolean isAlive = KeepAliveUtitls.tcpCheckTvState(info.getName(), info.getIp(), info.getPort());
                sb.append("name:").append(info.getName()).append(" alive state:").append(isAlive).append("\r\n");
                // Both flags take the TCP result, so a device that fails the probe is also marked
                // offline.
                info.setAlive(isAlive);
                info.setOnline(isAlive);
                try {
                    //加个线程间增加时延，防止心跳过于频繁
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LogBridge.logWarning(TAG, e);
                    // An interrupt ends the TCP loop early. The remaining devices keep their old
                    // flags, and the HTTP check below still runs.
                    break;
                }
            }
            LogBridge.logDebug(TAG, sb.toString());
        }
        List<BrowserInfo> httpCheck = filterByConnectType(1, infos);
        // 对公网http连接的设备做心跳检测
        if (httpCheck != null && !httpCheck.isEmpty()) {
            // The whole HTTP batch goes out in one post. Only the response string is logged here,
            // and this method sets no flags for HTTP devices itself.
            String results = KeepAliveUtitls.httpPostCheckTvState(CloudAPI.sGetTVListStatus, httpCheck);
            LogBridge.logDebug(TAG, "doCheck " + results);
        }
    }

    /**
     * 恢复心跳检测工作
     */
    public void resumeCheck() {
        paused = false;
    }

    /**
     * 添加一个设备到心跳检测列表中
     */
    public void addBrowserInfo(BrowserInfo info) {
        if (infoQueue != null) {
            // A new device is dropped if isContainsNewInfo matches any entry still in the queue;
            // entries that run has already taken are not compared.
            if (!infoQueue.isEmpty()) {
                LogBridge.logDebug(TAG, "addBrowserInfo isContainsNewInfo size " + infoQueue.size() + " isRunning = " + running);
                for (BrowserInfo browserInfo : infoQueue) {
                    if (HapplayUtils.isContainsNewInfo(browserInfo, info)) {
                        LogBridge.logDebug(TAG, "addBrowserInfo isContainsNewInfo " + info.getName() + " return");
                        return;
                    }
                }
            }
            // Once release has cleared running, nothing more is queued. If the put is interrupted
            // while blocked on a full queue, it only logs and the device is lost.
            if (running) {
                try {
                    LogBridge.logDebug(TAG, "addBrowserInfo isContainsNewInfo mBrowserInfos.put( " + info.getName() + " )");
                    infoQueue.put(info);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setListener(BrowseListener listener) {
        this.listener = listener;
    }

    /**
     * 对心跳检测队列中的数据做清空处理
     */
    public void clearInfo() {
        LogBridge.logDebug(TAG, "clearInfo");
        // paused only suppresses the serviceAlive callbacks in run; a batch that has already been
        // taken is still checked. resumeCheck clears the flag.
        paused = true;
        if (infoQueue != null) {
            infoQueue.clear();
        }
    }

    /**
     * 释放此内存
     */
    public void release() {
        LogBridge.logDebug(TAG, "release");
        // Interrupting a thread blocked in take() throws out to the catch in run, which ends the
        // thread. Because infoQueue is nulled afterwards, later addBrowserInfo and clearInfo calls
        // do nothing.
        interrupt();
        paused = true;
        running = false;
        listener = null;
        if (infoQueue != null) {
            infoQueue.clear();
            infoQueue = null;
        }
    }

    /**
     * 从队列中取出设备，做心跳检测
     */
    public void run() {
        super.run();
        running = true;
        try {
            List<BrowserInfo> infos = new ArrayList<>();
            while (running) {
                if (infoQueue != null) {
                    // take() blocks until a device arrives and never returns null, so this loop
                    // exits only through an exception, which the outer catch logs before the
                    // thread ends.
                    while (true) {
                        BrowserInfo info = infoQueue.take();
                        if (info == null) {
                            break;
                        }
                        infos.add(info);
                        // While more devices are waiting, they keep being collected. For example,
                        // three devices queued together give one checkAlive call on all three,
                        // made after the third take leaves the queue empty.
                        if (infoQueue.size() != 0) {
                            LogBridge.logInfo(TAG, "info.Name = " + info.getName() + " continue");
                            continue;
                        }
                        checkAlive(infos);
                        for (BrowserInfo browserInfo : infos) {
                            LogBridge.logInfo(TAG, "info.Name = " + info.getName() + "  " + (listener != null && !paused));
                            // Every device in the batch is reported, whatever its alive result,
                            // unless reporting is paused or no listener is set.
                            if (listener != null && !paused) {
                                listener.serviceAlive(browserInfo);
                            }
                        }
                        // The batch is emptied so the next round starts fresh.
                        infos.clear();
                    }
                }
            }
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
    }
}
