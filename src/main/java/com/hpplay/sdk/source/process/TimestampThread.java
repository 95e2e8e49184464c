/*
 * A thread named TimestampThread that adds no run of its own, so once started it ends at once;
 * wakeUp and quit do nothing in any state.
 */
package com.hpplay.sdk.source.process;

import com.hpplay.sdk.source.bean.DebugTimestampBean;

/**
 * Gives out the frame timestamps of a mirror session with debug timestamps on. It belongs to the
 * mirror part, which is not in the build yet: here it only lets the SDK service compile, and it
 * ends as soon as it starts.
 */
class TimestampThread extends Thread {

    TimestampThread(DebugTimestampBean bean) {
        super("TimestampThread");
    }

    void wakeUp() {
    }

    void quit() {
    }
}
