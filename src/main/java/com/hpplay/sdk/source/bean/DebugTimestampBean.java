/*
 * Collects per-frame timestamps for one mirror session in two concurrent maps, video and audio,
 * keyed by frame serial, with two atomic counters beside them. The getters hand out the live maps,
 * so every writer and reader shares the same entries.
 */
package com.hpplay.sdk.source.bean;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The frame timestamps of a mirror session with debug timestamps on, by frame serial. The mirror
 * encoders fill them in; the write serials count the frames whose send time is known.
 */
public class DebugTimestampBean {

    /**
     * Final but public: callers change the count through the AtomicInteger itself and never swap
     * the counter.
     */
    public final AtomicInteger videoWriteSerial = new AtomicInteger();
    public final AtomicInteger audioWriteSerial = new AtomicInteger();
    private final ConcurrentHashMap<Integer, DebugTimestampInfoBean> mVideoTSFrames = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, DebugTimestampInfoBean> mAudioTSFrames = new ConcurrentHashMap<>();

    public ConcurrentHashMap<Integer, DebugTimestampInfoBean> getVideoTSFrames() {
        return mVideoTSFrames;
    }

    public ConcurrentHashMap<Integer, DebugTimestampInfoBean> getAudioTSFrames() {
        return mAudioTSFrames;
    }
}
