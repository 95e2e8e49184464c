/*
 * Reports whether airtune is supported. The check returns true on every board and only logs a
 * message when the board name matches one value, compared case-insensitively.
 */
package com.evlerio.airkan.common;

import android.os.Build;

public class Configuration
{
    private static final String TAG = "Configuration";
    /**
     * Whether support airtune or not
     */
    public static boolean isSupportAirtune()
    {
        boolean ret = true;
        if(android.os.Build.BOARD.equalsIgnoreCase("BRAVEHEART")) {
            Log.e(TAG, "Board " + android.os.Build.BOARD + " use dummy airtune codec");
            ret = true;
        }
        return ret;
    }
}
