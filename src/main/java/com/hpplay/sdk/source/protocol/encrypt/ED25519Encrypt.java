/*
 * Does two separate jobs: Ed25519 key generation, signing and verification, which keep no state,
 * and one AES counter-mode cipher held in a field that aeInit creates and aecrypt advances.
 * Signing and verification report failure as false instead of throwing.
 */
package com.hpplay.sdk.source.protocol.encrypt;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ed25519 keys and signatures for the channel handshake (BouncyCastle's RFC 8032 code), and the
 * AES stream cipher of mirror frames. A secret key is the 32-byte seed followed by its public
 * key, 64 bytes.
 */
public class ED25519Encrypt {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Cipher mFrameCipher;

    /**
     * Fills seed with a new random seed and derives the key pair from it.
     */
    public void publicKeyGen(byte[] secretKey, byte[] publicKey, byte[] seed) {
        RANDOM.nextBytes(seed);
        Ed25519.generatePublicKey(seed, 0, publicKey, 0);
        // Layout traced: bytes 0 to 31 hold the seed and 32 to 63 the public key, so secretKey
        // needs 64 bytes and publicKey and seed 32 each.
        System.arraycopy(seed, 0, secretKey, 0, Ed25519.SECRET_KEY_SIZE);
        System.arraycopy(publicKey, 0, secretKey, Ed25519.SECRET_KEY_SIZE, Ed25519.PUBLIC_KEY_SIZE);
    }

    public boolean sign(byte[] publicKey, byte[] secretKey, byte[] message, byte[] signature) {
        try {
            // Only the first 32 bytes of secretKey, the seed, serve as the private key; arrays
            // that are too short throw and come back as false.
            Ed25519.sign(secretKey, 0, publicKey, 0, message, 0, message.length, signature, 0);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        try {
            return Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.length);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * AES in counter mode over the frames of one session.
     */
    public void aeInit(byte[] key, byte[] iv, boolean encrypt) throws Exception {
        // A new cipher on every call restarts the counter from iv; the key must be 16, 24 or 32
        // bytes and iv 16.
        mFrameCipher = Cipher.getInstance("AES/CTR/NoPadding");
        mFrameCipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    }

    /**
     * The counter runs on across calls; in counter mode both directions are the same operation.
     */
    public void aecrypt(byte[] input, int inOff, int len, byte[] target, int outOff, boolean encrypt) throws Exception {
        // Writes exactly len bytes at outOff, since counter mode adds no padding; calling it
        // before aeInit throws.
        mFrameCipher.update(input, inOff, len, target, outOff);
    }
}
