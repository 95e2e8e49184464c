/*
 * Encodes and decodes a 7-byte play control header made of one code byte, a big-endian 4-byte id
 * and a big-endian 2-byte length. An outgoing header either takes the next id from a class-wide
 * counter and records it per code in PlayControlIDList, or reuses an id given by the caller. A
 * third constructor decodes received bytes.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class PlayControlHeader extends Packet {

    private String TAG = "PlayCtrlHDR";

    private byte mCode = 0;
    private int mId = 0;
    private short mLength = 0;
    /**
     * Shared by all instances and advanced before use, so the first auto-numbered header gets id
     * 1.
     */
    private static int sIdGenerator = 0;

    /**
     * Example: the fifth auto-numbered header, with code 2 and length 20, encodes as 02 00 00 00
     * 05 00 14.
     */
    public PlayControlHeader(byte mCode, short mLength) {
        this.mCode = mCode;
        this.mLength = mLength;
        this.sIdGenerator += 1;
        this.mId = this.sIdGenerator;

        data = new byte[7];
        data[0] = this.mCode;
        data[1] = (byte) ((this.mId >> 24) & 0xff);
        data[2] = (byte) ((this.mId >> 16) & 0xff);
        data[3] = (byte) ((this.mId >> 8) & 0xff);
        data[4] = (byte) ((this.mId) & 0xff);
        data[5] = (byte) ((this.mLength >> 8) & 0xff);
        data[6] = (byte) ((this.mLength) & 0xff);

        Log.d(TAG, "add id[" + this.mId + "] for code[" + this.mCode + "]");

        // Keep the id with command.
        PlayControlIDList.setID(mCode, this.mId);
    }

    /**
     * Used when the caller must choose the id; it neither advances the counter nor updates
     * PlayControlIDList.
     */
    public PlayControlHeader(int id, byte mCode, short mLength) {
        this.mCode = mCode;
        this.mLength = mLength;
        this.mId = id;

        data = new byte[7];
        data[0] = this.mCode;
        data[1] = (byte) ((this.mId >> 24) & 0xff);
        data[2] = (byte) ((this.mId >> 16) & 0xff);
        data[3] = (byte) ((this.mId >> 8) & 0xff);
        data[4] = (byte) ((this.mId) & 0xff);
        data[5] = (byte) ((this.mLength >> 8) & 0xff);
        data[6] = (byte) ((this.mLength) & 0xff);
    }

    /**
     * Any length other than 7 returns early, leaving data unset and code, id and length at 0.
     */
    public PlayControlHeader(byte[] data) {
        if (data.length != 7) {
            Log.e(TAG, "Length is not correct");
            return;
        }

        this.data = data.clone();

        this.mCode = this.data[0];
        // Builds the id big-endian one byte at a time, with the masks dropping each byte's sign
        // extension; 00 00 01 02 gives 258.
        this.mId = (this.data[1] & 0xff);
        this.mId = ((this.mId << 8) & 0xff00) | (this.data[2] & 0x00ff);
        this.mId = ((this.mId << 8) & 0xffff_00) | (this.data[3] & 0x00ff);
        this.mId = ((this.mId << 8) & ~0xff) | (this.data[4] & 0x00ff);

        // The cast sign-extends the high byte, and the 0xff00 mask removes that; the final short
        // cast makes lengths of 0x8000 or more negative.
        this.mLength = (short) this.data[5];
        this.mLength = (short) (((this.mLength << 8) & 0xff00) |(this.data[6] & 0x00ff));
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
