/*
 * Pairs a packet kind with a byte payload; a new packet starts as Unknown with null data.
 */
package com.drariro.asio.tcp.client;

public class TcpPacket {
    enum Type {
        Unknown,
        Exit,
        Normal,
    }

    public TcpPacket() {
        type = Type.Unknown;
        data = null;
    }

    public Type type;
    public byte[] data;
}
