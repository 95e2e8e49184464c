/*
 * Encodes and decodes a Miracast control payload: one control-type byte, a big-endian 4-byte byte
 * count, then the bytes of an optional string in the default charset. The two-argument constructor
 * stores its fields and serializes them into the inherited data array at once. The empty
 * constructor leaves data unset; parseMiracastCtrlData then fills the fields from received bytes.
 */
package com.evlerio.remotecontroller.parse;

import android.util.Log;

import com.evlerio.airkan.parse.Packet;

import java.nio.ByteBuffer;

public class MiracastCtrlData extends Packet {

    /**
     * With 5 header bytes, the string may take at most 507 encoded bytes. Beyond that, put throws
     * BufferOverflowException, which makeMiracastCtrlData does not catch.
     */
    private static final int MAX_DATA_LEN = 512;

    private static final String TAG = "MiracastCtrlData";

    private byte mCtrlType;
    private String mExtraData;

    public MiracastCtrlData() {
    }

    public MiracastCtrlData(int ctrlType, String extraData) {
        mCtrlType = (byte)ctrlType;

        mExtraData = extraData;

        makeMiracastCtrlData();
    }

    public byte getCtrlType() {
        return mCtrlType;
    }


    public void makeMiracastCtrlData() {

        ByteBuffer allocatedBuffer = ByteBuffer.allocate(MAX_DATA_LEN);
        allocatedBuffer.clear();

        allocatedBuffer.put(mCtrlType);

        if (mExtraData != null) {
            byte[] mBytes = mExtraData.getBytes();
            allocatedBuffer.putInt(mBytes.length);
            allocatedBuffer.put(mBytes);
        } else {
            allocatedBuffer.putInt(0);
        }

        // flip sets the limit to the bytes written, so data holds exactly 5 plus the string's byte
        // count. For example, type 1 with "ab" gives 7 bytes.
        allocatedBuffer.flip();
        this.data = new byte[allocatedBuffer.limit()];
        allocatedBuffer.get(this.data, 0, allocatedBuffer.limit());

        Log.i(TAG, "Make Miracast control data success");

    }

    public int parseMiracastCtrlData(byte[] data){

        if (null == data) {
            Log.w(TAG, "Parse Miracast control data failed!");
            return -1;
        }

        ByteBuffer allocatedBuffer = ByteBuffer.wrap(data);
        allocatedBuffer.clear();

        int byteHasToRead;

        try {
            mCtrlType = allocatedBuffer.get();
            byteHasToRead = allocatedBuffer.getInt();

            // A zero, negative or too-large count leaves mExtraData null but still returns 0.
            // Input shorter than 5 bytes throws BufferUnderflowException and returns -1.
            if ((byteHasToRead > 0) && (byteHasToRead + 5 <= data.length)) {
                mExtraData = new String(data, 5, byteHasToRead);
            } else {
                mExtraData = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Parse Miracast control data failed!");
            return -1;
        }

        Log.i(TAG, "Parse Miracast control data success");

        return 0;
    }

}
