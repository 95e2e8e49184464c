/*
 * Reads and writes a three-byte header made of a one-byte type and a two-byte length, high byte
 * first. The byte-array constructor decodes, and the other builds the bytes from given values.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class AirkanHeader extends Packet {
    private String TAG = "AirkanHDR";
    private byte mType = 0;
    private short mLength = 0;

    public byte getType() {
        return mType;
    }

    public short getLength() {
        return mLength;
    }

    public AirkanHeader(byte[] data) {
        // On any other size, it logs and returns with type and length left at zero and the data
        // not copied.
        if (data.length != 3) {
            Log.e(TAG, "Length is not correct");
            return;
        }
        this.data = data.clone();

        mType = this.data[0];
        // For example, bytes 0x01 and 0x2C give 1*256+44 = 300.
        mLength = (short) (this.data[1]*256+(this.data[2]&0xff));
        Log.d(TAG, "type:"+mType+" length:"+mLength);
    }

    public AirkanHeader(byte type, short length) {
        mType = type;
        mLength = length;

        this.data = new byte[3];

        this.data[0] = mType;
        // A length of 300 splits into 300/256 = 1 and 300%256 = 44.
        this.data[1] = (byte) (mLength/256);
        this.data[2] = (byte) (mLength%256);
    }
}
