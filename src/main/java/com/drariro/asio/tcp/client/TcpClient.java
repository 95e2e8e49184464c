/*
 * Runs one TCP connection on two threads per connect. A receive thread opens the socket, starts
 * the send thread and forwards every read chunk as a fresh copy. A send thread drains a packet
 * queue in order. The socket and queue sit in volatile fields, but each thread pair gets its own
 * references, so a later connect does not change what a running pair uses. Shutdown goes through
 * an Exit packet: whichever side ends first queues or sees it, and both threads then close the
 * socket.
 */
package com.drariro.asio.tcp.client;

import com.drariro.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Asynchronous TCP client. A receive thread connects and then reads until the link ends; a send
 * thread writes the queued packets in order. The listener hears every event from one of these
 * two threads.
 */
public class TcpClient {
    private static final String TAG = "ML::TcpClient";

    // Room for the largest AirKan frame (3-byte header, 16-bit body length), so a frame that
    // arrives whole is handed on in one piece.
    private static final int RECV_BUFFER_SIZE = 3 + 0xFFFF;

    private final TcpClientListener mListener;
    /**
     * Replaced on every connect; it stays null only until the first connect call.
     */
    private volatile Socket mSocket = null;
    private volatile BlockingQueue<TcpPacket> mSendQueue = null;

    public TcpClient(TcpClientListener listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the result arrives as didConnected or didConnectedFailed.
     */
    public void connect(final String ip, final int port, final int timeoutMs) {
        final Socket socket = new Socket();
        final BlockingQueue<TcpPacket> queue = new LinkedBlockingQueue<TcpPacket>();
        // The fields are set before the thread starts, so disconnect can already reach a socket
        // that is still connecting.
        mSocket = socket;
        mSendQueue = queue;
        new Thread(() -> receive(socket, queue, ip, port, timeoutMs), "TcpClient-recv").start();
    }

    /**
     * Packets queued before this call are still sent; the send thread then closes the socket and
     * the receive thread reports didDisconnect.
     */
    public void disconnect() {
        Socket socket = mSocket;
        if (socket == null) {
            return;
        }
        // Socket.isConnected stays true after close, so an already closed link also gets an Exit
        // packet here; it just waits in the queue if the send thread has stopped.
        if (socket.isConnected()) {
            mSendQueue.add(exitPacket());
        } else {
            // still connecting: closing makes the connect fail
            close(socket);
        }
    }

    public boolean isConnected() {
        Socket socket = mSocket;
        // isConnected alone stays true after close, so isClosed is checked as well.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public String peerIp() {
        return isConnected() ? mSocket.getInetAddress().getHostAddress() : null;
    }

    public String selfIp() {
        return isConnected() ? mSocket.getLocalAddress().getHostAddress() : null;
    }

    /**
     * Queues the bytes for the send thread; false only when not connected.
     */
    public boolean send(byte[] data) {
        if (!isConnected()) {
            return false;
        }
        TcpPacket packet = new TcpPacket();
        packet.type = TcpPacket.Type.Normal;
        packet.data = data;
        // The queue is unbounded, so offer does not refuse for lack of room. The array is queued
        // by reference, so its contents are written as they are when the send thread reaches it.
        return mSendQueue.offer(packet);
    }

    private void receive(Socket socket, BlockingQueue<TcpPacket> queue, String ip, int port,
            int timeoutMs) {
        try {
            // Blocks up to timeoutMs. IllegalArgumentException covers a port or timeout that
            // InetSocketAddress or connect rejects.
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "connect failed: " + e);
            close(socket);
            mListener.didConnectedFailed(this);
            return;
        }

        // The send thread starts before didConnected, so a send made inside that callback is
        // served at once.
        new Thread(() -> sendQueued(socket, queue), "TcpClient-send").start();
        mListener.didConnected(this);

        byte[] buffer = new byte[RECV_BUFFER_SIZE];
        try {
            InputStream in = socket.getInputStream();
            int size;
            // read returns -1 at end of stream, which ends the loop; 0 could only come from an
            // empty buffer, and this one never is.
            while ((size = in.read(buffer)) > 0) {
                // The chunk is copied because the buffer is reused. Chunk borders follow the
                // network reads, not frame borders, so a frame can be split or arrive together
                // with the next one.
                mListener.didRecvBytes(this, Arrays.copyOf(buffer, size));
            }
        } catch (IOException e) {
            Log.d(TAG, "receive ended: " + e);
        }

        // stops the send thread when the peer ended the link
        queue.add(exitPacket());
        // Closing here also makes a send thread blocked in write fail with an IOException.
        close(socket);
        mListener.didDisconnect(this);
    }

    private void sendQueued(Socket socket, BlockingQueue<TcpPacket> queue) {
        try {
            OutputStream out = socket.getOutputStream();
            while (true) {
                // take blocks until a packet arrives; an interrupt ends the loop through the outer
                // catch.
                TcpPacket packet = queue.take();
                if (packet.type == TcpPacket.Type.Exit) {
                    break;
                }
                try {
                    out.write(packet.data);
                    mListener.didSendBytes(this, packet.data.length);
                } catch (IOException e) {
                    Log.w(TAG, "send failed: " + e);
                    mListener.didSendFailed(this);
                }
            }
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "sender ended: " + e);
        }
        // Closing an already closed socket has no effect, so both threads close without checking
        // which one came first.
        close(socket);
    }

    private static TcpPacket exitPacket() {
        TcpPacket packet = new TcpPacket();
        packet.type = TcpPacket.Type.Exit;
        return packet;
    }

    /**
     * Close errors are only logged, since the link is ending anyway.
     */
    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed: " + e);
        }
    }
}
