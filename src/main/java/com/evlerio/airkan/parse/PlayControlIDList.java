/*
 * Keeps the latest id recorded for each command code from 1 to 16 in one shared static table, so
 * that an id can be mapped back to the code that recorded it.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class PlayControlIDList {

    private static int[] sPlayCtrlIdList = new int[16];
    private static String TAG = "PlayCtrlIDList";

    /**
     * Code c uses slot c - 1; codes outside 1 to 16 are refused with false, and getID returns -1
     * for them.
     */
    public static boolean setID(byte mCode, int id) {
        if (mCode > 16 || mCode <= 0) {
            Log.d(TAG, "index out of range.");
            return false;
        }

        sPlayCtrlIdList[mCode - 1] = id;
        return true;
    }

    public static int getID(byte index) {
        if (index > 16 || index <= 0) {
            Log.d(TAG, "index out of range.");
            return -1;
        }

        return sPlayCtrlIdList[index - 1];
    }

    /**
     * Returns the lowest code whose slot holds id, or -1. Slots never set hold 0, so looking up 0
     * matches the first of them.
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
