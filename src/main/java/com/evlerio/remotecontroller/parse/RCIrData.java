/*
 * Encodes and decodes an IR payload: a big-endian 4-byte byte count followed by the bytes of an
 * optional string, with no type byte. The string constructor serializes at once through
 * makeRCInputCtrlData. The empty constructor comes before parseRcIrData, and getExtraData returns
 * the stored string.
 */
package com.evlerio.remotecontroller.parse;

import android.util.Log;

import com.evlerio.airkan.parse.Packet;

import java.nio.ByteBuffer;

public class RCIrData extends Packet {

    /**
     * Leaves room for at most 16380 string bytes after the 4-byte count; longer input makes put
     * throw BufferOverflowException.
     */
    private static final int MAX_DATA_LEN = 16 * 1024;

    private static final String TAG = "RCIrData";

    private String mIrData = null;

    public RCIrData() {
    }

    public RCIrData(String irData) {

        mIrData = irData;

        makeRCInputCtrlData();
    }

    public String getExtraData() {
        return mIrData;
    }

    public void makeRCInputCtrlData() {

        ByteBuffer allocatedBuffer = ByteBuffer.allocate(MAX_DATA_LEN);
        allocatedBuffer.clear();

        if (mIrData != null) {
            byte[] mBytes = mIrData.getBytes();
            allocatedBuffer.putInt(mBytes.length);
            allocatedBuffer.put(mBytes);
        } else {
            allocatedBuffer.putInt(0);
        }

        // flip limits the copy to the bytes written, so a null string produces just the 4-byte
        // zero count.
        allocatedBuffer.flip();
        this.data = new byte[allocatedBuffer.limit()];
        allocatedBuffer.get(this.data, 0, allocatedBuffer.limit());

        Log.d(TAG, "Make ir data success");

    }

    public int parseRcIrData(byte[] data){

        if (null == data) {
            Log.w(TAG, "Parse Ir data failed.");
            return -1;
        }

        ByteBuffer allocatedBuffer = ByteBuffer.wrap(data);
        allocatedBuffer.clear();

        int byteHasToRead;

        try {
            byteHasToRead = allocatedBuffer.getInt();

            // The string starts at offset 4, right after the count. A count of zero, a negative
            // count or one exceeding the input leaves mIrData null yet returns 0. Input under 4
            // bytes throws and returns -1.
            if ((byteHasToRead > 0) && (byteHasToRead + 4 <= data.length)) {
                mIrData = new String(data, 4, byteHasToRead);
            } else {
                mIrData = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Parse Ir data failed!");
            return -1;
        }

        Log.d(TAG, "Parse Ir data success");

        return 0;
    }

}
