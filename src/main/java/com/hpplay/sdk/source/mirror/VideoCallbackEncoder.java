/*
 * Receives asynchronous MediaCodec output and forwards it to the stream sender. Each encoded
 * buffer is packed by the H264Encoder into frameBuffers and sent, or replaced by an empty-header
 * heartbeat in hard-beat mode. A format change sends the codec config headers first.
 * heartbeatHandler is shared with the owner: message 104 is rescheduled ten seconds out after
 * every sent frame, and message 100 carries an error code. resizeQuit and encoderQuit set flags
 * that later output callbacks turn into one WriteCompleteListener call.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.bean.DebugTimestampBean;
import com.hpplay.sdk.source.bean.DebugTimestampInfoBean;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoder;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoderBasic;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class VideoCallbackEncoder extends MediaCodec.Callback implements Encoder {
    private static final String TAG = "VideoCallbackEncoder";
    private int frameCount = 0;
    private long fpsWindowMs;
    private MirrorEncoder sender;
    private H264Encoder packer;
    /**
     * Reused arrays the packer fills before each send: two slots for headers, three for a frame.
     */
    private ByteBuffer[] headerBuffers;
    private ByteBuffer[] frameBuffers;
    private long lastHeartbeatMs;
    /**
     * Cleared by release; while false, output is still drained and returned to the codec but
     * nothing is sent.
     */
    private boolean enabled = true;
    private Object lock = new Object();
    private boolean mirrorMode;
    private boolean locked;
    private boolean hardBeatEnabled;
    /**
     * Set by resizeQuit; from then on each output compares the screen width with the one read at
     * construction.
     */
    private boolean resizing = false;
    private boolean quitRequested = false;
    private int screenWidth;
    private Handler heartbeatHandler;
    private WriteCompleteListener writeListener;
    private boolean debugTimestamp = false;
    private DebugTimestampBean debugBean = null;
    private int captureSerial = 0;
    private int sendSerial = 0;

    public VideoCallbackEncoder(MirrorEncoder sender, H264Encoder packer, Handler heartbeatHandler, boolean mirrorMode) {
        this.sender = sender;
        this.heartbeatHandler = heartbeatHandler;
        this.mirrorMode = mirrorMode;
        this.packer = packer;
        headerBuffers = new ByteBuffer[2];
        frameBuffers = new ByteBuffer[3];
        this.packer.setEncodeConfig(this.sender.getEncodeConfig());
        this.packer.setStreamParams(sender.getPrimaryParam(), sender.getSecondaryParam());
        screenWidth = ScreenUtil.getScreenWidth(this.sender.getContext());
        debugTimestamp = Session.getInstance().getDebugTimestamp();
        debugBean = Session.getInstance().getDebugTimestampBean();
        captureSerial = 0;
        sendSerial = 0;

        // When a debug directory is set, a file named to the second is created and its stream is
        // handed to the packer. An existing file of that name is deleted and replaced, and
        // failures are logged without stopping setup.
        String dirName = Session.getInstance().getDebugVideoFile();
        if (dirName != null && !TextUtils.isEmpty(dirName)) {
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MMdd-HHmmss", Locale.US);
            File file = new File(dir, format.format(new Date()) + ".h264");
            file.delete();
            try {
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                this.packer.setDebugOutput(fos);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException ex) {
        // Codec errors are reported with stop code -2.
        sendStopMessage(-2);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int outputIndex) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int outputIndex, MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer frameBuffer = null;
        try {
            frameBuffer = codec.getOutputBuffer(outputIndex);
            int size = packer.handleOutputBuffer(frameBuffers, frameBuffer, outputIndex, bufferInfo);
            // -10001 and -10000 mark frames the packer skipped
            if (size != -10001 && size != -10000) {
                frameCount++;
                if (outputIndex >= 0) {
                    long nowMs = System.currentTimeMillis();
                    long fpsWindowDuration = nowMs - fpsWindowMs;
                    if (fpsWindowDuration > 1000) {
                        LogBridge.logInfo(TAG, "fps ==> " + frameCount);
                        fpsWindowMs = System.currentTimeMillis();
                        frameCount = 0;
                    }
                    recordCaptureTime();
                    recordSendTime(System.currentTimeMillis());
                    if (enabled) {
                        // In hard-beat mode frames are dropped and an empty header goes out at
                        // most once per 10 s. With the last beat at t, frames before t+10000 ms
                        // send nothing.
                        if (hardBeatEnabled) {
                            long nowTime = System.currentTimeMillis();
                            if (nowTime - lastHeartbeatMs > 10000) {
                                LogBridge.logInfo(TAG, " send  hard beat ");
                                sender.sendBuffers(new ByteBuffer[]{packer.createEmptyHeader()});
                                lastHeartbeatMs = System.currentTimeMillis();
                            }
                        } else {
                            // Each sent frame pushes message 104 another 10 s away, so it fires
                            // only after ten seconds without a frame.
                            sender.sendBuffers(frameBuffers);
                            heartbeatHandler.removeMessages(104);
                            heartbeatHandler.sendEmptyMessageDelayed(104, 10000);
                        }
                    }
                    // The index goes back to the codec after the send, and only for frames the
                    // packer did not skip.
                    packer.releaseOutputIndex(outputIndex);
                }
            }
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
            if (e.toString().contains("connection abort")) {
                sendStopMessage(-1);
            } else {
                sendStopMessage(0);
            }
            LogBridge.logWarning(TAG, e);
        }
        if (resizing) {
            // A width different from the constructor's reading turns the resize into a quit.
            if (ScreenUtil.getScreenWidth(sender.getContext()) != screenWidth) {
                quitRequested = true;
            }
        }
        // The listener is cleared after its call, so a quit is reported once even though later
        // buffers keep arriving.
        if (quitRequested) {
            if (writeListener != null) {
                writeListener.onWriteComplate();
                writeListener = null;
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        try {
            LogBridge.logInfo(TAG, "---------------  onOutputFormatChanged");
            if (!mirrorMode) {
                if (sender instanceof MirrorEncoderBasic) {
                    packer.buildHttpRequest(headerBuffers, "");
                    sender.sendBuffers(headerBuffers);
                    if (DeviceModeChecker.isSpecialModel()) {
                        LogBridge.logInfo(TAG, "---------------  video sleep");
                        Thread.sleep(100);
                    }
                }
            }
            packer.buildAvcConfig(headerBuffers, format);
            sender.sendBuffers(headerBuffers);
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
    }

    /**
     * Posts message 100 with the code in arg1: -2 codec error, -1 connection abort, 0 other
     * failure. With no handler the report is dropped.
     */
    private void sendStopMessage(int what) {
        LogBridge.logInfo(TAG, " stopCallback ");
        if (heartbeatHandler != null)
            heartbeatHandler.sendMessage(Message.obtain(null, 100, what, 0));
    }

    @Override
    public void start() {
        LogBridge.logInfo(TAG, " coder start ... ");
    }

    @Override
    public void lockCodec() {
        LogBridge.logInfo(TAG, " lockCodec ----> " + locked);
        locked = true;
    }

    @Override
    public void setWriteListener(WriteCompleteListener writeListener) {
        this.writeListener = writeListener;
    }

    @Override
    public void unlockCodec() {
        LogBridge.logInfo(TAG, "unlockCodec kkk ----> " + locked);
    }

    @Override
    public void resizeQuit() {
        resizing = true;
        LogBridge.logInfo(TAG, " resizeQuit ");
    }

    @Override
    public void encoderQuit() {
        LogBridge.logInfo(TAG, " encoderQuit ");
        unlockCodec();
        quitRequested = true;
    }

    @Override
    public void enableHardBeat() {
        hardBeatEnabled = true;
    }

    @Override
    public boolean isHardBeat() {
        return hardBeatEnabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void release() {
        unlockCodec();
        LogBridge.logInfo(TAG, " video encoder release ");
        enabled = false;
    }

    @Override
    public void sendHeartbeat() {
        try {
            LogBridge.logInfo(TAG, "sendHeartBit");
            sender.sendBuffers(new ByteBuffer[]{packer.createEmptyHeader()});
            heartbeatHandler.sendEmptyMessageDelayed(104, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With debug timestamps on, stores a record under the next serial, with the packer's startTime
     * as capture time.
     */
    private void recordCaptureTime() {
        try {
            if (debugTimestamp) {
                captureSerial++;
                DebugTimestampInfoBean videoTS = new DebugTimestampInfoBean();
                videoTS.setSerial(captureSerial);
                videoTS.setCaptureTS(packer.startTime);

                debugBean.getVideoTSFrames().put(captureSerial, videoTS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances sendSerial in step with captureSerial, one per frame, and stamps the matching
     * record's send time, counting it in videoWriteSerial. A serial with no stored record is
     * skipped but still consumed.
     */
    private void recordSendTime(long end) {
        try {
            if (debugTimestamp) {
                sendSerial++;
                ConcurrentHashMap<Integer, DebugTimestampInfoBean> frames = debugBean.getVideoTSFrames();
                if (frames != null && frames.containsKey(sendSerial)) {
                    DebugTimestampInfoBean videoTS = frames.get(sendSerial);
                    if (videoTS != null && videoTS.getSerial() == sendSerial) {
                        videoTS.setSendTime(end);
                        debugBean.videoWriteSerial.incrementAndGet();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
