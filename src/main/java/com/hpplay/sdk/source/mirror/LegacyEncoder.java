/*
 * Drives a MediaCodec that has no callback by polling it from a thread of its own. Each turn it
 * dequeues output with a short timeout and hands format changes and ready buffers to a
 * VideoCallbackEncoder, which works with the shared H264Encoder. Every Encoder method is passed
 * straight to that object, so both paths share one state. The loop runs until the output is
 * disabled, the packer's codec is released, or the codec throws.
 */
package com.hpplay.sdk.source.mirror;

import android.media.MediaCodec;
import android.os.Handler;

import com.hpplay.sdk.source.mirror.sender.MirrorEncoder;
import com.hpplay.sdk.source.util.LogBridge;

/**
 * The video encoder below API 23: a thread that polls the codec and hands its output to the same
 * packing and sending as the callback encoder.
 */
class LegacyEncoder extends Thread implements Encoder {
    private static final String TAG = "ML::LegacyEncoder";
    /**
     * A 10 ms dequeue timeout, so a stopped encoder is noticed within about that long.
     */
    private static final long POLL_US = 10000;

    private final VideoCallbackEncoder mOutput;
    private final H264Encoder mPacker;

    LegacyEncoder(MirrorEncoder sender, H264Encoder packer, Handler handler, boolean mirrorMode) {
        super("LegacyEncoder");
        mPacker = packer;
        // The output object is built here with the sender, packer, handler and mode that were
        // passed in.
        mOutput = new VideoCallbackEncoder(sender, packer, handler, mirrorMode);
    }

    @Override
    public void run() {
        // One BufferInfo is reused for every dequeue; its contents are valid only until the next
        // turn.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (mOutput.isEnabled()) {
                // Read afresh each turn: releaseEncoder sets it to null, which ends the loop.
                MediaCodec codec = mPacker.codec;
                if (codec == null) {
                    break;
                }
                int index = codec.dequeueOutputBuffer(info, POLL_US);
                // Format changes and ready buffers are passed on in the form a callback would
                // receive them; other negative codes, such as try-again-later, fall through and
                // the loop polls again.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    mOutput.onOutputFormatChanged(codec, codec.getOutputFormat());
                } else if (index >= 0) {
                    mOutput.onOutputBufferAvailable(codec, index, info);
                }
            }
        } catch (Exception e) {
            // The codec was released under the loop.
            LogBridge.logWarning(TAG, e);
        }
    }

    @Override
    public void lockCodec() {
        // Like every method below, this only forwards to mOutput.
        mOutput.lockCodec();
    }

    @Override
    public void unlockCodec() {
        mOutput.unlockCodec();
    }

    @Override
    public void setWriteListener(WriteCompleteListener listener) {
        mOutput.setWriteListener(listener);
    }

    @Override
    public void resizeQuit() {
        mOutput.resizeQuit();
    }

    @Override
    public void encoderQuit() {
        mOutput.encoderQuit();
    }

    @Override
    public void enableHardBeat() {
        mOutput.enableHardBeat();
    }

    @Override
    public boolean isHardBeat() {
        return mOutput.isHardBeat();
    }

    @Override
    public boolean isEnabled() {
        return mOutput.isEnabled();
    }

    @Override
    public void release() {
        mOutput.release();
    }

    @Override
    public void sendHeartbeat() {
        mOutput.sendHeartbeat();
    }
}
