/*
 * Callbacks a client uses to report connection outcome, disconnection, received bytes, bytes sent
 * and send failure.
 */
package com.drariro.asio.tcp.client;

public interface TcpClientListener {
    void didConnected(TcpClient client);
    void didConnectedFailed(TcpClient client);
    void didDisconnect(TcpClient client);
    void didRecvBytes(TcpClient client, byte[] data);
    void didSendBytes(TcpClient client, int size);
    void didSendFailed(TcpClient client);
}
