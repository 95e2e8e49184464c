/*
 * Owns one MediaCodec AVC encoder and turns its output into packets for the mirror stream.
 * configureWithDefaults must run first: it builds the codec and its input surface and records the
 * starting bit rate, which later raises are capped at. The caller then feeds each output buffer to
 * handleOutputBuffer and each format change to buildAvcConfig, sends the ByteBuffers they put in
 * the out array, and gives finished buffers back with releaseOutputIndex. adjustBitrate changes
 * the rate in flight, and releaseEncoder or stop ends the codec.
 */
package com.hpplay.sdk.source.mirror;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.hpplay.sdk.source.util.LogBridge;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The H.264 codec of a mirror session, fed by its input surface, and the packing of its output
 * for the video stream: each packet is a 16-byte little-endian header (payload length, type,
 * flags, presentation time in microseconds) and its payload.
 */
public class H264Encoder {
    private static final String TAG = "ML::H264Encoder";
    private static final String MIME_AVC = "video/avc";
    /**
     * Key frame interval in seconds, so the codec emits a key frame about every 5 s.
     */
    private static final int IFRAME_INTERVAL = 5;
    /**
     * 1,048,576 bit/s: the floor a reduce never goes below, and the point at which adjustBitrate
     * starts returning true.
     */
    private static final int MIN_BITRATE = 1024 * 1024;
    /**
     * 4 bytes length, 2 type, 2 flags, 8 timestamp.
     */
    static final int HEADER_SIZE = 16;
    static final int TYPE_FRAME = 0;
    static final int TYPE_CONFIG = 1;
    static final int TYPE_HEARTBEAT = 2;
    /**
     * Set in the header's flags for key frames; every other frame carries 0.
     */
    static final int FLAG_KEY_FRAME = 1;
    /**
     * handleOutputBuffer's results for output that is not sent: codec config (sent from the
     * format instead) and empty buffers.
     */
    static final int SKIP_CONFIG = -10001;
    static final int SKIP_EMPTY = -10000;

