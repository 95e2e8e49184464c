/*
 * Each connect starts a thread that opens the socket, reports to the callback, then loops in
 * serve, taking requests off mQueue and writing them. mThread is the connection's identity:
 * disconnect or a newer connect replaces it, and any thread that finds itself no longer mThread
 * closes its socket and stops. A failed request closes the connection and fails everything still
 * queued; after that send fails at once until connect is called again. Answers are parsed by
 * readMessage, which ControlChannel and open share.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.util.LogBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * An HTTP-style request/response client over one TCP connection to a receiver. connect opens it
 * on a thread of its own, which then sends the queued requests in order, each as its byte chunks,
 * and hands each listener the whole answer as text ("failed" when there was none). The queue
 * keeps at most two requests, dropping the oldest, so a burst of commands ends on the latest.
 */
public class DlnaClient {
    private static final String TAG = "ML::DlnaClient";
    /**
     * Bounds only the TCP connect; no read timeout is set, so readMessage waits until data arrives
     * or the socket is closed.
     */
    private static final int TIMEOUT_MS = 5000;
    static final String FAILED = "failed";

    /**
     * Hears the connect: "success", "failed", or the status code a pin-code receiver refused with.
     */
    public interface ConnectCallback {
        void onResult(String result);
    }

    private final ProtocolQueue mQueue = new ProtocolQueue();
    private volatile Socket mSocket;
    /**
     * Set before the thread starts and cleared by disconnect; serve and the connect thread compare
     * it with themselves to know whether they still own the connection.
     */
    private volatile Thread mThread;

    public void connect(String host, int port, ConnectCallback callback) {
        connect(host, port, null, null, callback);
    }

    /**
     * With a session id and pin code the receiver checks the pin before it takes requests.
     */
    public void connect(final String host, final int port, final String sessionId, final String pinCode,
            final ConnectCallback callback) {
        // Retires any earlier connection first, so its thread sees mThread changed and exits.
        disconnect();
        Thread thread = new Thread("DlnaClient") {
            @Override
            public void run() {
                Socket socket;
                String result;
                try {
                    socket = open(host, port, sessionId, pinCode);
                    result = "success";
                } catch (PinRefusedException e) {
                    socket = null;
                    result = e.getMessage();
                } catch (IOException e) {
                    LogBridge.logWarning(TAG, "connect " + host + ":" + port + ": " + e);
                    socket = null;
                    result = FAILED;
                }
                // disconnect or another connect came while this one was opening: the fresh socket
                // is closed and the callback is not told.
                if (mThread != this) {
                    close(socket);
                    return;
                }
                // Set before the callback so isConnected already holds inside it.
                mSocket = socket;
                if (callback != null) {
                    callback.onResult(result);
                }
                if (socket != null) {
                    serve(socket);
                } else {
                    // Requests sent while the open was under way hear "failed".
                    failQueued();
                }
            }
        };
        mThread = thread;
        thread.start();
    }

