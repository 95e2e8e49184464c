/*
 * Forwards the virtual display's pause, resume and stop events, one call each, to the screen cast
 * thread it was built with; it holds no state of its own.
 */
package com.hpplay.sdk.source.mirror;

import android.hardware.display.VirtualDisplay;

/**
 * The virtual display's state, handed to the screen cast thread's display listener.
 */
class SinkCallback extends VirtualDisplay.Callback {

    private final ScreenCastThread mThread;

    SinkCallback(ScreenCastThread thread) {
        mThread = thread;
    }

    @Override
    public void onPaused() {
        mThread.onDisplayPaused();
    }

    @Override
    public void onResumed() {
        mThread.onDisplayResumed();
    }

    @Override
    public void onStopped() {
        mThread.onDisplayStopped();
    }
}