    public int width;
    public int height;
    public int bitrate;
    /**
     * The surface the codec reads its frames from; it exists only between a successful configure
     * and releaseEncoder.
     */
    public Surface inputSurface;
    /**
     * Capture time, in ms, of the frame packed last.
     */
    public long startTime;
    /**
     * Null before configure and after release; releaseOutputIndex and setBitrate check for that,
     * and LegacyEncoder stops polling when it turns null.
     */
    MediaCodec codec;
    /**
     * The configured rate; raises from adjustBitrate are capped here, so recovery never goes above
     * the starting rate.
     */
    private int mMaxBitrate;
    /**
     * How deep each reduce cuts, at least 1: level 1 keeps 4/5 of the rate and level 4 keeps half.
     */
    private int mBitrateLevel = 1;
    /**
     * Format keys applied on top of the defaults at every configure, before extra.
     */
    private HashMap<String, Object> mEncodeConfig;
    private String mSessionId;
    private String mDeviceId;
    private OutputStream mDebugOutput;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Configures and starts the codec; the encode config and then extra override the defaults.
     * False when the codec refuses.
     */
    public boolean configureWithDefaults(int width, int height, int bitRate, int frameRate,
            HashMap<String, Object> extra, MediaCodec.Callback callback) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
            // Surface input means frames come from inputSurface, not from queued input buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            // Later writes win on the same key: defaults, then the encode config, then extra, so
            // extra can override both.
            applyTo(format, mEncodeConfig);
            applyTo(format, extra);
            codec = MediaCodec.createEncoderByType(MIME_AVC);
            // setCallback must come before configure for the codec to run asynchronously; with no
            // callback the codec is polled instead, as LegacyEncoder does.
            if (callback != null) {
                codec.setCallback(callback);
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows createInputSurface only after configure and before start.
            inputSurface = codec.createInputSurface();
            codec.start();
            setSize(width, height);
            bitrate = bitRate;
            // The current rate and the cap both start at the configured rate.
            mMaxBitrate = bitRate;
            return true;
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
            // Releases whatever was built before the failure, so a failed configure leaves codec
            // and inputSurface null.
            releaseEncoder();
            return false;
        }
    }

    private static void applyTo(MediaFormat format, Map<String, Object> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                format.setInteger(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                format.setLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                format.setFloat(entry.getKey(), (Float) value);
            } else if (value != null) {
                format.setString(entry.getKey(), value.toString());
            }
        }
    }

    /**
     * Changes the bit rate of the running codec.
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
        if (codec != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            // Takes effect on the running codec without a reconfigure; without a codec only the
            // field changes, and the next configure sets its own rate.
            codec.setParameters(params);
        }
    }

    public void setBitrateLevel(int level) {
        // Levels below 1 become 1, which keeps the reduce divisor at 5 or more.
        mBitrateLevel = Math.max(1, level);
    }

    /**
     * Lowers the bit rate by the current level, or raises it back towards the configured one.
     * True while the floor is reached.
     */
    public boolean adjustBitrate(boolean reduce) {
        // A reduce from 4,000,000 at level 1 gives 4,000,000*4/5 = 3,200,000 and never goes below
        // MIN_BITRATE. A raise doubles the rate, capped at the configured rate, so 1,048,576 gives
        // 2,097,152 when the cap allows it.
        int target = reduce ? Math.max(MIN_BITRATE, bitrate * 4 / (4 + mBitrateLevel))
                : Math.min(mMaxBitrate, bitrate * 2);
        setBitrate(target);
        // True once the target sits at the floor: for example, a reduce from 1,200,000 at level 1
        // gives 960,000, which is clamped to 1,048,576.
        return target <= MIN_BITRATE;
    }

    public void setEncodeConfig(HashMap<String, Object> config) {
        // Applied only by the next configureWithDefaults, not to a running codec.
        mEncodeConfig = config;
    }

    /**
     * The session and the device that the video stream belongs to.
     */
    public void setStreamParams(String sessionId, String deviceId) {
        // Read only by buildHttpRequest, so set them before opening the stream.
        mSessionId = sessionId;
        mDeviceId = deviceId;
    }

    /**
     * The raw stream is also written there.
     */
    public void setDebugOutput(OutputStream out) {
        // stop closes this stream, so the encoder owns it from here on.
        mDebugOutput = out;
    }

    /**
     * Packs one output buffer into out (header, payload); returns the payload size, or a skip
     * result after giving the buffer back to the codec.
     */
    public int handleOutputBuffer(ByteBuffer[] out, ByteBuffer frame, int index, MediaCodec.BufferInfo info) {
        // Config output is given back at once; the same SPS and PPS reach the stream through
        // buildAvcConfig, from the output format.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            releaseOutputIndex(index);
            return SKIP_CONFIG;
        }
        // Empty or missing buffers carry nothing to send and are given back too.
        if (frame == null || info.size <= 0) {
            releaseOutputIndex(index);
            return SKIP_EMPTY;
        }
        // A duplicate, so the codec's buffer keeps its own position and limit; only the copy is
        // narrowed to the frame's bytes.
        ByteBuffer payload = frame.duplicate();
        payload.position(info.offset).limit(info.offset + info.size);
        // presentationTimeUs is in microseconds; startTime keeps milliseconds.
        startTime = info.presentationTimeUs / 1000;
        int flags = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? FLAG_KEY_FRAME : 0;
        // out must hold at least three slots; out[2] is cleared so no stale buffer follows the
        // frame.
        out[0] = header(TYPE_FRAME, info.size, flags, info.presentationTimeUs);
        // slice makes the payload start at index 0 and end at the frame's last byte. It still
        // views codec memory, so the index is not released here and must go back through
        // releaseOutputIndex once the data is sent.
        out[1] = payload.slice();
        out[2] = null;
        // writeDebug reads through a duplicate, so payload's position is left untouched.
        writeDebug(payload);
        return info.size;
    }

    public void releaseOutputIndex(int index) {
        // Negative indices, such as the codec's info codes, are ignored, and so is a call after
        // the codec was released.
        if (codec != null && index >= 0) {
            // false returns the buffer without rendering it, since the codec has no output
            // surface.
            codec.releaseOutputBuffer(index, false);
        }
    }

    public ByteBuffer createEmptyHeader() {
        // Zero length and no payload; the timestamp is System.nanoTime in microseconds, not a
        // codec presentation time.
        return header(TYPE_HEARTBEAT, 0, 0, System.nanoTime() / 1000);
    }

    /**
     * The request line and headers that open a video stream to a first-version receiver.
     */
    public void buildHttpRequest(ByteBuffer[] out, String path) {
        // A path of "/video" gives "POST /stream/video HTTP/1.1"; the empty line after the two
        // headers ends the head, and the stream follows as the body.
        String request = "POST /stream" + path + " HTTP/1.1\r\n"
                + "X-Session-Id: " + mSessionId + "\r\n"
                + "X-Device-Id: " + mDeviceId + "\r\n\r\n";
        out[0] = ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII));
        // Only one buffer here: out[1] is cleared so no stale payload follows the request.
        out[1] = null;
    }

    /**
     * The codec config (SPS, then PPS) of a new output format.
     */
    public void buildAvcConfig(ByteBuffer[] out, MediaFormat format) {
        // csd-0 and csd-1 are the keys MediaCodec puts SPS and PPS under for AVC; either can be
        // absent.
        ByteBuffer sps = format.getByteBuffer("csd-0");
        ByteBuffer pps = format.getByteBuffer("csd-1");
        int size = (sps == null ? 0 : sps.remaining()) + (pps == null ? 0 : pps.remaining());
        ByteBuffer payload = ByteBuffer.allocate(size);
        if (sps != null) {
            // duplicate copies the bytes without moving the position of the format's own buffer.
            payload.put(sps.duplicate());
        }
        if (pps != null) {
            payload.put(pps.duplicate());
        }
        // flip sets the limit to the bytes written and the position to 0, ready to send.
        payload.flip();
        // Config packets carry no timestamp and no flags; with neither buffer present the size is
        // 0 and the payload is empty.
        out[0] = header(TYPE_CONFIG, size, 0, 0);
        out[1] = payload;
        writeDebug(payload);
    }

    private static ByteBuffer header(int type, int size, int flags, long ptsUs) {
        // The 16 bytes are filled exactly: 4 + 2 + 2 + 8.
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(size).putShort((short) type).putShort((short) flags).putLong(ptsUs);
        // flip readies all 16 bytes for reading from position 0.
        header.flip();
        return header;
    }

    private void writeDebug(ByteBuffer data) {
        if (mDebugOutput == null) {
            return;
        }
        try {
            // Copies through a duplicate so the buffer that gets sent keeps its position.
            byte[] bytes = new byte[data.remaining()];
            data.duplicate().get(bytes);
            mDebugOutput.write(bytes);
        } catch (Exception e) {
            // A failed debug write is logged and ignored, and the stream goes on.
            LogBridge.logWarning(TAG, e);
        }
    }

    /**
     * Stops and releases the codec and its input surface; configureWithDefaults makes new ones.
     */
    public void releaseEncoder() {
        if (codec != null) {
            try {
                // stop throws if the codec never started, as after a failed configure; the catch
                // lets release still run.
                codec.stop();
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            // A released codec cannot be used again, hence the null that follows.
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * The end of the session: the codec and the debug output are closed.
     */
    public void stop() {
        // releaseEncoder runs first, then the debug output is closed; only stop closes it, so
        // releaseEncoder alone keeps it open for a following configure.
        releaseEncoder();
        if (mDebugOutput != null) {
            try {
                mDebugOutput.close();
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            mDebugOutput = null;
        }
    }
}
