/*
 * Bounded first-in, first-out queue of typed byte packets passed between threads. addToQueue
 * copies the data into a BufferData and waits a number of seconds for room. fetchFromQueue waits a
 * number of milliseconds for an entry and returns null when none arrives. The ArrayBlockingQueue
 * does the locking, so adding and fetching may run on different threads.
 */
package com.evlerio.airkan.common;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PacketQueue {

    private static final String TAG = "AirkanCliThd-SQ";
    private BlockingQueue<BufferData> sendqueue = null;

    /**
     * ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
     */
    public PacketQueue(int capacity) {
        sendqueue = new ArrayBlockingQueue<BufferData>(capacity);
    }

    public int addToQueue(byte type, byte[] data, int time_out) {
        BufferData cache = new BufferData();
        cache.type = type;
        // The clone lets the caller reuse its buffer after the call returns; a null data array
        // throws NullPointerException here.
        cache.data = data.clone();

       try {
           // This timeout is in seconds but the one in fetchFromQueue is in milliseconds, so the
           // same number waits 1000 times longer here. Returns 0 on success and -1 on timeout or
           // interrupt.
           if(sendqueue.offer(cache, time_out, TimeUnit.SECONDS))
                return 0;
           Log.w(TAG, "put data into fail.");
           return -1;
       } catch (InterruptedException e) {
        Log.e(TAG, "put to queue failed");
        e.printStackTrace();
       }
       return -1;
    }

    public void clear() {
        sendqueue.clear();
    }

    public BufferData fetchFromQueue(int time_out){
        BufferData cache = null;
        try {
            // Returns null both on timeout and on interrupt, so a caller can't tell the two apart.
            cache = sendqueue.poll(time_out, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "put to queue failed");
            e.printStackTrace();
            return null;
        }
        if (null == cache) return null;
        return cache;
    }
}
