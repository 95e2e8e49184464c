/*
 * Provides recursive delete, a plain file copy and flat zipping of a folder. The copy and zip
 * methods both move their bytes through one private loop with an 8192-byte buffer.
 */
package com.hpplay.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers for the log archive.
 */
public class FileUtil {

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion there. Children are deleted before their folder because a folder must be empty
        // to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void copyFile(File from, File to) throws IOException {
        // try-with-resources closes both streams even when copy throws. FileOutputStream truncates
        // an existing target.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    /**
     * Zips the files of a folder, by name, into zipPath.
     */
    public static void zipFile(String dirPath, String zipPath) throws IOException {
        // A missing folder gives null, and the loop guard then writes an empty archive instead of
        // failing.
        File[] files = new File(dirPath).listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (int i = 0; files != null && i < files.length; i++) {
                // Entries are named by bare file name, so the archive is flat and has no folder
                // structure.
                zip.putNextEntry(new ZipEntry(files[i].getName()));
                try (InputStream in = new FileInputStream(files[i])) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream. Only the bytes actually read are written, which
        // can be fewer than the buffer holds.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
