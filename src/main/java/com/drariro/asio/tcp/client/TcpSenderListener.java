/*
 * Single callback reporting how many bytes a sender wrote.
 */
package com.drariro.asio.tcp.client;

public interface TcpSenderListener {
    void didSendBytes(TcpSender sender, int size);
}
