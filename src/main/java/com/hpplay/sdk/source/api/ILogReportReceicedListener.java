/*
 * A single callback that carries the relay's log request as a raw string.
 */
package com.hpplay.sdk.source.api;

/**
 * Hears the cloud relay ask for this device's logs: the JSON request ("eid", "et").
 */
public interface ILogReportReceicedListener {
    void onReceive(String request);
}
