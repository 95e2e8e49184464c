/*
 * Keeps one TCP session to a remote server, sends it queued remote-control packets and passes
 * Miracast control results back to a registered callback on the app's main thread. connect() posts
 * startSocket to this thread's looper, which starts a receive thread; that thread opens a
 * non-blocking SocketChannel and, once connected, starts a send thread that drains the shared
 * static queue. The receive thread reads 3-byte headers (type byte, then a big-endian length) and
 * their bodies, re-arms a two-phase inactivity timer on each header, and handles heartbeat and
 * Miracast result packets. Static atomic flags for disconnect requests, peer close and running
 * state, plus an exit flag, are shared by both socket loops, which poll them whenever they are
 * idle. start() must run before connect() or stopService(), because run() creates mHandler.
 */
package com.drariro.airkan.protocol.open.miracast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.airkan.common.BufferData;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.Version;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.remotecontroller.parse.MiracastCtrlData;
import com.evlerio.remotecontroller.parse.MiracastCtrlPacket;
import com.evlerio.airkan.parse.VersionPacket;
import com.drariro.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RCClientThread extends Thread {
    /**
     * Sent inside the version packet that sendVersion queues at the start of each session.
     */
    private static final Version mVersion = new Version(16777216, "Remote Controller Protocol Version 1.0");
    /**
     * Delay of each inactivity timer phase, 10 000 ms, so congestion is reported after 10 s of
     * silence and the session is dropped after 20 s.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    /**
     * Poll period in milliseconds for queue fetches, connect checks and read retries; the send
     * retry loop sleeps a fifth of it, 20 ms.
     */
    private static final int SLEEP_INTERVAL = 100;

    private static final String TAG = "RCClientThread";

    /**
     * Bound to this thread's looper inside run(), so it stays null until the thread has started.
     */
    private Handler mHandler = null;
    /**
     * Runs every app callback on the main looper of the Context; stopService sets it to null.
     */
    private Handler mMainThreadHandler = null;

    /**
     * Moves from IDLE to CONNECTING in startSocket, to WORKING in authReqResponseSuccess, and back
     * to IDLE when the receive thread ends; sendMiracastCtrl2TV is accepted only in WORKING.
     */
    public class ClientState {
        public static final int IDLE = 0;
        public static final int CONNECTING = 1;
        public static final int WORKING = 2;

        private int mState = IDLE;

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            mState = state;
        }
    }

    /**
     * Each method is called on the main thread; in the helpers that wrap the call in try/catch, an
     * exception thrown by the callback unregisters it.
     */
    public interface IRCCallback {
        public void onStarted();

        public void onReleased();

        /**
         * Codes sent here: 0 with a fresh handle on success, -3 when a connection is lost or
         * fails, -4 when connecting fails but the host answers a reachability probe, and -5 when
         * it does not.
         */
        public void onAuthReqResponse(int hld, int error_code);

        public void onDisconnected();

        public void onMiracastResult(int result);

        public void onNetworkCongestion();
    }

    /**
     * Set by stopConnection or by the second timer phase, polled by both socket loops, and cleared
     * when a new receive thread starts.
     */
    private static volatile AtomicBoolean sToDisconnect = new AtomicBoolean(false);
    /**
     * Marks a disconnect forced by the timer; cancelConnTimer and each new receive thread clear
     * it.
     */
    private static volatile AtomicBoolean sTimeoutToDisconnect = new AtomicBoolean(false);
    /**
     * Set only by stopConnection, so disconnected() skips onDisconnected for a disconnect the app
     * asked for.
     */
    private static volatile AtomicBoolean sAppToDisconnect = new AtomicBoolean(false);
    /**
     * True while the send loop runs; connect() waits for it to drop before reusing the server
     * settings.
     */
    private static volatile AtomicBoolean sIsSendRunning = new AtomicBoolean(false);
    /**
     * True from a finished connect until the receive thread ends.
     */
    private static volatile AtomicBoolean sIsRecvRunning = new AtomicBoolean(false);
    /**
     * Set on end of stream, on a read error or on a closed channel, and stops both loops at their
     * next idle check.
     */
    private static volatile AtomicBoolean sIsDisconnectedByPeer = new AtomicBoolean(false);
    /**
     * Set when the send thread starts and cleared when either socket thread ends; connect() reads
     * it to detect a live session.
     */
    private static volatile boolean sIsSocketCliRunning = false;

    /**
     * 1 after stopService and 0 after run() starts; the socket loops read it through exitflag(2).
     */
    private static volatile int sExitFlag = 0;

    /**
     * Static, so one callback serves every instance; registerCallback and removeCallback replace
     * it.
     */
    public static IRCCallback sRCServiceCallback = null;

    /**
     * Server address and port used by the next receive thread; connect() overwrites both before
     * posting startSocket.
     */
    public static String sServerIP = "192.168.1.4";
    public static int sServerPort = 30612;
    /**
     * Shared by every add2Queue caller and the single send thread; cleared when a socket starts
     * and when either socket thread ends.
     */
    public static PacketQueue sSendingQueue = new PacketQueue(20);

    /**
     * Replaced with a fresh Version on every connect().
     */
    private static Version sRemoteVersion = new Version();

    public static Version getRemoteVersion() {
        return sRemoteVersion;
    }

    private ClientState mClientState = new ClientState();
    private Timer mConnectionTimer = null;
    private ConnectionTimerTask mConnTimerTask = null;
    /**
     * 1 while the timer waits to report congestion, 2 while it waits to force a disconnect;
     * ConnectionTimerTask reads it when it fires.
     */
    private int mTimeoutPhase = 0;
    private Context mContext = null;
    private Thread mSocketRecvThd = null;
    private Thread mSocketSendThd = null;
    /**
     * Guards the timer and task pair; connTimer calls cancelConnTimer while holding it, which
     * works because Java monitors are reentrant.
     */
    private Object mTimerLock = new Object();

    public RCClientThread(Context ctx) {
        mContext = ctx;
        // Binding to the main looper makes every posted callback run on the UI thread whatever
        // thread posts it.
        mMainThreadHandler = new Handler(ctx.getMainLooper());
    }

    /**
     * Two-phase inactivity watchdog: the phase-1 firing reports congestion and arms phase 2, and a
     * phase-2 firing sets the disconnect flags so both loops stop. Example: last header at t=0 s,
     * onNetworkCongestion at t=10 s, disconnect at t=20 s, unless a header in between resets the
     * timer to phase 1.
     */
    class ConnectionTimerTask extends TimerTask {

        @Override
        public void run() {
            if (2 == mTimeoutPhase) {
                // sAppToDisconnect stays false here, so the ending receive thread reports
                // onDisconnected.
                sTimeoutToDisconnect.set(true);
                sToDisconnect.set(true);
            } else {
                alertToApp();
            }
        }
    }

    // May be called from outside of this thread.
    public static int add2Queue(byte type, byte[] data) {
        // Retries until the queue accepts the packet while holding the class lock, so it returns
        // only 0 and the caller blocks for as long as the queue stays full; other producers wait
        // on the same lock.
        synchronized (RCClientThread.class) {
            while (true) {
                if (0 == sSendingQueue.addToQueue(type, data, 1)) {
                    Log.d(TAG, "add to queue success");
                    return 0;
                } else {
                    // The queue is full, try again
                    Log.w(TAG, "add to queue failed, try again");
                }
            }
        }
    }

    /**
     * Drops every pending packet, so a new session does not start with packets left over from an
     * earlier one.
     */
    private void clearQueue() {
        synchronized (this) {
            sSendingQueue.clear();
        }
    }

    /**
     * Works as setter and getter: 0 or 1 is stored, any other value (the loops pass 2) only reads;
     * the current flag is returned either way.
     */
    private int exitflag(int flag) {
        synchronized (this) {
            if (1 == flag || 0 == flag) {
                sExitFlag = flag;
            }
            return sExitFlag;
        }
    }
    /**
     * Called from the receive thread's finally block on every exit; the callback is posted to the
     * main thread unless stopConnection started the disconnect.
     */
    private void disconnected() {
        if (sAppToDisconnect.get()) {
            Log.i(TAG, "instruction from app, not need to send back");
            return;
        }

        try {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != sRCServiceCallback) {
                        try {
                            sRCServiceCallback.onDisconnected();
                            Log.d(TAG, "send disconnected to video activity");
                        } catch (Exception e) {
                            sRCServiceCallback = null;
                        }
                        Log.d(TAG, "after call service callback.");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Phase-1 timer action: posts onNetworkCongestion, then switches to phase 2 and re-arms. It
     * runs on the Timer's own thread, and connTimer cancels that Timer; Timer.cancel lets the
     * running task finish, and the new Timer takes over.
     */
    private void alertToApp() {
        try {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != sRCServiceCallback) {
                        Log.w(TAG, "inform app on network congestion");
                        try {
                            sRCServiceCallback.onNetworkCongestion();
                        } catch (Exception e) {
                            sRCServiceCallback = null;
                        }
                    }
                }
            });
            mTimeoutPhase = 2;
            connTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int authReqResponseSuccess() {
        // The handle is made here, before the post, so the Runnable reports the same value it
        // captured.
        final int handle = AppData.generateHandle();
        try {
            // The state is set at once rather than in the Runnable, so sendMiracastCtrl2TV accepts
            // commands before the callback has run.
            mClientState.setState(ClientState.WORKING);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != sRCServiceCallback) {
                        try {
                            sRCServiceCallback.onAuthReqResponse(
                                    handle,
                                    0);
                            Log.d(TAG, "after call video service callback.");
                        } catch (Exception e) {
                            sRCServiceCallback = null;
                        }
                    } else {
                        Log.i(TAG, "video service callback is not available.");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reports code -3; used on read or write failures, on unexpected exceptions and when a session
     * ends while still CONNECTING.
     */
    private int authReqResponseConnFail() {
        try {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != sRCServiceCallback) {
                        Log.d(TAG, "callback");
                        try {
                            sRCServiceCallback.onAuthReqResponse(
                                    0,
                                    -3);
                        } catch (Exception e) {
                            sRCServiceCallback = null;
                        }
                    }
                }
            });
            Log.d(TAG, "connect to server failed");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The reachability probe runs when the Runnable executes on the main thread, with a 1000 ms
     * timeout, and picks code -4 when the host answers and -5 when it does not.
     */
    private int authConnectFail() {
        try {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != sRCServiceCallback) {
                        try {
                            if (isReachable(sServerIP)) {
                                sRCServiceCallback.onAuthReqResponse(
                                        0,
                                        -4);
                            } else {
                                sRCServiceCallback.onAuthReqResponse(
                                        0,
                                        -5);
                            }
                        } catch (Exception e) {
                            sRCServiceCallback = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns -1 only when makeVersion fails; otherwise add2Queue returns 0, which is passed back.
     */
    private int sendVersion(String serviceName) {
        int ret = -1;

        VersionPacket version = new VersionPacket();
        ret = version.makeVersion(new VersionData(mVersion, serviceName));
        if (0 == ret) {
            Log.d(TAG, "make version success");
        } else {
            Log.d(TAG, "make version failed");
            return -1;
        }

        byte[] bytes = version.getData();

        // Queued as type 5, which the send thread's switch accepts.
        ret = add2Queue((byte) 5,
                bytes);
        if (0 == ret) {
            Log.d(TAG, "add version to queue success");
        } else {
            Log.d(TAG, "add version to queue failed");
            return ret;
        }

        return ret;
    }

    /**
     * Runs on this thread's looper after connect() posts it; connecting happens on the new receive
     * thread, so this method returns without waiting for the network.
     */
    private int startSocket(String extra, String appName, String serviceName) {
        Log.d(TAG, "startSocket");

        // Cleared before the receive thread starts, so stale packets cannot go out ahead of the
        // version packet.
        clearQueue();

        try {
            Log.d(TAG, "to start Socket thread.");
            mSocketRecvThd = new Thread(
                    new SocketService());
            mSocketRecvThd.start();
            Log.i(TAG, "start Socket thread success.");
        } catch (Exception e) {
            Log.e(TAG, "Strt connection to server error.");
            e.printStackTrace();
            return -1;
        }

        // The version packet waits in the queue until the send thread starts after the connection
        // is made, so it is the first packet sent; extra becomes its service name.
        sendVersion(extra);

        mClientState.setState(ClientState.CONNECTING);
        AppData.setAppName(appName);
        AppData.setServiceName(serviceName);
        Log.d(TAG, "Set state to auth");
        return 0;
    }

    /**
     * connect() checks at most 50 times, 50 ms apart, about 2.5 s in all, for the old socket
     * threads to stop.
     */
    private static final int CHECK_INTERVAL = 50;
    private static final int CHECK_TIMES = 50;

    /**
     * Returns 0 once work is posted; the real outcome reaches the app through onAuthReqResponse.
     * With a live session to the same IP it only reposts success, which makes a new handle; a
     * different IP first stops the old session. Runs on the caller's thread, so its waiting loop
     * blocks the caller, and it gives -1 if the old threads are still running after 2.5 s.
     */
    public int connect(final String extra,
            final String appName, String serverIP, int serverPort) {
        Log.d(TAG, "connect");
        if (sIsSocketCliRunning) {
            Log.d(TAG, "already running");
            if (sServerIP != null && sServerIP.equals(serverIP)) {
                // already running for the same server ip
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        authReqResponseSuccess();
                    }
                });
                return 0;
            } else {
                // stopConnection sets sAppToDisconnect, so the old session's end is not reported
                // as onDisconnected.
                stopConnection();
            }
        }
        if (sToDisconnect.get()) {
            Log.w(TAG, "waiting the socket disconnected");
            int loop = 0;
            while (sIsSendRunning.get() || sIsRecvRunning.get()) {
                if (++loop > CHECK_TIMES) {
                    Log.e(TAG, "waiting the socket disconnected error");
                    return -1;
                }
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Written before the post, so the receive thread started by startSocket connects to the
        // new address.
        sServerIP = serverIP;
        sServerPort = serverPort;
        sRemoteVersion = new Version();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startSocket(extra, appName, null);
            }
        });
        return 0;
    }

    /**
     * Only sets flags; each socket loop notices them at its next idle poll, within about
     * SLEEP_INTERVAL, and the next receive thread clears them again.
     */
    public int stopConnection() {
        Log.d(TAG, "to disconnect.");
        sAppToDisconnect.set(true);
        sToDisconnect.set(true);

        return 0;
    }

    /**
     * Sets the exit flag so both socket loops stop, then quits the looper from inside it, so run()
     * leaves Looper.loop() and joins the socket threads.
     */
    public void stopService() {
        Log.d(TAG, "to stop client thread.");
        exitflag(1);

        if (mHandler == null) {
            Log.w(TAG, "handler is null");
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Looper.myLooper() here is this thread's looper, because mHandler runs the
                // Runnable on this thread.
                Looper.myLooper().quit();
            }
        });
        mMainThreadHandler = null;
    }

    @Override
    public void run() {
        Log.d(TAG, "ClientThread start");
        // Clears any exit flag left by an earlier stopService before the looper starts.
        exitflag(0);
        mTimeoutPhase = 0;

        // Looper.prepare must come before new Handler() so the handler binds to this thread's
        // looper.
        Looper.prepare();

        mHandler = new Handler();

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != sRCServiceCallback) {
                    sRCServiceCallback.onStarted();
                }
            }
        });

        // Blocks until stopService quits the looper; posted startSocket and success Runnables run
        // here meanwhile.
        Looper.loop();

        Log.i(TAG, "waiting for socket thread to exit");
        // Joining both threads makes run() end only after the socket threads have done their
        // cleanup.
        if (null != mSocketRecvThd) {
            try {
                mSocketRecvThd.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (null != mSocketSendThd) {
            try {
                mSocketSendThd.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "ClientThread exit");
    }

    /**
     * This class start a thread(sent message socket) in connected/connecting
     * state. 1. Read message from sending queue. 2. Send message to server.
     */
    public class SocketSend implements Runnable {

        private static final String TAG = "RCCliThd-SEND";
        private SocketChannel sChannel = null;

        public SocketSend(SocketChannel sc) {
            sChannel = sc;
            Log.d(TAG, "SocketSend");
        }

        public void run() {
            try {
                Log.d(TAG, "SocketSend start");
                // Marks a live session, which connect() reads to detect an existing connection.
                sIsSocketCliRunning = true;
                sIsSendRunning.set(true);

                int loop = 0;

                while (true) {
                    // Waits up to SLEEP_INTERVAL for a packet; null means the wait timed out and
                    // leads to the flag checks below.
                    BufferData bufferData = sSendingQueue
                            .fetchFromQueue(SLEEP_INTERVAL);
                    ByteBuffer outBuff = null;
                    if (null != bufferData) {
                        // Only these type bytes are written; any other type is dropped without
                        // sending.
                        switch (bufferData.type) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                            outBuff = ByteBuffer.wrap(bufferData.data);
                            // Leaves position at 0 and limit at capacity, so the write loop can
                            // compare position with capacity to detect a finished packet.
                            outBuff.clear();
                            // Resetting the counter gives each new packet its own retry budget.
                            loop = 0;
                            break;
                        default:
                            continue; // unsent message type
                        }
                    } else {
                        // while we do not read from queue
                        if (1 == exitflag(2)) {
                            Log.d(TAG, "exit flag is set, prepare to exit.");
                            break;
                        }
                        if (sToDisconnect.get()) {
                            Log.d(TAG,
                                    "disconnect flag is set, prepare to disconnect.");
                            break;
                        }
                        if (sIsDisconnectedByPeer.get()) {
                            Log.d(TAG, "disconnected by peer. to stop.");
                            break;
                        }
                        continue;
                    }

                    // write to socket
                    try {
                        // The first write happens at once; after a partial write, later attempts
                        // sleep 20 ms while loop is between 1 and 99, no sleep at 100, and at 101
                        // the packet is dropped. About 101 writes and 2 s of sleeping in all.
                        while (true) {
                            if (loop > 0 && MAX_LOOP > loop) {
                                try {
                                    Thread.sleep(SLEEP_INTERVAL / 5);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (MAX_LOOP < loop) {
                                // give up this buffer
                                Log.w(TAG, "can not write to socket");
                                break;
                            }
                            loop++;

                            sChannel.write(outBuff);

                            // A non-blocking write may take only part of the buffer; position
                            // shows how many bytes have gone.
                            if (outBuff.position() < outBuff.capacity()) {
                                continue; // continue write this buffer
                            }
                            break; // while break
                        }
                    } catch (ClosedChannelException CLE) {
                        // channel closed, treat as disconnected by peer
                        sIsDisconnectedByPeer.set(true);
                        authReqResponseConnFail();
                    }
                }

            } catch (Exception e) {
                // Any other exception, including other IOExceptions from write, ends the send
                // thread and reports code -3.
                authReqResponseConnFail();
                e.printStackTrace();
            } finally {
                // Clearing sIsSocketCliRunning here means connect() treats the session as gone
                // even if the receive thread is still running.
                sIsSendRunning.set(false);
                clearQueue();
                sIsSocketCliRunning = false;
            }
        }
    }

    /**
     * This class start a thread(receive message socket) 1. Read message from
     * socket and determine which type they are. 2. Send message to called.
     */
    public class SocketService implements Runnable {
        private static final String TAG = "RCCliThd-RECV";
        /**
         * Longest body accepted, in bytes; longer declared lengths are skipped.
         */
        private final int buffer_size = 1500;
        /**
         * Holds one header: byte 0 is the packet type, bytes 1 and 2 the body length.
         */
        private ByteBuffer bBufHdr = ByteBuffer.allocateDirect(3);
        private ByteBuffer bBuf = null;
        private byte[] buff_in = null;
        private SocketChannel sChannel = null;

        public SocketService() {
            sChannel = null;
        }

        public void run() {
            // Set to -1 when the header loop stops because of a flag, which ends the outer loop.
            int headerTag = 0; // header receive tag
            short dataLen = 0;

            try {
                Log.d(TAG, "SocketService run enter");

                // Clears flags left by the previous session; the exit flag is not reset here.
                sToDisconnect.set(false);
                sAppToDisconnect.set(false);
                sTimeoutToDisconnect.set(false);
                sIsDisconnectedByPeer.set(false);
                Log.p(TAG, "", "Server IP: " + sServerIP);

                // create and connect SocketChannel
                sChannel = SocketChannel.open();
                // Non-blocking mode lets connect and reads be polled with flag checks in between
                // instead of blocking.
                sChannel.configureBlocking(false);

                try {
                    Log.i(TAG, "socket Channel connect start!!");
                    sChannel.connect(new InetSocketAddress(sServerIP,
                            sServerPort));

                    int loop = 0;
                    // finishConnect is polled every 100 ms; the 101st failed check, after about 10
                    // s, reports connect failure and returns, and the finally block still runs.
                    while (!sChannel.finishConnect()) {
                        if (++loop % 10 == 0) {
                            Log.i(TAG, "Waiting for connection establish");
                        }
                        if (loop > 100) {
                            Log.w(TAG, "can not connect.");
                            authConnectFail();
                            return;
                        }
                        Thread.sleep(SLEEP_INTERVAL);
                    }
                    sIsRecvRunning.set(true);
                    Log.i(TAG, "socket Channel connected!!");
                } catch (SocketException se) {
                    // A refused connection is a SocketException, so it gets code -4 or -5 here
                    // and, after the rethrow, code -3 from the outer catch as well.
                    authConnectFail();
                    throw se;
                }
                Socket sk = sChannel.socket();
                if (!sk.getTcpNoDelay()) {
                    Log.d(TAG, "set to no delay");
                    // Turning off Nagle's algorithm sends small control packets at once instead of
                    // batching them.
                    sk.setTcpNoDelay(true);
                } else {
                    Log.d(TAG, "already no delay");
                }
                // The send thread starts only now, so nothing in the queue is written before the
                // connection exists.
                mSocketSendThd = new Thread(new SocketSend(sChannel));
                mSocketSendThd.start();
                // here, we get connection establish.
                Log.d(TAG, "socket to read from server");
                // Arms the phase-1 watchdog; each complete header re-arms it below.
                startConnTimer();

                // Moves to WORKING and reports success with a new handle.
                authReqResponseSuccess();
                Log.i(TAG, "success, set to working");

                while (true) {

                    // read header
                    try {
                        bBufHdr.clear();
                        while (true) {
                            // The channel is non-blocking, so a read of 0 just means no data yet.
                            // A read of -1 at end of stream marks the connection as closed by the
                            // peer, which stops the loop below.
                            // A partial header stays in bBufHdr and later reads complete it.
                            int n = sChannel.read(bBufHdr);
                            if (n < 0) {
                                sIsDisconnectedByPeer.set(true);
                            }
                            // For an incomplete header the checks run in order: exit flag, then
                            // disconnect request, then peer close; with none set it sleeps 100 ms
                            // and reads again.
                            if (n <= 0 || bBufHdr.hasRemaining()) {
                                if (1 == exitflag(2)) {
                                    Log.d(TAG,
                                            "exit flag is set, prepare to exit.");
                                    headerTag = -1;
                                    break;
                                }

                                if (sToDisconnect.get()) {
                                    Log.d(TAG,
                                            "disconnect flag is set, prepare to disconnect.");
                                    headerTag = -1;
                                    break;
                                }

                                if (sIsDisconnectedByPeer.get()) {
                                    Log.d(TAG, "disconnected by peer. to stop.");
                                    headerTag = -1;
                                    break;
                                }

                                Thread.sleep(SLEEP_INTERVAL);
                                continue;
                            } else {
                                break; // read header success
                            }
                        }
                    } catch (IOException e) {
                        // read failed, connection lost
                        authReqResponseConnFail();
                        // Setting the peer flag also stops the send thread at its next idle check.
                        sIsDisconnectedByPeer.set(true);
                        break;
                    }

                    // Leaves the outer loop; cleanup happens in finally.
                    if (-1 == headerTag) {
                        break;
                    }

                    // Any complete header, heartbeats included, resets the watchdog to phase 1.
                    startConnTimer();

                    byte headerInfo[] = new byte[3];
                    bBufHdr.flip();
                    bBufHdr.get(headerInfo, 0, headerInfo.length);
                    // data length is stored big-endian in header bytes 1 and 2
                    dataLen = (short) ((headerInfo[1] << 8 & 0xff00) | (headerInfo[2] & 0xff));

                    // Example: length bytes 0x05 0xDC give 1500, which is accepted; 0x80 0x00 give
                    // -32768 as a short and are skipped. A skipped header's body bytes are not
                    // read here.
                    if (dataLen > buffer_size || dataLen < 0) {
                        // invalid data length, go on with the next header
                        continue;
                    } else if (dataLen > 0) {

                        // Create buffer that only contains dataLen bytes.
                        bBuf = ByteBuffer.allocateDirect((dataLen));
                        bBuf.clear();

                        try {
                            // A non-blocking read may fill only part of bBuf, so reading goes on
                            // until the whole body is in.
                            sChannel.read(bBuf);
                            while (bBuf.hasRemaining()) {
                                if (1 == exitflag(2)) {
                                    Log.d(TAG,
                                            "exit flag is set, prepare to exit.");
                                    break;
                                }
                                if (sToDisconnect.get()) {
                                    Log.d(TAG,
                                            "disconnect flag is set, prepare to disconnect.");
                                    break;
                                }
                                // wait for the rest of the body
                                Thread.sleep(SLEEP_INTERVAL);
                                sChannel.read(bBuf);
                            }
                        } catch (IOException e) {
                            // read failed, connection lost
                            authReqResponseConnFail();
                            sIsDisconnectedByPeer.set(true);
                            break;
                        }
                        // A body left incomplete here can only come from a flag break, and the
                        // session ends without decoding it.
                        if (bBuf.hasRemaining()) {
                            break; // stopped by a flag
                        }

                        bBuf.flip();

                        // copy header and data into one packet
                        buff_in = new byte[3
                                + bBuf.remaining()];
                        System.arraycopy(headerInfo, 0, buff_in, 0, headerInfo.length);

                        bBuf.get(buff_in, headerInfo.length, (buff_in.length - headerInfo.length));
                    } else {
                        // A zero-length packet is the 3-byte header alone.
                        buff_in = new byte[3];
                        System.arraycopy(headerInfo, 0, buff_in, 0, headerInfo.length);
                    }

                    // decode here
                    switch (buff_in[0]) {

                    case 2:
                        Log.d(TAG, "heart beat");
                        break;
                    case 9: {
                        Log.d(TAG, "miracast result");
                        // The value from pktHandling is passed unchanged to onMiracastResult.
                        int result = MiracastCtrlHandler.pktHandling(buff_in);
                        final int ret = result;
                        Log.d(TAG, "miracast result = " + result);
                        // The null check covers a stopService that ran while this thread was still
                        // reading.
                        if (null != mMainThreadHandler) {
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != sRCServiceCallback) {
                                        sRCServiceCallback.onMiracastResult(ret);
                                    }
                                }
                            });
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            } catch (Exception e) {
                authReqResponseConnFail();
                mClientState.setState(ClientState.IDLE);
                Log.e(TAG, "socket client handling error, set to idle");
            } finally {
                sIsRecvRunning.set(false);
                cancelConnTimer();
                disconnected();
                if (sChannel != null) {
                    Log.d(TAG, "close socket channel.");
                    try {
                        // Closing the channel makes any later write on the send thread throw
                        // ClosedChannelException.
                        sChannel.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "socket channel is not valid.");
                }
                clearQueue();
                sIsSocketCliRunning = false;
                if (mClientState.getState() == ClientState.CONNECTING) {
                    Log.d(TAG, "Auth stopped.");
                    authReqResponseConnFail();
                }
                mClientState.setState(ClientState.IDLE);
                Log.w(TAG, "stopped, set to idle");
            }
        }
    }

    /**
     * Per-packet write attempt budget used by SocketSend.
     */
    private static final int MAX_LOOP = 100;

    /**
     * Called once the connection is made and on every header, and always restarts in phase 1.
     */
    private void startConnTimer() {
        mTimeoutPhase = 1;
        connTimer();
    }

    /**
     * Cancels the task and the Timer, which ends that Timer's thread; sTimeoutToDisconnect is
     * cleared even when no timer was armed.
     */
    private void cancelConnTimer() {
        synchronized (mTimerLock) {
            if (mConnectionTimer != null) {
                mConnTimerTask.cancel();
                mConnectionTimer.cancel();
                mConnectionTimer.purge();
                mConnectionTimer = null;
                mConnTimerTask = null;
            }
            sTimeoutToDisconnect.set(false);
        }
    }

    /**
     * Replaces any armed timer with a new Timer and its own thread, firing once after
     * CONNECTION_TIMEOUT; it gives -1 when scheduling throws IllegalStateException, and the
     * callers ignore the result.
     */
    private int connTimer() {
        synchronized (mTimerLock) {
            cancelConnTimer();
            mConnTimerTask = new ConnectionTimerTask();
            try {
                mConnectionTimer = new Timer();
                mConnectionTimer.schedule(mConnTimerTask, CONNECTION_TIMEOUT);
                Log.d(TAG, "connection timer started.");
            } catch (IllegalStateException e) {
                return -1;
            }
            return 0;
        }
    }

    private boolean isReachable(String host) {
        try {
            // isReachable with a 1000 ms timeout; any exception, such as an unknown host, gives
            // false.
            return InetAddress.getByName(host).isReachable(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gives -1 when a positive stored handle differs from hld (a stored handle of 0 or less skips
     * that check), when not WORKING, or when the packet cannot be built, and 0 once the packet is
     * queued as type 9.
     */
    public int sendMiracastCtrl2TV(int hld,
            int cmd, String content) {
        int ret = -1;

        int currhandle = AppData.getHandle();
        Log.d(TAG, "currhandle = " + currhandle);
        if (currhandle > 0) {
            if (currhandle != hld) {
                Log.e(TAG, "Handle does not match.");
                return ret;
            }
        }

        if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "Not in working state, auth first");
            return ret;
        }

        MiracastCtrlPacket send = new MiracastCtrlPacket();
        ret = send.makeMiracastCtrlPacket(new MiracastCtrlData(cmd, content));
        if (0 == ret) {
            add2Queue(
                    (byte) 9,
                    send.getData());
            // Posted on every successful send, so 5000 ms later the callback receives 1000 in
            // addition to any result decoded from a type 9 reply.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != sRCServiceCallback) {
                        sRCServiceCallback.onMiracastResult(1000);
                    }
                }
            }, 5000);
            Log.d(TAG, "Add send to queue success");
            return ret;
        } else {
            Log.d(TAG, "Make send failed");
            return -1;
        }
    }

    /**
     * Stored in the static field, so it replaces any callback registered through any instance.
     */
    public void registerCallback(final IRCCallback callback) {
        Log.i(TAG, "register video service callback");
        RCClientThread.sRCServiceCallback = callback;
    }

    public void removeCallback() {
        // Runnables already posted see null when they run and skip the call.
        RCClientThread.sRCServiceCallback = null;
    }

}
