/*
 * Frames an RCIrData payload behind a 3-byte RCHeader of type 11 and decodes such packets back
 * into an RCIrData kept for getIrData. Unlike the other packet classes here, its parser returns 0
 * for success rather than a control type.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;

public class RCIrPacket extends Packet {


    /**
     * Log output from this class appears under the RCInputCtrlPacket tag.
     */
    private static final String TAG = "RCInputCtrlPacket";

    private RCIrData mRCIrData = null;

    public RCIrPacket() {

    }

    public RCIrData getIrData() {
        return mRCIrData;
    }

    /**
     * Returns 0 after storing the header and payload in data, or -1 when the payload or its bytes
     * are null.
     */
    public int makeIrPacket(RCIrData data) {

        if (null != data) {

            // Get data.
            byte[] dataArray = data.getData();
            if (null == dataArray) {
                Log.e(TAG, "Ir data is null.");
                return -1;
            }

            // Get  header.
            RCHeader rcHeader = new RCHeader((byte) 11, (short)dataArray.length);

            byte[] headerArray = rcHeader.getData();
            if (null == headerArray) {
                Log.e(TAG, "Ir  header is null.");
                return -1;
            }

            // Get packet.
            this.data = ByteOp.concat(headerArray, dataArray);

            Log.d(TAG, "Make Ir packet success");
        } else {
            Log.e(TAG, "Ir data is null.");
            return -1;
        }

        return 0;
    }

    /**
     * Requires at least the 3 header bytes, whose content is not checked, and passes the rest to
     * parseRcIrData. The previous RCIrData is replaced even if that parse fails.
     */
    public int parseIrPacket(byte[] data) {

        if (null == data || data.length < 3) {
            Log.w(TAG, "Invalid packet");
            return -1;
        }

        int dataLen = data.length - 3;

        byte[] dataArray = new byte[dataLen];
        System.arraycopy(data, 3, dataArray, 0, dataLen);

        mRCIrData = new RCIrData();
        if (mRCIrData.parseRcIrData(dataArray) < 0) {
            Log.e(TAG, "Parse Ir data failed.");
            return -1;
        }

        Log.d(TAG, "Parse Ir data success");

        return 0;
    }
}
