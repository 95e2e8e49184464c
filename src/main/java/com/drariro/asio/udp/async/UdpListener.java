/*
 * Callback contract that reports received datagrams with the sender's address, and completed sends
 * with the destination and byte count.
 */
package com.drariro.asio.udp.async;

public interface UdpListener {

	public void didRecvBytes(Udp udp, byte[] data, String remoteHost, int remotePort);

	public void didSendBytes(Udp udp, String remoteHost, int remotePort, int length);
}
