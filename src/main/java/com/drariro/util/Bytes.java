/*
 * Joins byte arrays into one new array, in argument order.
 */
package com.drariro.util;

public class Bytes {

    public static byte[] cat(byte[]... arrays) {
        int l = 0;
        for (byte[] a : arrays) {
            l += a.length;
        }
        // The total length is summed first so that a single allocation holds everything; a null
        // element throws.
        byte[] r = new byte[l];
        int offset = 0;
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, r, offset, arrays[i].length);
            offset += arrays[i].length;
        }
        return r;
    }
}
