/*
 * Builds and reads the 7-byte header that comes before a key message body: one code byte, a 4-byte
 * id and a 2-byte body length, both numbers written high byte first. The (code, length)
 * constructor takes the next id from a static counter and records it in SendKeyIDList under the
 * code. The (id, code, length) constructor reuses a given id without recording it. The byte-array
 * constructor reads all three values back.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.Packet;

public class SendKeyHeader extends Packet {
    private byte mCode = 0;
    private int mId = 0;
    private short mLength = 0;

    private String TAG = "SendKeyHeader";

    /**
     * Shared by all instances, so ids count up from 1 across them.
     */
    private static int sIdGenerator = 0;

    public SendKeyHeader(byte code, short length) {
        super();

        Log.d(TAG, "code:" + code + " length:" + length);

        mCode = code;
        mLength = length;

        sIdGenerator++;
        mId = sIdGenerator;

        data = new byte[7];
        data[0] = mCode;

        data[1] = (byte)((mId >> 24) & 0xFF);
        data[2] = (byte)((mId >> 16) & 0xFF);
        data[3] = (byte)((mId >> 8) & 0xFF);
        data[4] = (byte)(mId & 0xFF);

        data[5] = (byte)((mLength >> 8) & 0xFF);
        data[6] = (byte)(mLength & 0xFF);

        Log.d(TAG, "add id[" + mId + "] for code[" + code + "]");
        // SendKeyIDList keeps only the latest id per code, so a newer header with the same code
        // replaces this one.
        SendKeyIDList.setID(code, mId);
    }

    public SendKeyHeader(int id, byte code, short length) {
        super();

        Log.d(TAG, "code:" + code + " length:" + length);

        mCode = code;
        mLength = length;
        mId = id;

        data = new byte[7];
        data[0] = mCode;

        data[1] = (byte)((mId >> 24) & 0xFF);
        data[2] = (byte)((mId >> 16) & 0xFF);
        data[3] = (byte)((mId >> 8) & 0xFF);
        data[4] = (byte)(mId & 0xFF);

        data[5] = (byte)((mLength >> 8) & 0xFF);
        data[6] = (byte)(mLength & 0xFF);
    }

    /**
     * Any length other than 7 logs an error and returns with every field at zero and data not set
     * here.
     */
    public SendKeyHeader(byte[] input) {
        super();

        if (input.length != 7) {
            Log.e(TAG, "Length is not correct");
            return;
        }

        data = input.clone();
        mCode = data[0];
        mId = data[1] & 0xFF;
        // Shifts bytes 1 to 4 in high byte first; for example 00 00 01 02 gives id 258.
        mId = (mId << 8) & 0xFF00 | (data[2] & 0xFF);
        mId = (mId << 8) & 0xFFFF00 | (data[3] & 0xFF);
        mId = (mId << 8) & 0xFFFFFF00 | (data[4] & 0xFF);
        // Byte 5 is the high byte: 7F FF gives length 32767, while a high byte of 80 or more
        // yields a negative length.
        mLength = (short)data[5];
        mLength = (short)((mLength << 8) & 0xFF00 | (data[6] & 0xFF));

        Log.d(TAG, "code:"+ mCode + " length:"+ mLength + " id:"+ mId);
    }

    public byte getCode() {
        return mCode;
    }

    public int getId() {
        return mId;
    }

    public short getLength() {
        return mLength;
    }
}
