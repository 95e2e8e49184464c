/*
 * Frames an RCInputCtrlData payload behind a 3-byte RCHeader of type 8 and reverses that on
 * receipt. makeRCInputCtrlPacket puts the header and payload into the inherited data field.
 * parseRCInputCtrlPacket decodes everything after the header, keeps the result for
 * getRCInputCtrlData and returns its control type.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;

public class RCInputCtrlPacket extends Packet {


    private static final String TAG = "RCInputCtrlPacket";

    private RCInputCtrlData mRCInputCtrlData = null;

    public RCInputCtrlPacket() {

    }

    public RCInputCtrlData getRCInputCtrlData() {
        return mRCInputCtrlData;
    }

    /**
     * Returns 0 on success and -1 when the payload object or its serialized bytes are null; the
     * header length is the payload's byte count.
     */
    public int makeRCInputCtrlPacket(RCInputCtrlData data) {

        if (null != data) {

            // Get data.
            byte[] dataArray = data.getData();
            if (null == dataArray) {
                Log.e(TAG, "IME control data is null.");
                return -1;
            }

            // Get IME header.
            RCHeader imeHeader = new RCHeader((byte) 8, (short)dataArray.length);

            byte[] headerArray = imeHeader.getData();
            if (null == headerArray) {
                Log.e(TAG, "IME control header is null.");
                return -1;
            }

            // Get packet.
            this.data = ByteOp.concat(headerArray, dataArray);

            Log.i(TAG, "Make IME control packet success");
        } else {
            Log.e(TAG, "IME control data is null.");
            return -1;
        }

        return 0;
    }

    /**
     * The header's type and length are not compared with the buffer; all bytes after offset 3 go
     * to the payload parser.
     */
    public int parseRCInputCtrlPacket(byte[] data) {

        if (null == data || data.length < 3) {
            Log.w(TAG, "Invalid packet");
            return -1;
        }

        int dataLen = data.length - 3;

        byte[] dataArray = new byte[dataLen];
        System.arraycopy(data, 3, dataArray, 0, dataLen);

        // The previous payload object is replaced before decoding, even if decoding then fails.
        mRCInputCtrlData = new RCInputCtrlData();
        if (mRCInputCtrlData.parseRCInputCtrlData(dataArray) < 0) {
            Log.e(TAG, "Parse IME control data failed.");
            return -1;
        }

        Log.i(TAG, "Parse IME control data success");

        // Types 1 to 7 are returned unchanged. Any other type gives -1, the same result as a
        // decode failure.
        switch (mRCInputCtrlData.getCtrlType()) {

            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            case 4:
                return 4;

            case 5:
                return 5;

            case 6:
                return 6;

            case 7:
                return 7;
            default:
                Log.e(TAG, "Invalid IME control type");
                return -1;
        }

    }
}
