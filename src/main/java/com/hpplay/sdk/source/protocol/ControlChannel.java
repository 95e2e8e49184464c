/*
 * Keeps one socket to a receiver for reverse events; send opens it lazily and reuses it until
 * close. All socket work goes through a one-thread executor, so send and startListen run in the
 * order they were called. A started read loop holds that thread until its connection ends. The
 * listener of the latest send hears every answer and event, and hand drops anything from a socket
 * that is no longer mSocket.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.util.LogBridge;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The reverse (event) channel to a receiver: send opens a connection of its own (when none is
 * open) and sends the reverse request, whose answer ("101 Switching Protocols") the listener
 * hears; startListen then reads every message the receiver sends on it and hands the listener its
 * body (its head when it has none), until close. Work runs on the channel's own thread, in call
 * order; after close the next send opens a new connection.
 */
public class ControlChannel {
    private static final String TAG = "ML::ControlChannel";

    private final String mHost;
    private final int mPort;
    private final String mSessionId;
    private final String mPinCode;
    /**
     * Core size 0, at most one thread and an unbounded queue: the one worker runs tasks in
     * submission order and ends after 5 idle seconds, and the next execute starts a fresh one.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Written on the worker and cleared by close from any thread, hence volatile; hand compares
     * against it to tell a current connection from a closed one.
     */
    private volatile Socket mSocket;
    private volatile ResultListener mListener;
    // The connection that is being read now.
    private Socket mListeningSocket;

    public ControlChannel(String host, int port) {
        this(host, port, null, null);
    }

    /**
     * A pin-code receiver checks the session's pin before it opens the channel.
     */
    public ControlChannel(String host, int port, String sessionId, String pinCode) {
        mHost = host;
        mPort = port;
        mSessionId = sessionId;
        mPinCode = pinCode;
    }

    public void send(final ResultListener listener, final byte[] request) {
        mListener = listener;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = mSocket;
                try {
                    if (socket == null) {
                        socket = DlnaClient.open(mHost, mPort, mSessionId, mPinCode);
                        mSocket = socket;
                    }
                    socket.getOutputStream().write(request);
                    socket.getOutputStream().flush();
                    hand(socket, DlnaClient.readMessage(socket.getInputStream()));
                } catch (IOException e) {
                    LogBridge.logWarning(TAG, "reverse request: " + e);
                    // When open itself failed, socket and mSocket are both null, so hand still
                    // passes its check and the listener hears "failed".
                    hand(socket, null);
                }
            }
        });
    }

    /**
     * Starts reading the receiver's messages on the open connection; while it reads that
     * connection, calling it again does nothing.
     */
    public void startListen() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = mSocket;
                if (socket == null || socket == mListeningSocket) {
                    return;
                }
                mListeningSocket = socket;
                try {
                    // Ends when readMessage returns null at end of stream, or by IOException when
                    // close shuts the socket from another thread.
                    for (byte[][] message = DlnaClient.readMessage(socket.getInputStream()); message != null;
                            message = DlnaClient.readMessage(socket.getInputStream())) {
                        hand(socket, message);
                    }
                } catch (IOException e) {
                    LogBridge.logDebug(TAG, "event channel ends: " + e);
                }
            }
        });
    }

    public void close() {
        Socket socket = mSocket;
        mSocket = null;
        DlnaClient.close(socket);
    }

    /**
     * Messages of a connection that was closed meanwhile are dropped.
     */
    private void hand(Socket socket, byte[][] message) {
        ResultListener listener = mListener;
        if (listener == null || socket != mSocket) {
            return;
        }
        // A body-less answer, such as the reverse request's 101 reply, gives its head text
        // instead.
        String text = message == null ? DlnaClient.FAILED
                : new String(message[1].length > 0 ? message[1] : message[0], StandardCharsets.UTF_8);
        try {
            listener.onResult(text);
        } catch (RuntimeException e) {
            LogBridge.logWarning(TAG, e);
        }
    }
}
