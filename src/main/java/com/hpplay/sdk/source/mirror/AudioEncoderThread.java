/*
 * Captures PCM audio on its own thread, cuts it into fixed 1920-byte frames, encodes each frame
 * with the audioencode encoder and sends the result behind a 12-byte header, either as UDP
 * datagrams or over a length-prefixed output stream. The constructor picks the audio source:
 * remote submix on capture-capable devices, the microphone otherwise. setServerInfo or setChannel
 * must be called before startTask, because run() resolves the host and opens a socket only when no
 * stream is set. The run loop polls flags that audioMute, audioPause, audioResume and
 * stopRecording set from other threads. releaseResources tears everything down when the loop ends
 * or a stream write fails.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import com.hpplay.audioread.audioencode;
import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.api.IDebugAVListener;
import com.hpplay.sdk.source.api.ISpacailChannelInteractive;
import com.hpplay.sdk.source.bean.DebugTimestampBean;
import com.hpplay.sdk.source.bean.DebugTimestampInfoBean;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public class AudioEncoderThread extends Thread implements ISpacailChannelInteractive {
    private static final String TAG = "AudioEncoder";
    private final int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 44100;
    /**
     * Size of each AudioRecord read and of the encode, packet and overflow buffers; one read of
     * 2048 bytes is more than one 1920-byte frame.
     */
    private int bufferSize = 2 * 1024;
    public static final String BRAND_MI = "mi";
    private boolean isSystemApp;
    public static final String BRAND_VIVO = "vivo";

    private Context context;

    private AudioRecord audioRecord;
    /**
     * Receives encoder output; bytes from it are copied to packetBuffer at offset 12, so an
     * encoded frame longer than 2036 bytes cannot fit.
     */
    private byte[] encodeBuffer;
    private audioencode encoder;
    /**
     * Outgoing packet: bytes 0-11 hold the header written by sendPacket, and the encoded frame
     * follows.
     */
    private byte[] packetBuffer;
    private byte[] pcmReadBuffer;
    /**
     * Holds bytes left over from the previous frame plus the newest read; leftovers stay under
     * 1920 before a read adds at most 2048, so 5120 is enough.
     */
    private byte[] pcmBuffer;
    private int minBufferSize = 0;

    private String serverHost;
    private int serverPort = 0;
    private boolean stopRequested = false;
    private DatagramSocket socket;
    private InetAddress address;
    private OutputStream outputStream;
    /**
     * Running count of stereo 16-bit sample frames handed to the debug listener; reset in
     * releaseResources.
     */
    private long byteCounter = 0;
    private int rtpTimestamp = 480;
    /**
     * Incremented before each send and written big-endian into bytes 2-3; as a short it wraps from
     * 32767 to -32768, which still yields the same two bytes.
     */
    private short sequenceNumber = 0;
    private boolean useCaptureOutput = false;

    private boolean paused = false;
    private boolean muted = false;
    private boolean recordStopped = false;
    /**
     * Together with recordStopped, this makes the run loop call stop or startRecording only once
     * after audioMute changes the mute state.
     */
    private boolean recordingActive = true;

    private byte[] frameBuffer;
    private byte[] tempBuffer;
    private int[] encodedLength;
    /**
     * 1920 bytes are 480 stereo 16-bit sample frames (1920 / 4), which is 10 ms at 48000 Hz.
     */
    private int frameSize = 1920;
    private boolean debugTimestampEnabled = false;
    private DebugTimestampBean debugTimestampBean = null;
    /**
     * The capture, encode and send serials each count frames independently, so the Nth encode and
     * send match the Nth capture entry by key.
     */
    private int captureSerial = 0;
    private int encodeSerial = 0;
    private int sendSerial = 0;
    private boolean sendEnabled;
    private AudioStateListener stateListener;

    /**
     * sendEnabled gates only the UDP path; a stream set by setChannel is used regardless.
     */
    public AudioEncoderThread(Context ctx, boolean sendEnabled) {
        setName(TAG);
        encodeBuffer = new byte[bufferSize];
        packetBuffer = new byte[bufferSize];
        pcmReadBuffer = new byte[bufferSize];
        pcmBuffer = new byte[5120];
        frameBuffer = new byte[frameSize];
        tempBuffer = new byte[bufferSize];
        encodedLength = new int[1];
        this.context = ctx;
        this.sendEnabled = sendEnabled;
        isSystemApp = Preference.getInstance().get("is_system_app", false);
        if (DeviceModeChecker.useHighSampleRate()) {
            sampleRate = 48000;
            LogBridge.logInfo(TAG, "AudioRecordThread ,sr=" + sampleRate);
        }
        // serverPort is still 0 here, because setServerInfo can only run after construction.
        LogBridge.logInfo(TAG, "AudioRecordThread ,sp=" + serverPort + "   isSystemApp " + isSystemApp);
        initAudioRecord();
        debugTimestampEnabled = Session.getInstance().getDebugTimestamp();
        debugTimestampBean = Session.getInstance().getDebugTimestampBean();
        captureSerial = encodeSerial = sendSerial = 0;
    }

    /**
     * Without a context, isSystemApp is forced true and the permission check in initAudioRecord is
     * skipped. sendEnabled stays false, so packets can only go out through a stream passed to
     * setChannel.
     */
    public AudioEncoderThread() {
        setName(TAG);
        encodeBuffer = new byte[bufferSize];
        packetBuffer = new byte[bufferSize];
        pcmReadBuffer = new byte[bufferSize];
        pcmBuffer = new byte[5120];
        frameBuffer = new byte[frameSize];
        tempBuffer = new byte[bufferSize];
        encodedLength = new int[1];
        isSystemApp = true;
        if (DeviceModeChecker.useHighSampleRate()) {
            sampleRate = 48000;
            LogBridge.logInfo(TAG, "AudioRecordThread ,sr=" + sampleRate);
        }
        LogBridge.logInfo(TAG, "AudioRecordThread ,sp=" + serverPort + "   isSystemApp " + isSystemApp);
        initAudioRecord();
        debugTimestampEnabled = Session.getInstance().getDebugTimestamp();
        debugTimestampBean = Session.getInstance().getDebugTimestampBean();
        captureSerial = encodeSerial = sendSerial = 0;
    }

    /**
     * length / 4 converts bytes to stereo 16-bit sample frames: a 2048-byte read adds 512 to
     * byteCounter. The call also happens for reads that returned 0 while muted.
     */
    private void dispatchAudioCallback(int length, byte[] buffer) {
        IDebugAVListener listener = Session.getInstance().getDebugAVListener();
        if (listener != null) {
            byteCounter += length / 4;
            listener.onAudioCallback(byteCounter, sampleRate, 2, length, buffer);
        }
    }

    /**
     * Creates the per-frame debug entry keyed by a new capture serial, which recordEncodeTimestamp
     * and recordSendTimestamp later look up.
     */
    private void recordCaptureTimestamp(long captureTime) {
        try {
            if (debugTimestampEnabled) {
                captureSerial++;
                DebugTimestampInfoBean item = new DebugTimestampInfoBean();
                item.setSerial(captureSerial);
                item.setCaptureTS(captureTime);
                debugTimestampBean.getAudioTSFrames().put(captureSerial, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * length is the encoded payload size; the payload must already sit at offset 12 of packet. A
     * stream from setChannel takes precedence over UDP.
     */
    private void sendPacket(byte[] packet, DatagramSocket socket, InetAddress targetAddress, int length) {
        if ((socket != null && targetAddress != null && sendEnabled) || outputStream != null) {
            // RTP header: version 2, payload type 96, sequence number, then a microsecond timestamp
            packet[0] = (byte) 0x80;
            packet[1] = (byte) 0x60;
            try {
                // The sequence number and header advance even while paused, so a receiver sees a
                // gap in numbers for frames that were not sent.
                sequenceNumber++;
                packet[2] = (byte) (sequenceNumber >> 8);
                packet[3] = (byte) (sequenceNumber);
                rtpTimestamp += 480;
                // The 64-bit monotonic time in microseconds fills bytes 4-11 big-endian;
                // rtpTimestamp is incremented but not written.
                long currentTime = System.nanoTime() / 1000;
                packet[4] = (byte) (currentTime >> 56);
                packet[5] = (byte) (currentTime >> 48);
                packet[6] = (byte) (currentTime >> 40);
                packet[7] = (byte) (currentTime >> 32);
                packet[8] = (byte) (currentTime >> 24);
                packet[9] = (byte) (currentTime >> 16);
                packet[10] = (byte) (currentTime >> 8);
                packet[11] = (byte) (currentTime);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
                return;
            }
            try {
                if (outputStream == null) {
                    // Pausing drops frames only on the UDP path; stream output continues while
                    // paused.
                    if (!paused) {
                        DatagramPacket datagramPacket = new DatagramPacket(packet, length + 12, targetAddress, serverPort);
                        socket.send(datagramPacket);
                    }
                } else {
                    // stream channel: 4-byte little-endian total length before the packet
                    byte[] buffer = new byte[4 + length + 12];
                    // The prefix counts itself: a 300-byte frame gives 4 + 12 + 300 = 316, stored
                    // low byte first.
                    buffer[0] = (byte) ((12 + length + 4) & 0xff);
                    buffer[1] = (byte) ((12 + length + 4) >> 8 & 0xff);
                    buffer[2] = (byte) ((12 + length + 4) >> 16 & 0xff);
                    buffer[3] = (byte) ((12 + length + 4) >> 24 & 0xff);
                    try {
                        System.arraycopy(packet, 0, buffer, 4, length + 12);
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                        return;
                    }
                    try {
                        outputStream.write(buffer);
                        outputStream.flush();
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                        // A failed write closes the stream, stops the recorder and notifies the
                        // state listener, but the run loop keeps going until stopRequested is set.
                        releaseResources();
                    }
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    /**
     * Looks up the entry whose key equals this call's own serial, and sets its encode time only if
     * the entry's serial agrees.
     */
    private void recordEncodeTimestamp(long encodeTime) {
        try {
            if (debugTimestampEnabled) {
                encodeSerial++;
                ConcurrentHashMap<Integer, DebugTimestampInfoBean> audioTSQueue = debugTimestampBean.getAudioTSFrames();
                if (audioTSQueue != null) {
                    if (audioTSQueue.containsKey(encodeSerial)) {
                        DebugTimestampInfoBean item = audioTSQueue.get(encodeSerial);
                        if (item != null && item.getSerial() == encodeSerial) {
                            item.setEncodeTime(encodeTime);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initAudioRecord() {
        // Each brand check is a substring test on the lowercased build fingerprint.
        if (Build.FINGERPRINT.toLowerCase().contains(BRAND_MI) || Build.FINGERPRINT.toLowerCase().contains(BRAND_VIVO) || isSystemApp) {
            useCaptureOutput = true;
            if (!DeviceModeChecker.skipCapturePermissionCheck() && context != null) {
                // On Xiaomi devices without the permission, the code asks the MIUI security
                // provider to grant it; any failure there is only logged, and construction
                // continues either way.
                int permissionResult = context.checkCallingOrSelfPermission("android.permission.CAPTURE_AUDIO_OUTPUT");
                LogBridge.logDebug(TAG, "checkPermission result : " + permissionResult);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    if (Build.FINGERPRINT.toLowerCase().contains(BRAND_MI)) {
                        try {
                            context.getContentResolver().call(
                                    Uri.parse("content://com.miui.security.permission"),
                                    "grant_permission",
                                    "lecast",
                                    null
                            );
                        } catch (Exception e) {
                            LogBridge.logWarning(TAG, "call error", e);
                        }
                    }
                }
            }
        }
        if (useCaptureOutput) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            LogBridge.logError(TAG, "minBufferSize=" + minBufferSize);
            try {
                // Remote submix records the device's output audio. The buffer is ten times the
                // reported minimum, and that minimum is kept for the microphone fallback.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 10);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
                initMicRecord();
                return;
            }
            // If the constructor above threw, the microphone fallback has already run.
            int state = audioRecord.getState();
            LogBridge.logInfo(TAG, "getAudioSessionId=" + audioRecord.getAudioSessionId() + ",size=" + minBufferSize + " state: " + state + ",sample: " + audioRecord.getSampleRate());
            // The constructor can return an unusable recorder instead of throwing, so this state
            // check is the second route to the microphone.
            if (state == AudioRecord.STATE_UNINITIALIZED) {
                try {
                    audioRecord.stop();
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
                try {
                    audioRecord.release();
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
                initMicRecord();
            }
        } else {
            initMicRecord();
        }
    }

    /**
     * Besides stamping the send time, this increments audioWriteSerial once for each entry it
     * updates.
     */
    private void recordSendTimestamp(long sendTime) {
        try {
            if (debugTimestampEnabled) {
                sendSerial++;
                ConcurrentHashMap<Integer, DebugTimestampInfoBean> audioTSQueue = debugTimestampBean.getAudioTSFrames();
                if (audioTSQueue != null && audioTSQueue.containsKey(sendSerial)) {
                    DebugTimestampInfoBean item = audioTSQueue.get(sendSerial);
                    if (item != null && item.getSerial() == sendSerial) {
                        item.setSendTime(sendTime);
                        debugTimestampBean.audioWriteSerial.incrementAndGet();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMicRecord() {
        // On the capture path, minBufferSize was already computed with the same parameters, so it
        // is reused.
        if (!useCaptureOutput) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        }
        try {
            // If this throws, audioRecord keeps its prior value (null or a released recorder);
            // run() then exits on null or on an uninitialized state.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 10);
            LogBridge.logDebug(TAG, "init setAudioSourceMic-----");
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
    }

    public void stopRecording() {
        LogBridge.logInfo(TAG, " set audio thread stop status");
        stopRequested = true;
        // The interrupt cuts short the 10 ms sleep in run(); the InterruptedException is logged,
        // and the loop condition then sees stopRequested.
        interrupt();
    }

    @Override
    public void audioMute(boolean close) {
        // Clearing both flags makes the run loop perform exactly one transition: a single stop
        // when muted, or a single startRecording when unmuted, even if the recorder was already
        // running.
        muted = close;
        recordingActive = false;
        recordStopped = false;
    }

    @Override
    public void audioPause() {
        paused = true;
    }

    @Override
    public void audioResume() {
        paused = false;
    }

    /**
     * Can run twice, once from a failed stream write and again when run() ends. The socket and
     * encoder are nulled so they close only once, and the recorder calls are wrapped in try/catch.
     */
    public void releaseResources() {
        synchronized (this) {
            if (stateListener != null) {
                stateListener.onAudioEncoderExit();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
            }
            try {
                audioRecord.stop();
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            try {
                audioRecord.release();
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (encoder != null) {
                encoder.CloseFdkEncoder();
                encoder = null;
            }
            byteCounter = 0;
            LogBridge.logInfo(TAG, "audio thread exit...");
        }
    }

    @Override
    public void run() {
        LogBridge.logInfo(TAG, " AudioRecorder run");
        if (audioRecord == null) {
            return;
        }
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
        // The encoder is initialized before the recorder state check, so the
        // uninitialized-recorder path below still closes it through releaseResources.
        encoder = audioencode.getInstance();
        int bitRate = 192000;
        encoder.InitFdkEncoder(bitRate, sampleRate);
        int readCount = 0;
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            LogBridge.logError(TAG, "use mic Audio Record Failed");
            releaseResources();
            return;
        }
        try {
            audioRecord.startRecording();
            // Failures resolving the host or opening the socket are only logged; sendPacket then
            // finds a null socket or address and sends nothing over UDP.
            if (outputStream == null) {
                address = InetAddress.getByName(serverHost);
                socket = new DatagramSocket();
            }
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
        LogBridge.logInfo(TAG, " start record");
        if (stateListener != null) {
            stateListener.onStartEncoder();
        }
        ByteBuffer frameBuf = ByteBuffer.allocateDirect(frameSize);
        int pendingBytes = 0;
        int totalCaptured = 0;
        while (!stopRequested) {
            long captureTimestamp = System.currentTimeMillis();
            readCount = 0;
            // A read is skipped when at least a whole frame is already pending; for example, 15
            // overflows of 128 bytes leave 1920 pending, which forms the next frame alone.
            if (pendingBytes < frameSize) {
                if (muted) {
                    if (!recordStopped) {
                        recordStopped = true;
                        try {
                            audioRecord.stop();
                            LogBridge.logInfo(TAG, "stop AudioRecord");
                        } catch (Exception e) {
                            LogBridge.logWarning(TAG, e);
                        }
                    }
                    readCount = 0;
                } else {
                    if (!recordingActive) {
                        recordingActive = true;
                        try {
                            audioRecord.startRecording();
                            LogBridge.logInfo(TAG, "start AudioRecord");
                        } catch (Exception e) {
                            LogBridge.logWarning(TAG, e);
                        }
                    }
                    readCount = audioRecord.read(pcmReadBuffer, 0, bufferSize);
                }
                dispatchAudioCallback(readCount, pcmReadBuffer);
                // The capture time is taken after the read returns, so it marks when the data
                // became available.
                captureTimestamp = System.currentTimeMillis();
                if (readCount <= 0) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        LogBridge.logWarning(TAG, e);
                    }
                    continue;
                }
            }
            if (pendingBytes > 0 || readCount > 0) {
                // The newest read is appended after the leftover bytes: 128 pending plus a
                // 2048-byte read gives totalCaptured 2176.
                totalCaptured = pendingBytes + readCount;
                if (readCount > 0) {
                    System.arraycopy(pcmReadBuffer, 0, pcmBuffer, pendingBytes, readCount);
                }
                pendingBytes = 0;
            }
            // If the data does not fill the frame, it is buffered and another read is done;
            // pendingBytes is already 0, so the next read starts at the front of pcmBuffer.
            if (frameBuf.remaining() > totalCaptured) {
                frameBuf.put(pcmBuffer, 0, totalCaptured);
                continue;
            }
            // Overflow example: with 1920 bytes free and 2176 captured, 1920 go into the frame and
            // 256 are kept as pendingBytes.
            if (frameBuf.remaining() < totalCaptured) {
                readCount = frameBuf.remaining();
                pendingBytes = totalCaptured - readCount;
                frameBuf.put(pcmBuffer, 0, readCount);
                // keep the bytes beyond one frame at the start of the PCM buffer
                System.arraycopy(pcmBuffer, readCount, tempBuffer, 0, pendingBytes);
                System.arraycopy(tempBuffer, 0, pcmBuffer, 0, pendingBytes);
            } else {
                frameBuf.put(pcmBuffer, 0, totalCaptured);
                pendingBytes = 0;
            }
            frameBuf.rewind();
            frameBuf.get(frameBuffer, 0, frameSize);
            frameBuf.clear();
            readCount = 0;
            encodedLength[0] = 0;
            try {
                // The encoder returns 0 on success and writes the output size into
                // encodedLength[0]; any other return value ends the loop and releases resources.
                readCount = encoder.FdkEncodeAudio(encodeBuffer, encodedLength, frameBuffer, frameBuffer.length);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            if (readCount != 0) {
                LogBridge.logError(TAG, "Audio Frame Encode Failed");
                break;
            }
            try {
                // leave room for the 12-byte header in front of the encoded frame
                System.arraycopy(encodeBuffer, 0, packetBuffer, 12, encodedLength[0]);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            if (encodedLength[0] > 0) {
                // This time is taken just before sending and is recorded as the send time; the
                // encode time is recorded as 0.
                long encodeTimestamp = System.currentTimeMillis();
                sendPacket(packetBuffer, socket, address, encodedLength[0]);
                recordCaptureTimestamp(captureTimestamp);
                recordEncodeTimestamp(0);
                recordSendTimestamp(encodeTimestamp);
            }
        }
        releaseResources();
        LogBridge.logInfo(TAG, "audio thread exit...");
    }

    @Override
    public void setChannel(OutputStream out) {
        // When set, this stream replaces UDP for all output, and run() opens no socket.
        outputStream = out;
    }

    @Override
    public void setServerInfo(String host, int port) {
        serverHost = host;
        serverPort = port;
    }

    @Override
    public void updatePCMData(int counter, int channels, int format, byte[] buffer, int width, int height) {

    }

    @Override
    public void setStateListener(AudioStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void startTask() {
        // Starts run() on this thread, so any channel or server settings must already be in place.
        start();
    }

    @Override
    public void stopTask() {
        stopRecording();
    }
}
