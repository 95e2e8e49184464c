/*
 * Callback receiving one text result, as carried by ProtocolMessage.
 */
package com.hpplay.sdk.source.protocol;

public interface ResultListener {
    void onResult(String message);
}
