/*
 * Assembles and splits a whole key message: an RCHeader of type 4, then the 7-byte SendKeyHeader,
 * then an optional SendKeyData body. parse takes the RCHeader part to be 3 bytes. makeSend uses
 * code 1 and a fresh header id, while makeResp uses code 2 and the id passed in; both leave the
 * result in the inherited data field. parse reads the header and, depending on its code, decodes
 * the body into a new SendKeyData with parseSend or parseResp.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;

public class SendKeyPacket extends Packet {
    private SendKeyHeader mSendKeyHeader = null;
    private SendKeyData mSendKeyData = null;

    private String TAG = "SendKeyPacket";

    public SendKeyPacket() {
        super();
    }

    /**
     * A null sendKeyData gives dataLen 0 and a message made of the two headers only. Creating the
     * header here takes a new id and records it for reqType in SendKeyIDList. The RCHeader length
     * counts the send-key header plus the body; for example a 58-byte body gives 65.
     */
    private int makeSendKeyPacket(SendKeyData sendKeyData, byte reqType) {
        byte[] sendKeyByte = null;
        short dataLen = 0;

        if (sendKeyData != null) {
            sendKeyByte = sendKeyData.getData();
            if (sendKeyByte == null) {
                Log.e(TAG, "data is null");
                return -1;
            }
            dataLen = (short) sendKeyByte.length;
        }

        mSendKeyHeader = new SendKeyHeader(reqType, dataLen);

        byte[] sendKeyHdr = mSendKeyHeader.getData();
        if (sendKeyHdr == null) {
            Log.e(TAG, "send key header is null");
            return -1;
        }

        RCHeader rcHdr = new RCHeader((byte) 4,
                                     (short)(dataLen+sendKeyHdr.length));
        byte[] rcHdrData = rcHdr.getData();
        if (rcHdrData == null) {
            Log.e(TAG, "rc header is null");
            return -1;
        }

        // With no body only the two headers are joined, so sendKeyByte, still null, is never
        // passed on.
        if (dataLen == 0) {
            this.data = ByteOp.concat(rcHdrData, sendKeyHdr);
        } else {
            this.data = ByteOp.concat(rcHdrData, sendKeyHdr, sendKeyByte);
        }

        Log.d(TAG, "make send key packet success");

        return 0;
    }

    /**
     * Same as makeSendKeyPacket, except the header reuses id and nothing is recorded in
     * SendKeyIDList.
     */
    private int makeSendKeyResPacket(int id, SendKeyData sendKeyData, byte reqType) {
        byte[] sendKeyByte = null;
        short dataLen = 0;

        if (sendKeyData != null) {
            sendKeyByte = sendKeyData.getData();
            if (sendKeyByte == null) {
                Log.e(TAG, "data is null");
                return -1;
            }
            dataLen = (short) sendKeyByte.length;
        }

        mSendKeyHeader = new SendKeyHeader(id, reqType, dataLen);

        byte[] sendKeyHdr = mSendKeyHeader.getData();
        if (sendKeyHdr == null) {
            Log.e(TAG, "send key header is null");
            return -1;
        }

        RCHeader rcHdr = new RCHeader((byte) 4,
                                     (short)(dataLen+sendKeyHdr.length));
        byte[] rcHdrData = rcHdr.getData();
        if (rcHdrData == null) {
            Log.e(TAG, "rc header is null");
            return -1;
        }

        if (dataLen == 0) {
            this.data = ByteOp.concat(rcHdrData, sendKeyHdr);
        } else {
            this.data = ByteOp.concat(rcHdrData, sendKeyHdr, sendKeyByte);
        }

        Log.d(TAG, "make send key response packet success");

        return 0;
    }
    /**
     * Returns makeSendKeyResPacket's result, 0 or -1; the log line is written either way.
     */
    public int makeResp(int id, SendKeyData sendKeyData) {
        int ret = makeSendKeyResPacket(id, sendKeyData, (byte) 2);
        Log.d(TAG, "make response packet success");
        return ret;
    }

    public SendKeyHeader getSendKeyHdr() {
        return mSendKeyHeader;
    }

    /**
     * Null until parse reaches a body; makeSend and makeResp don't set it.
     */
    public SendKeyData getSendKeyData() {
        return mSendKeyData;
    }

    public int makeSend(SendKeyData sendKeyData) {
        int ret = makeSendKeyPacket(sendKeyData, (byte) 1);
        Log.d(TAG, "make send packet success");
        return ret;
    }

    /**
     * Expects the 3-byte prefix, then the 7-byte header at offset 3, then dataLen body bytes at
     * offset 10. Returns 1 for a decoded key event, 2 for a decoded result and -1 otherwise. Bytes
     * past 10+dataLen are ignored.
     */
    public int parse(byte[] input) {
        if (input == null || input.length < 3+7) {
            Log.d(TAG, "send key header length is not correct");
            return -1;
        }

        byte[] sendKeyHdr = new byte[7];
        System.arraycopy(input, 3, sendKeyHdr, 0, 7);
        mSendKeyHeader = new SendKeyHeader(sendKeyHdr);
        Log.d(TAG, "send key header parsed");

        short dataLen = mSendKeyHeader.getLength();
        Log.d(TAG, "data length:" + dataLen);
        // Rejects a negative length from the header's signed short and a body that would run past
        // input; for example dataLen 58 needs at least 68 bytes.
        if (dataLen < 0 || 3+7+dataLen > input.length) {
            Log.d(TAG, "send key data length is not correct");
            return -1;
        }

        byte code = mSendKeyHeader.getCode();
        switch (code) {
        case 1:
            Log.d(TAG, "to parse send");
            // A zero dataLen gives an empty body, which parseSend accepts as having no records
            // while parseResp rejects it.
            byte[] sendKey = new byte[dataLen];
            System.arraycopy(input, 3+7, sendKey, 0, dataLen);
            mSendKeyData = new SendKeyData();
            if (mSendKeyData.parseSend(sendKey) < 0) {
                Log.d(TAG, "parse send key data control data failed.");
                return -1;
            }

            return 1;

        case 2:
            Log.d(TAG, "to parse send key response");
            byte[] resKey = new byte[dataLen];
            System.arraycopy(input, 3+7, resKey, 0, dataLen);
            mSendKeyData = new SendKeyData();
            if (mSendKeyData.parseResp(resKey) < 0) {
                Log.d(TAG, "parse send key response data control data failed.");
                return -1;
            }

            return 2;

        default:
            Log.d(TAG, "invalid code");
            return -1;
        }
    }
}
