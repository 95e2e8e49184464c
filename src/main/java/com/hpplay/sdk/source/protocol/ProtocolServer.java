/*
 * Listens on the fixed PORT and turns every accepted socket into a SpacialChannelHandler
 * registered with the inherited dispatcher. start binds the socket and launches one accept thread,
 * run keeps accepting until that socket closes, and stop first ends the registered channels
 * through stopAll and then closes the socket, which is what lets the accept loop leave. The socket
 * field is the only state shared between the caller's thread and the accept thread, hence
 * volatile.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.protocol.channel.SpacialChannelHandler;
import com.hpplay.sdk.source.protocol.channel.ThreadRequestDispatcher;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server that receivers open the mirror audio channel to: each connection gets a
 * SpacialChannelHandler on its own thread, which does the handshake and then streams the audio.
 */
public class ProtocolServer extends ThreadRequestDispatcher implements Runnable {
    private static final String TAG = "ML::ProtocolServer";
    /**
     * The port receivers connect to.
     */
    public static final int PORT = 52524;

    private final AudioStateListener mListener;
    private final boolean mDaemon;
    private volatile ServerSocket mServerSocket;

    /**
     * daemon: the accept thread does not keep the process alive.
     */
    public ProtocolServer(AudioStateListener listener, boolean daemon) {
        mListener = listener;
        mDaemon = daemon;
    }

    /**
     * Does nothing while a socket is held; when binding fails the field stays null, so a later
     * start tries again.
     */
    public synchronized void start() {
        if (mServerSocket != null) {
            return;
        }
        try {
            ServerSocket serverSocket = new ServerSocket();
            // Must come before bind: it lets the port be bound again right after a stop while old
            // connections on it linger.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(PORT));
            mServerSocket = serverSocket;
            Thread thread = new Thread(this, "ProtocolServer");
            thread.setDaemon(mDaemon);
            thread.start();
        } catch (IOException e) {
            LogBridge.logWarning(TAG, e);
        }
    }

    @Override
    public void run() {
        // Read once, so a socket from a later start is never served by this thread; closing this
        // one makes accept throw and isClosed end the loop.
        ServerSocket serverSocket = mServerSocket;
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                register(new SpacialChannelHandler(this, socket.getInputStream(), socket, mListener));
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    /**
     * Ends the open channels and stops accepting; start listens again.
     */
    public synchronized void stop() {
        stopAll();
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                LogBridge.logWarning(TAG, e);
            }
            mServerSocket = null;
        }
    }

    public void release() {
        stop();
    }
}
