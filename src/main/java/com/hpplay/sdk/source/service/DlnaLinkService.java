/*
 * Connects to a device over DLNA. connect reads a location URL from the device's type 3 browse
 * info and probes its host and port with DlnaClient. On a "success" reply a background task builds
 * a DlnaPlayerControl, reports success and starts a keep-alive thread. That thread polls the
 * device over TCP, slowing down while it answers and speeding up after a miss; past 15 misses in a
 * row it reports a disconnect and stops the service. stop tears down the listener, monitor, player
 * and client, and each asynchronous step checks the base class's stopped flag so work that
 * finishes late does nothing.
 */
package com.hpplay.sdk.source.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.player.DlnaPlayerControl;
import com.hpplay.sdk.source.player.Player;
import com.hpplay.sdk.source.protocol.DlnaClient;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.concurrent.Executors;

public class DlnaLinkService extends LelinkService {

    private static final String TAG = "DlnaLinkService";
    private Player player;
    private BrowserInfo browserInfo;
    /**
     * Set true by a successful probe and by each passing keep-alive check; set false on probe
     * failure, reset, stop or a lost device.
     */
    private boolean connected;
    private StateCheckThread monitorThread;
    /**
     * Loop flag for StateCheckThread: set in startMonitor, cleared in stop.
     */
    private boolean monitoring;
    private DlnaClient dlnaClient = new DlnaClient();
    private ConnectFailedListener connectFailedListener;
    /**
     * Parsed from the DLNA location in connect and reused by every keep-alive probe.
     */
    private String host;
    private int port;

    /**
     * Background keep-alive poll for the connected device; startMonitor's null check allows at
     * most one per service instance.
     */
    private class StateCheckThread extends Thread {
        private KeepAliveUtitls keepAlive;

        public StateCheckThread() {
            setName("serviceCheckDLNA");
            keepAlive = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();
            // The flag is set by startMonitor before the thread starts. stop clears it, and the
            // loop ends after the current sleep or interrupt.
            while (monitoring) {
                // Checks are skipped while serviceInfo is null, as after stop has cleared it.
                if (serviceInfo != null) {
                    boolean b = keepAlive.tcpCheckTvState(serviceInfo.getName(), host, port);
                    if (b) {
                        // Worked example: checkIntervalSec starts at 10 in the base class, so
                        // sleeps go 10 s, 11 s, 12 s ... 26 s; at 26 the value wraps to 10 and is
                        // incremented to 11. After a miss it restarts the climb from 5.
                        retryIntervalMs = checkIntervalSec * 1000;
                        if (checkIntervalSec > 25) {
                            checkIntervalSec = 10;
                        }
                        checkIntervalSec += 1;
                        connected = true;
                        failCount = 0;
                        LogBridge.logInfo(TAG, "state is online");
                    } else {
                        // Any miss drops the poll to 5 s and counts it; only 16 misses in a row
                        // (more than 15) end the connection, at least about 80 s after the first
                        // miss.
                        checkIntervalSec = 5;
                        retryIntervalMs = checkIntervalSec * 1000;
                        failCount++;
                        if (failCount > 15) {
                            // The disconnect is reported only while the listener is still set;
                            // stop nulls it right after, so the report is made once.
                            if (connectListener != null) {
                                LogBridge.logInfo(TAG, "DLNA state is offline");
                                serviceInfo.setConnect(false);
                                connectListener.onDisconnect(serviceInfo, 212000, 212001);
                            }
                            connected = false;
                            // stop clears monitoring and interrupts this same thread, so the loop
                            // ends after the sleep below.
                            DlnaLinkService.this.stop();
                        }
                    }
                    try {
                        Thread.sleep(retryIntervalMs);
                    } catch (InterruptedException e) {
                        LogBridge.logException(TAG, e);
                    }
                }
            }
            keepAlive = null;
        }
    }

