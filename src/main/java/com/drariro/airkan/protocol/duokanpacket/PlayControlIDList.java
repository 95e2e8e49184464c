/*
 * Keeps, for each play-control code from 1 to 16, the id most recently recorded for it, in static
 * state shared by all callers; codes outside that range are refused.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;

public class PlayControlIDList {
    // ids indexed by code - 1, codes 1..16
    private static int[] sPlayCtrlIdList =
        new int[16];
    private static String TAG = "PlayCtrlIDList";

    public static int getID(byte code) {
        if (code <= 16
            && code > 0) {
            return sPlayCtrlIdList[code - 1];
        }

        Log.d(TAG, "index out of range.");

        return -1;
    }

    public static boolean setID(byte code, int id) {
        if (code <= 16
            && code > 0) {
            sPlayCtrlIdList[code - 1] = id;
            return true;
        }

        Log.d(TAG, "index out of range.");

        return false;
    }

    /**
     * Searches from code 1 upward and returns the first match, or -1. Slots never set hold 0, so
     * findCodeByID(0) returns the lowest code still at 0, such as 1 if code 1 was never set.
     */
    public static byte findCodeByID(int id) {
        for (byte i = 0; i < 16; i++) {
            if (sPlayCtrlIdList[i] == id) {
                return (byte) (i + 1);
            }
        }

        return -1;
    }
}