    public boolean isConnected() {
        Socket socket = mSocket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Queues a request; its listener hears the answer, or "failed" once the connection is gone.
     */
    public void send(ResultListener listener, byte[]... payload) {
        // Before any connect, or after the connection failed, the listener hears "failed" right
        // away on the caller's thread; during a connect that is still opening, the request is
        // queued.
        if (mThread == null) {
            deliver(listener, FAILED.getBytes(StandardCharsets.UTF_8), new byte[0]);
            return;
        }
        ProtocolMessage message = new ProtocolMessage();
        message.setCallback(listener);
        message.setPayload(payload);
        mQueue.put(message);
    }

    /**
     * Closes the connection; queued requests are dropped. connect may open it again.
     */
    public void disconnect() {
        Thread thread = mThread;
        mThread = null;
        // Closing the socket breaks a read blocked in serve; the interrupt is for the thread while
        // it waits on the queue.
        close(mSocket);
        mSocket = null;
        mQueue.clear();
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void release() {
        disconnect();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (mThread == Thread.currentThread()) {
                ProtocolMessage message = mQueue.take();
                if (message == null) {
                    continue;
                }
                byte[][] answer;
                try {
                    // Chunks go out back to back, e.g. a header block and then its JSON body.
                    for (byte[] chunk : message.getPayload()) {
                        out.write(chunk);
                    }
                    out.flush();
                    answer = readMessage(in);
                } catch (IOException e) {
                    LogBridge.logWarning(TAG, "request: " + e);
                    answer = null;
                }
                // The listener of this request hears "failed"; unless a newer connect already took
                // over, the client becomes disconnected and the rest of the queue fails too.
                if (answer == null) {
                    deliver(message.getCallback(), FAILED.getBytes(StandardCharsets.UTF_8), new byte[0]);
                    close(socket);
                    if (mThread == Thread.currentThread()) {
                        mThread = null;
                        mSocket = null;
                        failQueued();
                    }
                    return;
                }
                deliver(message.getCallback(), answer[0], answer[1]);
            }
        } catch (IOException | InterruptedException e) {
            LogBridge.logDebug(TAG, "connection ends: " + e);
        }
    }

    private void failQueued() {
        try {
            while (mQueue.size() > 0) {
                ProtocolMessage message = mQueue.take();
                if (message != null) {
                    deliver(message.getCallback(), FAILED.getBytes(StandardCharsets.UTF_8), new byte[0]);
                }
            }
        } catch (InterruptedException e) {
            LogBridge.logDebug(TAG, "disconnected while failing the queue");
        }
    }

    private static void deliver(ResultListener listener, byte[] head, byte[] body) {
        if (listener == null) {
            return;
        }
        try {
            // Data listeners get head and body apart; others get them joined, e.g. "HTTP/1.1 200
            // OK\r\nContent-Length: 2\r\n\r\n" plus "{}" becomes one string ending in {}.
            if (listener instanceof DataResultListener) {
                ((DataResultListener) listener).onDataResult(0, head);
                ((DataResultListener) listener).onDataResult(1, body);
            } else {
                byte[] text = new byte[head.length + body.length];
                System.arraycopy(head, 0, text, 0, head.length);
                System.arraycopy(body, 0, text, head.length, body.length);
                listener.onResult(new String(text, StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            LogBridge.logWarning(TAG, e);
        }
    }

    /**
     * Opens a connection; with a pin code the receiver must answer the pin setup with 200 first.
     */
    static Socket open(String host, int port, String sessionId, String pinCode) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            if (pinCode != null) {
                String request = "POST /pin-setup HTTP/1.1\r\nX-LeLink-Session-ID: " + sessionId
                        + "\r\nX-LeLink-Pin-Code: " + pinCode + "\r\nContent-Length: 0\r\n\r\n";
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                byte[][] answer = readMessage(socket.getInputStream());
                String status = answer == null ? FAILED : statusCode(new String(answer[0], StandardCharsets.UTF_8));
                if (!"200".equals(status)) {
                    // PinRefusedException is an IOException, so the catch below closes the socket
                    // and rethrows it; connect then reports its message, the status code, instead
                    // of "failed".
                    throw new PinRefusedException(status);
                }
            }
            return socket;
        } catch (IOException e) {
            close(socket);
            throw e;
        }
    }

    static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Closing a broken connection: nothing left to do.
            }
        }
    }

    /**
     * The second word of a start line: "HTTP/1.1 200 OK" gives "200".
     */
    static String statusCode(String head) {
        // Limit 3 keeps a multi-word reason phrase in the third word; a head without a space gives
        // an empty string.
        String[] words = head.split(" ", 3);
        return words.length > 1 ? words[1].trim() : "";
    }

    /**
     * Reads one message: its head up to the blank line, then as many body bytes as its
     * Content-Length says. Null when the connection ended first.
     */
    static byte[][] readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // matched counts how much of \r\n\r\n has been seen: even counts expect \r, odd ones \n. A
        // wrong byte restarts the count at 1 when it is \r, else at 0. In \r\n\r\r\n\r\n the
        // fourth byte resets the count to 1, and the end is found three bytes later.
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        byte[] headBytes = head.toByteArray();
        int length = 0;
        // Header names match case-insensitively; the last Content-Length wins, and none means an
        // empty body.
        for (String line : new String(headBytes, StandardCharsets.UTF_8).split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                // 15 is the length of "content-length:".
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        // read may return fewer bytes than asked, so it loops until the body is full.
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                return null;
            }
            read += n;
        }
        // The head keeps its closing blank line.
        return new byte[][]{headBytes, body};
    }

    /**
     * The receiver refused the pin code; the message is its status code.
     */
    static class PinRefusedException extends IOException {
        PinRefusedException(String status) {
            super(status);
        }
    }
}
