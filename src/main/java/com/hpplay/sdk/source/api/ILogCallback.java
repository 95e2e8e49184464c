/*
 * A single callback for each log line, carrying its level and its text.
 */
package com.hpplay.sdk.source.api;

/**
 * Receives every SDK log line; level as android.util.Log numbers it (2 verbose to 6 error).
 */
public interface ILogCallback {
    void onCastLog(int level, String msg);
}
