/*
 * Wraps one chunk of photo transfer data. create prefixes the payload with its type, length,
 * sequence number and format, and open reads back only the type byte of a received chunk.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.util.Convertor;
import com.drariro.util.Bytes;

public class PhotoDataPacket
{
    private byte mData[] = null;
    private byte mFormat = Format.UNKNOWN;
    private byte mType = Type.FILE_END;

    public PhotoDataPacket()
    {
    }

    public class Format
    {
        public static final byte UNKNOWN = 0;
        public static final byte JPEG = 1;
        public static final byte GIF = 2;
        public static final byte MP4 = 3;
    }

    public class Type
    {
        public static final byte FILE_END = 0;
        public static final byte FILE_START = 1;
        public static final byte FILE_MIDDLE = 2;
        public static final byte FILE_CANCEL = 3;
        public static final byte FILE_SKIP = 4;
        public static final byte FILE_OK = 5;
    }

    public static PhotoDataPacket create(byte type, short seq, byte format, byte[] data)
    {
        PhotoDataPacket packet = new PhotoDataPacket();

        packet.mType = type;
        // data must be non-null; its length is narrowed to a short, so the length field matches
        // only for payloads up to 32767 bytes.
        short length = (short) data.length;
        packet.mData = Bytes.cat(Convertor.byteToByteArray(type),
                Convertor.shortToByteArray(length),
                Convertor.shortToByteArray(seq),
                Convertor.byteToByteArray(format),
                data);

        return packet;
    }

    public static PhotoDataPacket open(byte data[])
    {
        PhotoDataPacket packet = new PhotoDataPacket();

        // Needs at least one byte; mData stays null here, so toBytes returns null for a packet
        // made by open.
        packet.mType = data[0];

        return packet;
    }

    public byte format()
    {
        return mFormat;
    }

    public byte[] toBytes()
    {
        return mData;
    }

    public byte type()
    {
        return mType;
    }
}
