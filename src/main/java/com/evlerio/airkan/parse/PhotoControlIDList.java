/*
 * Keeps, in one static table, the latest id recorded for each code from 1 to 14, stored at slot
 * code-1. setID returns false and getID returns -1 for codes outside that range.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class PhotoControlIDList {
    private static String TAG = "PhotoCtrlIDList";
    private static int[] ids = new int[14];
    
    public static boolean setID(byte code, int id) {
        if (code > 14 || code <= 0) {
            Log.d(TAG,"index out of range.");
            return false;
        }
            
        ids[code-1] = id;
        return true;
    }
    
    public static int getID(byte code) {
        if (code > 14 || code <= 0) {
            Log.d(TAG,"index out of range.");
            return -1;
        }
            

        return ids[code-1];
    }
    
    /**
     * Returns the lowest code whose slot equals id, or -1. Slots never set hold 0, so a search for
     * 0 matches the lowest such code.
     */
    public static byte findCodeByID(int id) {
        int i = 0;
        for (i = 0; i < 14; i++) {
            if (ids[i] == id)
                break;
        }
        if ( i < 14)
            return (byte) (i+1);
        else
            return -1;
    }
}
