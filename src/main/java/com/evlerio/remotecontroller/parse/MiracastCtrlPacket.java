/*
 * Wraps a MiracastCtrlData payload behind a 3-byte RCHeader of type 9 for sending, and strips that
 * header on receipt to decode the rest. makeMiracastCtrlPacket stores the combined bytes in the
 * inherited data field. parseMiracastCtrlPacket keeps the decoded payload for getMiracastCtrlData
 * and returns its control type.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;

public class MiracastCtrlPacket extends Packet {

    private static final String TAG = "MiracastCtrlPacket";

    private MiracastCtrlData mMiracastCtrlData = null;

    public MiracastCtrlPacket() {

    }

    public MiracastCtrlData getMiracastCtrlData() {
        return mMiracastCtrlData;
    }

    /**
     * Returns 0 after setting data to the header bytes followed by the payload bytes. Returns -1
     * if the payload object or its serialized bytes are null; the header length is the payload's
     * byte count.
     */
    public int makeMiracastCtrlPacket(MiracastCtrlData data) {

        if (null != data) {

            // Get data.
            byte[] dataArray = data.getData();
            if (null == dataArray) {
                Log.e(TAG, "Miracast control data is null.");
                return -1;
            }

            // Get Miracast header.
            RCHeader mirHeader = new RCHeader((byte) 9, (short)dataArray.length);

            byte[] headerArray = mirHeader.getData();
            if (null == headerArray) {
                Log.e(TAG, "Miracast control header is null");
                return -1;
            }

            // Get packet.
            this.data = ByteOp.concat(headerArray, dataArray);
        } else {
            Log.e(TAG, "Miracast control data is null.");
            return -1;
        }

        return 0;
    }

    public int parseMiracastCtrlPacket(byte[] data) {

        // The header's type and length bytes are never checked, and everything after the first 3
        // bytes is treated as payload. A packet of exactly 3 bytes therefore yields an empty
        // payload, which fails to decode.
        if (null == data || data.length < 3) {
            Log.w(TAG, "Invalid packet");
            return -1;
        }

        int dataLen = data.length - 3;

        byte[] dataArray = new byte[dataLen];
        System.arraycopy(data, 3, dataArray, 0, dataLen);

        // The field is replaced before decoding, so after a failure getMiracastCtrlData returns a
        // partly filled object rather than the previous one.
        mMiracastCtrlData = new MiracastCtrlData();
        if (mMiracastCtrlData.parseMiracastCtrlData(dataArray) < 0) {
            Log.i(TAG, "Parse Miracast control data failed.");
            return -1;
        }

        Log.e(TAG, "Parse Miracast control data success");

        byte type = mMiracastCtrlData.getCtrlType();
        // Only control types 1 and 2 are accepted and returned as they are. A result of -1 means
        // either a decode failure or an unknown type.
        switch (type) {

            case 1 :
                return 1;
            case 2 :
                return 2;
            default:
                Log.e(TAG, "Invalid Miracast control command type");
                return -1;
        }
    }
}
