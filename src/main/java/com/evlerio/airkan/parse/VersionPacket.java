/*
 * Wraps a version payload from VersionData into a full packet and unwraps one again. makeVersion
 * and makeRes both go through makeVersionPacket, which writes an AirkanHeader, a one-byte op and
 * the payload into the inherited data field. parse reads the op after the header and hands the
 * rest to a fresh VersionData, which getVersionData then returns.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class VersionPacket extends Packet {
    private String TAG = "VersionPacket";
    /**
     * Replaced on every parse call that reaches a known op; null until then.
     */
    private VersionData mVersionData = null;

    public VersionPacket() {

    }

    // op: 1 = version, 2 = version response
    private int makeVersionPacket(VersionData verData, byte op) {
        // A null verData or an empty payload leaves len at 0, and the packet is then only the
        // header and the op byte.
        byte verBytes[] = null;
        short len = 0;
        if (null != verData) {
            verBytes = verData.getData();
            if (null == verBytes) {
                Log.e(TAG, "data is null");
                return -1;
            }

            len = (short) verBytes.length;
        }

        byte[] opB = new byte[]{op};

        // The header's length covers the op byte plus the payload, e.g. a 14-byte payload gives
        // 15.
        AirkanHeader head = new AirkanHeader((byte) 10, (short) (len + opB.length));
        byte[] headB = head.getData();

        if (null == headB) {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        if (0 == len) {
            data = ByteOp.concat(headB, opB);
        } else {
            data = ByteOp.concat(headB, opB, verBytes);
        }

        Log.d(TAG, "make version packet success");
        return 0;
    }

    /**
     * Passes through makeVersionPacket's result: 0 with the packet in data, or -1.
     */
    public int makeVersion(VersionData verData) {
        byte op = 1;

        int ret = makeVersionPacket(verData, op);
        Log.d(TAG, "make version packet success");

        return ret;
    }

    public int makeRes(VersionData resData) {
        byte op = 2;

        int ret = makeVersionPacket(resData, op);
        Log.d(TAG, "make version packet success");

        return ret;
    }

    public VersionData getVersionData() {
        return mVersionData;
    }

    /**
     * Returns the op (1 or 2) on success and -1 otherwise. The header's own length field is not
     * read; everything after the op byte is treated as payload.
     */
    public int parse(byte[] data) {
        if (null == data || 0 == data.length) {
            Log.w(TAG, "invalid packet");
            return -1;
        }

        // the op byte follows the 3-byte airkan header
        byte[] opB = new byte[1];
        System.arraycopy(data, 3, opB, 0, opB.length);
        byte op = opB[0];

        // Payload length after the three header bytes and the op byte, e.g. a 19-byte packet
        // leaves 15.
        int dataLen = (data.length - 3 - opB.length );

        switch (op) {
            case 1: {
                Log.d(TAG, "to parse ver");
                byte[] verBytes = new byte[dataLen];
                System.arraycopy(data, 1 + 3, verBytes, 0, verBytes.length);

                // On a failed parse, this partly filled object stays in mVersionData.
                mVersionData = new VersionData();
                if (mVersionData.parseVersion(verBytes) < 0) {
                    Log.d(TAG, "parse version data failed.");
                    return -1;
                }

                return 1;
            }

            case 2: {
                Log.d(TAG, "to parse ver res");
                byte[] resBytes = new byte[dataLen];
                System.arraycopy(data, 1 + 3, resBytes, 0, resBytes.length);

                mVersionData = new VersionData();
                if (mVersionData.parseRes(resBytes) < 0) {
                    Log.d(TAG, "parse version res failed.");
                    return -1;
                }

                return 2;
            }

            default:
                Log.e(TAG, "invalid code");
                return -1;
        }
    }
}
