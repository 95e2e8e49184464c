/*
 * Holds the key string given at construction for subclasses, and a helper that joins two byte
 * arrays.
 */
package com.hpplay.sdk.source.protocol.encrypt;

/**
 * Base of the channel ciphers: the key they were made with and the joining of message parts.
 */
public class EncryptBase {

    protected final String key;

    public EncryptBase(String key) {
        this.key = key;
    }

    protected static byte[] concat(byte[] first, byte[] second) {
        // Example: joining 3 bytes and 2 bytes gives 5, the first array's bytes first.
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
