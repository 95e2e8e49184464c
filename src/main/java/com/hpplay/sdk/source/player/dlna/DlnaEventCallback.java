/*
 * One callback for all renderer-call results, told apart by event id; arg must be cast by event.
 */
package com.hpplay.sdk.source.player.dlna;

/**
 * Hears what DlnaControlHandler's renderer calls gave: the event id (its message codes) and the
 * result (a Boolean, a number, a state string or a position map, by event).
 */
public interface DlnaEventCallback {
    void onEvent(int event, Object arg);
}
