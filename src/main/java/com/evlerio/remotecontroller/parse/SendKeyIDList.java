/*
 * Remembers the latest header id for each of the two codes, 1 and 2, in a shared static array at
 * index code minus 1.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;

public class SendKeyIDList {
    private static String TAG = "SendKeyIDList";

    private static int[] sSendKeyIdList = new int[2];
    public static boolean setID(byte code, int id) {
        // Codes outside 1 and 2 are rejected without changing the array.
        if ((code > 2) || (code <= 0)) {
            Log.d(TAG, "index out of range.");
            return false;
        }

        sSendKeyIdList[code-1] = id;

        return true;
    }

    public static int getID(byte code) {
        if ((code > 2) || (code <= 0)) {
            Log.d(TAG, "index out of range.");
            return -1;
        }
        return sSendKeyIdList[code-1];
    }

    /**
     * Returns the code whose stored id equals id, checking code 1 first, or -1 when neither
     * matches.
     */
    public static byte findCodeByID(int id) {
        byte index = 0;
        while(index < 2) {
            if (sSendKeyIdList[index] == id) {
                    return (byte) (index+1);
            }
            index++;
        }

        return -1;
    }
}
