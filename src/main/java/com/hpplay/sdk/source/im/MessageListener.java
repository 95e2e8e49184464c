/*
 * A plain base class rather than an interface, so an instance can be created without overriding
 * anything.
 */
package com.hpplay.sdk.source.im;

/**
 * Hears one message of the cloud relay: its time and its JSON text. Listeners override onMsg
 * and call it first; by itself it does nothing.
 */
public class MessageListener {

    public void onMsg(long time, String msg) {
    }
}
