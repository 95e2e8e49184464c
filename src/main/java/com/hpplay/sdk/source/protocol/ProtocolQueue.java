/*
 * Small FIFO hand-off of ProtocolMessage objects between threads, guarded by the queue's own
 * monitor. put never blocks and drops the oldest entry when full, while take blocks until a
 * message exists.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.util.LogBridge;

import java.util.LinkedList;
import java.util.List;

public class ProtocolQueue {
    private final static String TAG = "ProtocolQueue";
    private List<ProtocolMessage> messages = new LinkedList<ProtocolMessage>();
    /**
     * Example: with capacity 2, putting A, B and then C leaves B and C.
     */
    private int capacity = 2;

    public ProtocolMessage take() throws InterruptedException {
        synchronized (this) {
            // A loop rather than an if, so any wakeup rechecks emptiness before removing.
            while (messages.size() == 0) {
                this.wait();
            }
            if (messages.size() >= capacity) {
                this.notifyAll();
            }
            try {
                return messages.remove(0);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            return null;
        }
    }

    public void put(ProtocolMessage message) {
        synchronized (this) {
            // When full, drop the oldest message to make room
            if (messages.size() >= capacity) {
                try {
                    messages.remove(0);
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
            }
            // take waits only on an empty list, so only the first add needs to notify. Woken
            // takers resume after this block releases the monitor.
            if (messages.size() == 0) {
                this.notifyAll();
            }
            messages.add(message);
        }
    }

    public void clear() {
        messages.clear();
    }

    public int size() {
        return messages.size();
    }
}
