/*
 * Callback that gets each datagram from Udp's receiver thread; only the first size bytes of data
 * are valid.
 */
package com.drariro.asio.udp.sync;

public interface UdpListener {

    public void didRecvBytes(Udp udp, byte[] data, int size, String remoteHost, int remotePort);
}
