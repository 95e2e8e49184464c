/*
 * Compares two 16-byte tags with no early exit.
 */
package com.hpplay.sdk.source.protocol.encrypt;

public class Poly1305TagCompare {
    final int tagSize = 16;

    // Constant-time comparison: 0 when equal, -1 otherwise
    public static int compareTags(byte[] first, int offset, byte[] second) {
        int diff = 0;
        for (int k = 0; k < 16; k++) {
            diff |= (first[k + offset] ^ second[k]) & 255;
        }
        // When diff is 0, (-1 >>> 8) & 1 is 1, giving 0; when diff is 1..255 the bit is 0, giving
        // -1.
        return ((((diff - 1) >>> 8) & 1) - 1);
    }
}
