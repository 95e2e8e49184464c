/*
 * Callbacks a receiver uses to report disconnection and each block of bytes it reads.
 */
package com.drariro.asio.tcp.client;

public interface TcpReceiverListener {
    void didDisconnect(TcpReceiver receiver);
    void didRecvBytes(TcpReceiver receiver, byte[] data);
}
