/*
 * Holds one datagram's payload and peer address and port, tagged Unknown, Exit or Normal.
 */
package com.drariro.asio.udp.async;

public class Packet {
	enum Type {
		Unknown,
		Exit,
		Normal,
	}
	public Type		type = Type.Unknown;
	public byte[]	data = null;
	public String	remoteIp = null;
	public int		remotePort = 0;
}
