/*
 * Maps a folder name to an absolute path, choosing between external storage and the app's private
 * files directory by a name prefix.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders the SDK keeps files in, by name: "sdcard_<dir>" is a folder on external storage (where a
 * tester drops switches such as lebo_debug), any other name a folder in the app's files.
 */
public class ContextPath {

    private static final String SDCARD = "sdcard_";

    private final Context mContext;

    public ContextPath(Context context) {
        mContext = context;
    }

    public String getPath(String name) {
        // Example: "sdcard_lebo_debug" drops the seven-character prefix and gives the external
        // storage root joined with "lebo_debug".
        if (name.startsWith(SDCARD)) {
            return jointPath(Environment.getExternalStorageDirectory().getPath(), name.substring(SDCARD.length()));
        }
        return jointPath(mContext.getFilesDir().getPath(), name);
    }

    /**
     * Builds the path with java.io.File, so a separator is added between dir and name.
     */
    public static String jointPath(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
