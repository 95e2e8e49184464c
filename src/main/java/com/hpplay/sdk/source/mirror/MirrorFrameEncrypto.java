/*
 * Holds one ED25519Encrypt cipher behind a lazily created shared instance. init sets its key and
 * IV, then each encrypt call writes len processed bytes from input at inOff into target at outOff.
 * Failures in either step are only logged, so callers get no signal of them.
 */
package com.hpplay.sdk.source.mirror;

import com.hpplay.sdk.source.protocol.encrypt.ED25519Encrypt;
import com.hpplay.sdk.source.util.LogBridge;

public class MirrorFrameEncrypto {

    public static final String TAG = "MirrorFrameEcrypto";



    private ED25519Encrypt cipher;

    private static MirrorFrameEncrypto instance;

    public static MirrorFrameEncrypto getInstance() {
        if (instance == null) {
            instance = new MirrorFrameEncrypto();
        }
        return instance;
    }


    public MirrorFrameEncrypto() {
        cipher = new ED25519Encrypt();
    }

    public void init(byte[] aesKey, byte[] iv) {
        try {
            cipher.aeInit(aesKey, iv, true);
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
    }

    public void encrypt(byte[] input, int inOff, int len, byte[] target, int outOff) {
        try {
            cipher.aecrypt(input, inOff, len, target, outOff, true);
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
    }
}
