/*
 * A lazily created singleton that reports a file's size in bytes by opening the file and reading
 * available(). It returns 0 for a missing path or on an I/O error.
 */
package com.drariro.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {

    private static final String TAG = "FileUtil";
    private static Object classLock = FileUtil.class;
    private static FileUtil instance = null;

    private FileUtil() {
        Log.d(TAG, "FileUtil");
    }

    public static FileUtil getInstance() {
        // Locking on the class object ensures that concurrent first calls create only one
        // instance.
        synchronized (classLock) {
            if (instance == null) {
                instance = new FileUtil();
            }
            return instance;
        }
    }

    //获取文件大小
    public   long getFileSize(String path) {
        File file = new File(path);

        long size = 0;
        try {
            // A path that does not exist skips opening the stream and leaves the size at 0.
            if (file.exists()) {
                FileInputStream fis = null;
                fis = new FileInputStream(file);
                size = fis.available();
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return size;
    }
}