    @Override
    public void setConnectFailedListener(ConnectFailedListener connectFailedListener) {
        this.connectFailedListener = connectFailedListener;
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * monitorThread is never reset to null, so the poll can start only once per instance.
     */
    private void startMonitor() {
        if (monitorThread == null) {
            monitoring = true;
            monitorThread = new StateCheckThread();
            monitorThread.start();
        }
    }

    @Override
    public void connect() {
        super.connect();
        // Key 3 in the browse info map holds the DLNA record. Without it, or without a
        // "dlna_location" extra, connect returns after the start report and no listener is ever
        // called.
        browserInfo = (BrowserInfo) serviceInfo.getBrowserInfos().get(3);
        if (browserInfo != null) {
            final String dlnaLocation = (String) browserInfo.getExtras().get("dlna_location");
            if (TextUtils.isEmpty(dlnaLocation)) {
                return;
            }
            // Host and port come from the location URL and are kept for the keep-alive probes.
            host = HapplayUtils.getHost(dlnaLocation);
            port = HapplayUtils.getPort(dlnaLocation);
            dlnaClient.connect(host, port, new DlnaClient.ConnectCallback() {
                @Override
                public void onResult(String result) {
                    LogBridge.logDebug(TAG, "result--->" + result);
                    LogBridge.logDebug(TAG, "connect result over --> ");
                    // The probe answers asynchronously and may arrive after stop; the stopped flag
                    // makes it a no-op then.
                    if (stopped) {
                        return;
                    }
                    // With no connect listener set, neither the success nor the failure path runs.
                    if (connectListener != null) {

                        if (TextUtils.equals(result, "success")) {
                            connected = true;
                            // The player is built off the main thread on a fresh cached pool; the
                            // probe client is closed once it has answered, since the keep-alive
                            // uses its own TCP check.
                            new PlayerStartTask().executeOnExecutor(Executors.newCachedThreadPool());
                            dlnaClient.disconnect();
                        } else {
                            reportFailure();
                            if (connectFailedListener != null) {
                                connectFailedListener.onConnectFailed(212011);
                            }
                            // connectFailedListener lets the controller fall back to the internet
                            // route; when no type 4 info exists, the connect listener is also told
                            // about the disconnect here.
                            BrowserInfo browserInfo = (BrowserInfo) serviceInfo.getBrowserInfos().get(4);
                            if (browserInfo == null) {
                                serviceInfo.setConnect(false);
                                connectListener.onDisconnect(serviceInfo, 212010, 212011);
                            }
                            connected = false;
                            // stop nulls connectListener and serviceInfo, so it must run after the
                            // listener calls above.
                            stop();
                        }
                    }
                }
            });
        }

    }

    /**
     * Builds and initialises the player in the background, then reports success on the main
     * thread.
     */
    class PlayerStartTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Fields are copied to locals because stop may null them while this runs.
            BrowserInfo info = browserInfo;
            LelinkServiceInfo service = serviceInfo;
            if (stopped || info == null || service == null) {
                return null;
            }
            Player newPlayer = new DlnaPlayerControl();
            newPlayer.setConnectSessionId(getReportSessionId());
            newPlayer.init(context, info, service);
            // Publishing under the same lock that stop uses to release means a player made while
            // stop runs is either stored and released by stop or released just below.
            synchronized (DlnaLinkService.this) {
                if (!stopped) {
                    player = newPlayer;
                    return null;
                }
            }
            newPlayer.release();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onConnectSuccess returns early itself when stopped; the check below keeps the
            // monitor from starting after stop.
            onConnectSuccess(3);
            if (stopped) {
                return;
            }
            startMonitor();
        }
    }

    @Override
    public int getProtocolType() {
        // Matches browse info key 3 and the type 3 branch of the base class's connect report.
        return 3;
    }

    @Override
    public void reset() {
        connected = false;
        stop();
    }

    /**
     * Clearing connectListener before ending the monitor means a loop still running can no longer
     * report a disconnect.
     */
    @Override
    public void stop() {
        super.stop();
        connectListener = null;
        monitoring = false;
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
        connected = false;
        browserInfo = null;
        serviceInfo = null;
        synchronized (this) {
            if (player != null) {
                player.release();
                player = null;
            }
        }
        if (dlnaClient != null) {
            dlnaClient.disconnect();
            dlnaClient = null;
        }


    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }
}
