/*
 * Encodes and decodes an input-control payload in the same layout as MiracastCtrlData: a
 * control-type byte, a big-endian 4-byte count, then the optional string's bytes in the default
 * charset. The two-argument constructor serializes into data at once. The empty constructor comes
 * before parseRCInputCtrlData, whose results getCtrlType and getExtraData expose.
 */
package com.evlerio.remotecontroller.parse;

import android.util.Log;

import com.evlerio.airkan.parse.Packet;

import java.nio.ByteBuffer;

public class RCInputCtrlData extends Packet {
    /**
     * With 5 header bytes, the string may take at most 1019 encoded bytes. More makes put throw
     * BufferOverflowException out of makeRCInputCtrlData.
     */
    private static final int MAX_DATA_LEN = 1024;

    private static final String TAG = "RCInputCtrlData";

    private byte mCtrlType;
    private String mExtraData = null;

    public RCInputCtrlData() {
    }

    public RCInputCtrlData(int ctrlType, String extraData) {
        mCtrlType = (byte)ctrlType;
        mExtraData = extraData;

        makeRCInputCtrlData();
    }

    public byte getCtrlType() {
        return mCtrlType;
    }

    public String getExtraData() {
        return mExtraData;
    }


    public void makeRCInputCtrlData() {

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

        // flip limits the copy to the bytes written, so a null string yields 5 bytes: the type and
        // a zero count.
        allocatedBuffer.flip();
        this.data = new byte[allocatedBuffer.limit()];
        allocatedBuffer.get(this.data, 0, allocatedBuffer.limit());

        Log.i(TAG, "Make IME control data success");

    }

    public int parseRCInputCtrlData(byte[] data){

        if (null == data) {
            Log.w(TAG, "Parse IME control data failed.");
            return -1;
        }

        ByteBuffer allocatedBuffer = ByteBuffer.wrap(data);
        allocatedBuffer.clear();

        int byteHasToRead;

        try {
            mCtrlType = allocatedBuffer.get();
            byteHasToRead = allocatedBuffer.getInt();

            // The string starts at offset 5, just after the type and count. A count of zero, a
            // negative count or one exceeding the input leaves mExtraData null yet returns 0.
            // Input under 5 bytes throws and returns -1.
            if ((byteHasToRead > 0) && (byteHasToRead + 5 <= data.length)) {
                mExtraData = new String(data, 5, byteHasToRead);
            } else {
                mExtraData = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Parse IME control data failed!");
            return -1;
        }

        Log.i(TAG, "Parse IME control data success");

        return 0;
    }

}
