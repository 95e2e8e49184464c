/*
 * Callback contract that reports a completed send with the destination and byte count.
 */
package com.drariro.asio.udp.async;

public interface UdpSenderListener {
    public void didSendBytes(UdpSender udp, String remoteHost, int remotePort, int length);
}
