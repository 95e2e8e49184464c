/*
 * Callbacks for a connection's lifecycle: connect success or failure, disconnect, each received
 * byte stream and sent byte counts.
 */
package com.drariro.asio.tcp.client;

public interface TcpConnectionListener {
    void didConnected(TcpConnection c);
    void didConnectedFailed(TcpConnection c);
    void didDisconnect(TcpConnection c);
    void didRecvBytes(TcpConnection c, byte[] stream);
    void didSendBytes(TcpConnection c, int size);
}
