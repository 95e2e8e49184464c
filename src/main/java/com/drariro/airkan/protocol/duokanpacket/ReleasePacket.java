/*
 * Builds a release packet into the inherited data field: an Airkan header of type 4 with length 1,
 * followed by the single device byte given to makeRelease. Returns 0, or -1 when the header yields
 * null.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;

public class ReleasePacket extends Packet
{
    private String TAG = "RelPkt";

    public int makeRelease(byte dev)
    {
        int ret = -3;
        byte[] d = new byte[1];
        d[0] = (byte) dev;
        AirkanHeader hdr = new AirkanHeader((byte) 4, (short) d.length);
        byte[] hdrBt = hdr.getData();
        if (hdrBt == null)
        {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        data = ByteOp.concat(hdrBt, d);
        ret = 0;
        Log.d(TAG, "make release packet success");
        return ret;
    }
}
