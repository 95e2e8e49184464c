/*
 * Applies a repeating-key XOR to the UTF-8 bytes of a string and rebuilds a string from the
 * result; decryption runs the identical operation.
 */
package com.hpplay.sdk.source.util;

import android.text.TextUtils;

import java.nio.charset.Charset;

public class XorCipher {
    private static final Charset charset = Charset.forName("utf-8");


    /**
     * An empty or null key returns the input unchanged; otherwise input must be non-null.
     */
    public static String xorEncrypt(String input, String key) {
        if (TextUtils.isEmpty(key))
            return input;
        byte[] byteInput = input.getBytes(charset);
        byte[] byteKey = key.getBytes(charset);
        byte[] xorBytes = xorBytes(byteInput, byteKey);
        return new String(xorBytes, charset);
    }

    // XORs the input in place, cycling through the key bytes
    private static byte[] xorBytes(byte[] byteInput, byte[] byteKey) {
        int inputLen = byteInput.length;
        int keyLen = byteKey.length;
        int inputIdx = 0, keyIdx = 0;
        // Each outer pass restarts the key at byte 0, and the inner loop exits once the last input
        // byte is done. Example: 5 input bytes with a 2-byte key use key bytes 0, 1, 0, 1, 0.
        while (inputIdx < inputLen) {
            keyIdx = 0;
            while (keyIdx < keyLen) {
                byteInput[inputIdx] ^= byteKey[keyIdx];
                inputIdx++;
                if (inputIdx < inputLen) keyIdx++;
                else break;
            }
        }
        return byteInput;
    }


    /**
     * Delegates to xorEncrypt, applying the same key bytes again.
     */
    public static String xorDecrypt(String output, String key) {
        return xorEncrypt(output, key);
    }
}
