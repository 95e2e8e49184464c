/*
 * Three callbacks for a display session that pauses, resumes or stops.
 */
package com.hpplay.sdk.source.api;

public interface ILelinkDisplayListener {
    void onPaused();

    void onResumed();

    void onStopped();
}
