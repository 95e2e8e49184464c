/*
 * Computes and checks Poly1305 tags using arithmetic modulo 2^130 - 5 on 17 little-endian 8-bit
 * limbs held in int arrays. computeTag passes each 16-byte chunk through add and multiply, and
 * multiply calls reduce to carry limbs back to 8 bits. finalReduce brings the result below p
 * before the key's second half is added.
 */
package com.hpplay.sdk.source.protocol.encrypt;

public class Poly1305 {
    // Adding this value modulo 2^136 subtracts p = 2^130 - 5
    static final int[] MINUS_P = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 252};
    final int blockSize = 16;
    final int keySize = 32;

    /**
     * Returns 0 when the tag at tagOffset matches the recomputed one and -1 otherwise; the key
     * needs at least 32 bytes.
     */
    public static int verify(byte[] tag, int tagOffset, byte[] message, int messageOffset, long messageLength, byte[] key) {
        byte[] computed = new byte[16];
        computeTag(computed, 0, message, messageOffset, messageLength, key);
        return Poly1305TagCompare.compareTags(tag, tagOffset, computed);
    }

    /**
     * Carries each limb down to 8 bits, keeps bits 128 and 129 in h[16], and folds everything
     * above 2^130 back in times 5, because 2^130 is 5 mod p; a carried top of 7 leaves 3 and adds
     * 5 to h[0].
     */
    static void reduce(int[] h) {
        int carry = 0;
        for (int k = 0; k < 16; k++) {
            carry += h[k];
            h[k] = carry & 255;
            carry >>>= 8;
        }
        int top = carry + h[16];
        h[16] = top & 3;
        int fold = (top >>> 2) * 5;
        for (int k = 0; k < 16; k++) {
            fold += h[k];
            h[k] = fold & 255;
            fold >>>= 8;
        }
        h[16] = fold + h[16];
    }

    /**
     * A carry out of h[16] is dropped, so the sum is taken modulo 2^136.
     */
    static void add(int[] h, int[] c) {
        int carry = 0;
        for (int k = 0; k < 17; k++) {
            carry += h[k] + c[k];
            h[k] = carry & 255;
            carry >>>= 8;
        }
    }

    public static int computeTag(byte[] out, int outOffset, byte[] message, int messageOffset, long messageLength, byte[] key) {
        int[] accumulator = new int[17];
        int[] block = new int[17];
        int[] r = new int[17];
        byte k0 = key[0];
        byte k1 = key[1];
        byte k2 = key[2];
        byte k3 = key[3];
        byte k4 = key[4];
        byte k5 = key[5];
        byte k6 = key[6];
        byte k7 = key[7];
        byte k8 = key[8];
        byte k9 = key[9];
        byte k10 = key[10];
        byte k11 = key[11];
        byte k12 = key[12];
        byte k13 = key[13];
        byte k14 = key[14];
        byte k15 = key[15];
        for (int k = 0; k < 17; k++) {
            accumulator[k] = 0;
        }
        // An empty message skips this loop, so the tag equals key bytes 16..31.
        while (messageLength > 0) {
            for (int k = 0; k < 17; k++) {
                block[k] = 0;
            }
            int count = 0;
            while (count < 16 && count < messageLength) {
                block[count] = message[messageOffset + count] & 255;
                count++;
            }
            // The 1 lands right after the data: limb 16 for a full chunk, limb 5 for a 5-byte last
            // chunk.
            block[count] = 1;
            messageOffset += count;
            messageLength -= count;
            add(accumulator, block);
            // Clamped r taken from the first half of the key
            r[0] = k0 & 255;
            r[1] = k1 & 255;
            r[2] = k2 & 255;
            r[3] = k3 & 15;
            r[4] = k4 & 252;
            r[5] = k5 & 255;
            r[6] = k6 & 255;
            r[7] = k7 & 15;
            r[8] = k8 & 252;
            r[9] = k9 & 255;
            r[10] = k10 & 255;
            r[11] = k11 & 15;
            r[12] = k12 & 252;
            r[13] = k13 & 255;
            r[14] = k14 & 255;
            r[15] = k15 & 15;
            r[16] = 0;
            multiply(accumulator, r);
        }
        finalReduce(accumulator);
        for (int k = 0; k < 16; k++) {
            r[k] = key[k + 16] & 255;
        }
        r[16] = 0;
        add(accumulator, r);
        // Writing only 16 limbs takes the sum modulo 2^128; out needs outOffset + 16 bytes.
        for (int k = 0; k < 16; k++) {
            out[k + outOffset] = (byte) accumulator[k];
        }
        return 0;
    }

    static void finalReduce(int[] h) {
        int[] saved = new int[17];
        for (int k = 0; k < 17; k++) {
            saved[k] = h[k];
        }
        add(h, MINUS_P);
        // Keep the original value when subtracting p went negative
        int mask = -(h[16] >>> 7);
        for (int k = 0; k < 17; k++) {
            h[k] ^= mask & (h[k] ^ saved[k]);
        }
    }

    /**
     * A term h[j]*r[k] with j + k >= 17 carries a factor 2^136 = 64 * 2^130, which is 64 * 5 = 320
     * mod p, so it wraps to limb j + k - 17 with weight 320.
     */
    static void multiply(int[] h, int[] r) {
        int[] product = new int[17];
        for (int i = 0; i < 17; i++) {
            int sum = 0;
            for (int j = 0; j <= i; j++) {
                sum += h[j] * r[i - j];
            }
            for (int j = i + 1; j < 17; j++) {
                sum += h[j] * 320 * r[(i + 17) - j];
            }
            product[i] = sum;
        }
        for (int k = 0; k < 17; k++) {
            h[k] = product[k];
        }
        reduce(h);
    }
}
