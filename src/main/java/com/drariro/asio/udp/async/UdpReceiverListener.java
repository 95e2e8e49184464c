/*
 * Callback contract that reports each received datagram with the sender's host and port.
 */
package com.drariro.asio.udp.async;

public interface UdpReceiverListener {
	public void didRecvBytes(UdpReceiver udp, byte[] data, String remoteHost, int remotePort);
}
