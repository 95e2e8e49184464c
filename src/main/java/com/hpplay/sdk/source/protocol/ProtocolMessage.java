/*
 * Holds one outgoing protocol request as an array of byte chunks, together with a ResultListener
 * for its text result.
 */
package com.hpplay.sdk.source.protocol;

public class ProtocolMessage {
    private ResultListener callback;
    /**
     * Stored and returned as the same array reference, not copied.
     */
    private byte[][] payload;

    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    public void setPayload(byte[][] payload) {
        this.payload = payload;
    }

    public byte[][] getPayload() {
        return payload;
    }

    public ResultListener getCallback() {
        return callback;
    }
}
