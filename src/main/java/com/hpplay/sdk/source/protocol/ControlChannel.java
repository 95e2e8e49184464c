package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.util.LogBridge;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The reverse (event) channel to a receiver: send opens a connection of its own and sends the
 * reverse request, whose answer ("101 Switching Protocols") the listener hears; once startListen
 * is called, every message the receiver sends on it reaches the same listener, as its body (its
 * head when it has none). Work runs on the channel's own thread, in call order.
 */
public class ControlChannel {
    private static final String TAG = "ML::ControlChannel";

    private final String mHost;
    private final int mPort;
    private final String mSessionId;
    private final String mPinCode;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile Socket mSocket;
    private volatile ResultListener mListener;
    private volatile boolean mListening;
    private volatile boolean mClosed;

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
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSocket == null) {
                        mSocket = DlnaClient.open(mHost, mPort, mSessionId, mPinCode);
                    }
                    mSocket.getOutputStream().write(request);
                    mSocket.getOutputStream().flush();
                    hand(DlnaClient.readMessage(mSocket.getInputStream()));
                } catch (IOException e) {
                    LogBridge.logWarning(TAG, "reverse request: " + e);
                    hand(null);
                }
            }
        });
    }

    /**
     * Starts reading the receiver's events; calling it again while it reads does nothing.
     */
    public void startListen() {
        if (mListening) {
            return;
        }
        mListening = true;
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!mClosed && mSocket != null) {
                        byte[][] message = DlnaClient.readMessage(mSocket.getInputStream());
                        if (message == null) {
                            break;
                        }
                        hand(message);
                    }
                } catch (IOException e) {
                    LogBridge.logDebug(TAG, "event channel ends: " + e);
                }
                mListening = false;
            }
        });
    }

    public void close() {
        mClosed = true;
        DlnaClient.close(mSocket);
        mExecutor.shutdownNow();
    }

    private void submit(Runnable work) {
        if (!mClosed) {
            mExecutor.execute(work);
        }
    }

    private void hand(byte[][] message) {
        ResultListener listener = mListener;
        if (listener == null || mClosed) {
            return;
        }
        String text = message == null ? DlnaClient.FAILED
                : new String(message[1].length > 0 ? message[1] : message[0], StandardCharsets.UTF_8);
        try {
            listener.onResult(text);
        } catch (RuntimeException e) {
            LogBridge.logWarning(TAG, e);
        }
    }
}
