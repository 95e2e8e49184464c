/*
 * Builds and parses a fixed 7-byte play-control header. The two-argument constructor draws the
 * next id from a counter shared by all instances and records it in PlayControlIDList under its
 * code. The id-taking constructor reuses a given id without recording it, and the byte-array
 * constructor decodes a received header.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;

public class PlayControlHeader extends Packet {
    private String TAG = "PlayCtrlHDR";

    private int mId = 0;
    private byte mCode = 0;
    private short mLength = 0;

    // protocol ID
    private static int sIdGenerator = 0;

    // header layout: code (1 byte), id (4 bytes, big endian), length (2 bytes, big endian)
    public PlayControlHeader(byte code, short length) {
        mCode = code;
        mLength = length;

        // The counter starts at 0, so the first generated id is 1; an id of 258 is written as
        // bytes 00 00 01 02.
        sIdGenerator = sIdGenerator + 1;
        mId = sIdGenerator;

        data = new byte[7];
        
        data[0] = mCode;
        
        data[1] = (byte)((mId >> 24) & 0xFF);
        data[1 + 1] = (byte)((mId >> 16) & 0xFF);
        data[1 + 2] = (byte)((mId >> 8) & 0xFF);
        data[1 + 3] = (byte)(mId & 0xFF);
        
        // A length of 300 (0x012C) is written as bytes 0x01 and 0x2C.
        data[5] = (byte)(mLength >> 8);
        data[5 + 1] = (byte)(mLength);

        Log.d(TAG, "add id[" + mId + "] for code[" + mCode + "]");

        // add to id list
        PlayControlIDList.setID(code, mId);
    }
    
    public PlayControlHeader(int id, byte code, short length) {
        mCode = code;
        mLength = length;

        mId = id;

        data = new byte[7];
        
        data[0] = mCode;
        
        data[1] = (byte)((mId >> 24) & 0xFF);
        data[1 + 1] = (byte)((mId >> 16) & 0xFF);
        data[1 + 2] = (byte)((mId >> 8) & 0xFF);
        data[1 + 3] = (byte)(mId & 0xFF);
        
        data[5] = (byte)(mLength >> 8);
        data[5 + 1] = (byte)(mLength);

    }
    
    public PlayControlHeader(byte[] data) {
        // An array of any other size leaves code, id and length at 0.
        if (data.length != 7) {
            Log.e(TAG, "Length is not correct");
            return;
        }
        
        this.data = data.clone();

        mCode = this.data[0];
        
        mId = data[1] & 0xff;
        mId = (mId << 8) & 0xff00 | (data[1 + 1] & 0xff);
        mId = (mId << 8) & 0xffff00 | (data[1 + 2] & 0xff);
        mId = (mId << 8) & 0xffffff00 | (data[1 + 3] & 0xff);
        
        // The high byte is sign-extended and then masked, and the final cast back to short makes
        // any length above 32767 read as a negative value.
        mLength = (short)this.data[5];
        mLength = (short)((mLength << 8) & 0xff00 | ((short)this.data[5 + 1]) & 0xff);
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
