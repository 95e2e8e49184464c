/*
 * Runs a screen-mirroring session on its own thread. It negotiates with a MirrorEncoder source,
 * sizes the stream, encodes the screen through a MediaProjection virtual display and sends a
 * heartbeat every five seconds. run() builds the optional audio channel, then takes runDirectLoop
 * for MirrorEncoderV2 sources or runDefaultLoop for the rest. Both reach startCapture, which
 * configures the codec through startEncoder and starts a FrameDrawTask thread whose onStart
 * callback creates the virtual display. Size changes from rotation, bandwidth steps and enforced
 * parameters go through the encoder's write-complete listener, which stops the frame task and
 * posts MSG_WRITE_COMPLETE so MirrorHandler recomputes the sink size and rebuilds the display.
 * Sizes, bitrate and frame rate are shared fields that these paths read and overwrite.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkDisplayListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.ISpacailChannelInteractive;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.mirror.listener.EncoderListener;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoder;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoderV2;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MediaProjection and createVirtualDisplay, used below, exist from API 21 on; the annotation only
 * informs lint and does not guard callers on older versions.
 */
@TargetApi(21)
public class ScreenCastThread extends Thread {
    private static final String LOG_TAG = "ScreenCastThread";
    private static final String MIME_AVC = "video/avc";
    private static final int IFRAME_INTERVAL = 5;
    /**
     * Message codes handled by MirrorHandler; for MSG_ERROR, arg1 and arg2 are forwarded as the
     * error pair to the player listener.
     */
    protected static final int MSG_STOP = 100;
    protected static final int MSG_START = 101;
    protected static final int MSG_ERROR = 102;
    protected static final int MSG_WRITE_COMPLETE = 103;
    protected static final int MSG_RESTART = 104;
    /**
     * Values compared against orientation when MSG_WRITE_COMPLETE decides whether the new sink
     * should be wider or taller.
     */
    public static final int ROTATION_PORTRAIT = 1;
    public static final int ROTATION_LANDSCAPE = 2;
    /**
     * Lowercase substrings that isResolutionLocked looks for in the lowercased device model.
     */
    private static final String MODEL_STF_AL00 = "stf-al00";
    private static final String MODEL_DUK_AL20 = "duk-al20";
    public static final String MODEL_HUAWEI_NXT = "huawei nxt-al10";
    public static final String PROP_WFD_PC_MODE = "ro.config.hw_emui_wfd_pc_mode";
    public static final String MODEL_ROCKCHIP_P10 = "rockchip p10";
    /**
     * Target size that adjustResolution scales toward; starts at 1920x1080 and is replaced by
     * computeStandardSize, setupSlowLink and the bandwidth listener.
     */
    private int standardWidth = 1920;
    private int standardHeight = 1080;
    /**
     * 4 * 1024 * 1024 = 4194304; used when enforceEncodeParams gets a non-positive bitrate, and
     * quadrupled to 16777216 for high-resolution devices.
     */
    private static final int DEFAULT_BITRATE = 4 * 1024 * 1024;
    /**
     * Capture frame rate; taken from the source on the V2 path and switched between 25 and 30 by
     * the bandwidth listener while a frame task runs.
     */
    private int frameRate = 30;
    /**
     * Port passed to setupVideo by both connection loops; static and mutable, so a change affects
     * every later session.
     */
    public static int RTSP_PORT = 52523;
    private MirrorEncoder mirrorSource;
    private boolean ready;
    private MirrorHandler handler;
    private Encoder encoder;
    private ILelinkPlayerListener playerListener;
    /**
     * sinkWidth/sinkHeight is the size the virtual display is created at and pushed to the source;
     * deviceWidth/deviceHeight and sourceWidth/sourceHeight are copied from the source's getters,
     * and the source size is the fallback in startEncoder.
     */
    private int sinkWidth;
    private int sinkHeight;
    private int bitRate;
    private int sourceWidth;
    private int sourceHeight;
    private int deviceWidth;
    private int deviceHeight;
    /**
     * Polled by both heartbeat loops; stopMirror sets it, so a loop ends after its current sleep
     * or as soon as that sleep is interrupted.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private boolean audioEnabled = false;
    private ISpacailChannelInteractive audioChannel;
    private String devModel;
    private int orientation = ROTATION_PORTRAIT;
    /**
     * Passed to each encoder constructor in startEncoder; set before a rotation or restart so the
     * rebuilt encoder receives it, and cleared at the start of each connection loop.
     */
    private boolean keyFrameRequested = false;
    protected boolean resizeLocked = false;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection = null;
    private ProjectionCallback projectionCallback;
    private SinkCallback sinkCallback;
    private H264Encoder encodeParams;
    /**
     * Filled from the default display in the constructor; only densityDpi is read, as the virtual
     * display density.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private boolean mirrorPaused;
    private boolean restrictResolution;
    private boolean useCustomAudio = false;
    private HashMap<String, Object> extraParams = null;
    /**
     * Set to 1 for ordinary sources and 5 for MirrorEncoderV2 sources, and passed to each
     * SourceDataReport call.
     */
    private int reportType = 0;
    private String reportSessionId;
    private String reportDeviceId;
    private String reportModel;
    /**
     * Static: reset when a thread is constructed and again after the record step on the V2 path,
     * so the logged connect time spans construction to record start.
     */
    public static long startTimeMillis = 0L;
    /**
     * Set by release so ProjectionCallback.onStop does not call release a second time.
     */
    private boolean released;
    /**
     * Constructor bitrate, restored three seconds after capture starts on small-screen devices.
     */
    private int initialBitRate;
    /**
     * The frame task and the thread running it are created together in startCapture and cleared
     * together in stopResizeTask.
     */
    private FrameDrawTask resizeTask;
    private Thread resizeThread;

    /**
     * Worker thread that captures the screen into a virtual display and mirrors it to the receiver.
     */
    ScreenCastThread(MirrorEncoder source, MediaProjection mediaProjection, ILelinkPlayerListener listener,
                     int bitRate, boolean audioEnabled, String reportModel, String reportSessionId) {
        setName("ScreenCastThread");
        this.audioEnabled = audioEnabled;
        mirrorSource = source;
        reportDeviceId = mirrorSource.getDeviceId();
        this.reportModel = reportModel;
        this.reportSessionId = reportSessionId;
        this.bitRate = bitRate;
        initialBitRate = bitRate;
        // The handler binds to the looper of the thread calling this constructor, not to this
        // worker thread, so messages posted from run() and from encoder callbacks are handled on
        // that looper.
        handler = new MirrorHandler(this);
        this.mediaProjection = mediaProjection;
        this.playerListener = listener;
        resizeLocked = false;
        encodeParams = new H264Encoder();
        WindowManager windowManager = (WindowManager) mirrorSource.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Report type defaults to 1 and becomes 5 only for MirrorEncoderV2 sources.
        reportType = 1;
        if (mirrorSource instanceof MirrorEncoderV2) {
            reportType = 5;
        }
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Handles the MSG_ codes; it holds the thread weakly, and clear() drops the reference so later
     * messages are ignored. As an inner class it still reads outer fields such as mirrorSource,
     * sinkWidth and resized directly.
     */
    private class MirrorHandler extends Handler {
        private WeakReference<ScreenCastThread> reference;

        MirrorHandler(ScreenCastThread screenCastThread) {
            super(Looper.myLooper());
            reference = new WeakReference<ScreenCastThread>(screenCastThread);
        }

        public void clear() {
            if (reference != null) {
                reference.clear();
                reference = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            LogBridge.logInfo(LOG_TAG, "handleMessage Message:" + msg.what);
            if (reference == null) {
                return;
            }
            final ScreenCastThread screenCastThread = reference.get();
            if (screenCastThread != null) {
                try {
                    switch (msg.what) {
                        case MSG_RESTART:
                            screenCastThread.resumeEncoder();
                            break;
                        case MSG_WRITE_COMPLETE:
                            // Reads the current screen size and swaps the two values so their
                            // shape matches the stored orientation: in landscape the width ends up
                            // the larger side, in portrait the smaller. Example: a 1080x2340
                            // screen with ROTATION_LANDSCAPE gives width 2340, height 1080.
                            int screenWidth = ScreenUtil.getScreenWidth(mirrorSource.getContext());
                            int screenHeight = ScreenUtil.getScreenHeight(mirrorSource.getContext());
                            int width = screenWidth;
                            int height = screenHeight;
                            if (screenCastThread.orientation == ROTATION_LANDSCAPE) {
                                if (screenWidth < screenHeight) {
                                    width = screenHeight;
                                    height = screenWidth;
                                }
                            } else {
                                if (screenWidth > screenHeight) {
                                    width = screenHeight;
                                    height = screenWidth;
                                }
                            }
                            LogBridge.logInfo("resize", " width " + width + " height " + height + " getDevModel " + mirrorSource.getDevModel());
                            // Marks a resize in flight so a projection stop during the rebuild
                            // does not release the session; encoderCallback.onStart clears it once
                            // the new display exists.
                            resized = true;
                            // The sink size is recomputed only when the source allows resizing;
                            // otherwise resetDisplay reuses the current sinkWidth and sinkHeight.
                            if (screenCastThread.mirrorSource != null && !screenCastThread.mirrorSource.isResizeDisabled()) {
                                screenCastThread.adjustResolution(width < height);
                            }
                            screenCastThread.resetDisplay(sinkWidth, sinkHeight);
                            LogBridge.logInfo("resize", " w " + sinkWidth + " h  " + sinkHeight + "   --- > " + orientation);
                            break;
                        case MSG_START:
                            if (screenCastThread.playerListener != null) {
                                screenCastThread.playerListener.onStart();
                                LogBridge.logInfo(LOG_TAG, "handleMessage start");
                            }
                            break;
                        // onStop is called only while the source itself is not stopped, and the
                        // session is released only when a player listener is still set.
                        case MSG_STOP:
                            if (screenCastThread.playerListener != null) {
                                LogBridge.logInfo(LOG_TAG, "handleMessage stop");
                                if (screenCastThread.mirrorSource != null && !screenCastThread.mirrorSource.isStopped()) {
                                    screenCastThread.playerListener.onStop();
                                }
                                screenCastThread.release();
                            }
                            break;
                        case MSG_ERROR:
                            notifyError(msg.arg1, msg.arg2);
                            break;
                    }
                } catch (Exception e) {
                    LogBridge.logException(LOG_TAG, e);
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Rebuilds capture at a new size: pushes the size to the source, releases the current virtual
     * display and calls startCapture, whose frame task callback creates the new display. Does
     * nothing before the first display exists; exceptions are only logged.
     */
    private void resetDisplay(int width, int height) {
        try {
            if (virtualDisplay != null) {
                if (mirrorSource != null) {
                    mirrorSource.setWidth(width);
                    mirrorSource.setHeight(height);
                }
                if (Build.VERSION.SDK_INT >= 19) {
                    virtualDisplay.release();
                }
                startCapture(width, height, frameRate);
            }
        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
        }
    }

    /**
     * Replaces any previous encoder via stopEncoder, picks the encoder type by API level and
     * configures the codec held in encodeParams. Returns false without a source, or when both
     * configure attempts fail, in which case it also reports 211010/211013.
     */
    private boolean startEncoder(int width, int height) {
        LogBridge.logInfo(LOG_TAG, "startEncoder start");
        if (mirrorSource == null) {
            return false;
        }
        stopEncoder();
        LogBridge.logInfo(LOG_TAG, "startEncoder mSinkWidth: " + sinkWidth + " mSinkHeight: " + sinkHeight + " mBitRate: " + bitRate + " mFrameRate: " + frameRate + " IFRAME_INTERVAL: " + IFRAME_INTERVAL);
        encodeParams.setSize(width, height);
        // From API 23 the encoder serves as the MediaCodec.Callback given to
        // configureWithDefaults; below that, LegacyEncoder is started here.
        if (Build.VERSION.SDK_INT >= 23) {
            encoder = new VideoCallbackEncoder(mirrorSource, encodeParams, handler, keyFrameRequested);
        } else {
            encoder = new LegacyEncoder(mirrorSource, encodeParams, handler, keyFrameRequested);
            encoder.start();
        }
        // Reattaches the bandwidth listener, which the bandwidth handlers detach before a restart.
        mirrorSource.setEncoderListener(encoderListener);
        MediaCodec.Callback callback = null;
        if (encoder instanceof VideoCallbackEncoder) {
            callback = (MediaCodec.Callback) encoder;
        }
        // A positive bitrate already stored in encodeParams, for example by enforceEncodeParams or
        // the small-screen restore, takes precedence over the field.
        bitRate = encodeParams.bitrate > 0 ? encodeParams.bitrate : bitRate;
        if (!encodeParams.configureWithDefaults(width, height, bitRate, frameRate, extraParams, callback)) {

            // Fallback: orient the source size as landscape with the larger side as width, make it
            // the sink size and configure once more. Example: source 1080x2340 becomes a 2340x1080
            // sink.
            if (sourceHeight > sourceWidth) {
                int t = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = t;
            }
            sinkWidth = sourceWidth;
            sinkHeight = sourceHeight;
            mirrorSource.setWidth(sinkWidth);
            mirrorSource.setHeight(sinkHeight);
            if (!encodeParams.configureWithDefaults(sourceWidth, sourceHeight, bitRate, frameRate, extraParams, callback)) {
                notifyError(211010, 211013);
                return false;
            }
        }
        LogBridge.logInfo(LOG_TAG, "startEncoder end");
        return true;
    }

    /**
     * Frame task callback. onStart runs each time capture starts and creates the virtual display
     * at sinkWidth x sinkHeight on the given surface, with display and projection callbacks
     * delivered on the handler; any failure is reported as 211010/211013.
     */
    FrameDrawTask.FrameCallback encoderCallback = new FrameDrawTask.FrameCallback() {
        @Override
        public void onStart(Surface surface) {
            try {
                sinkCallback = new SinkCallback(ScreenCastThread.this);
                int flag;
                // Devices the checker marks as private-display get a fixed flag value instead of
                // VIRTUAL_DISPLAY_FLAG_PUBLIC.
                if (DeviceModeChecker.isPrivateDisplayDevice()) {
                    flag = -2147483647;
                } else {
                    flag = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
                }
                int dpi = metrics.densityDpi;
                // Small-screen and compat-density devices use DENSITY_DEFAULT (160) instead of the
                // real screen density.
                if (DeviceModeChecker.isSmallScreenDevice() || DeviceModeChecker.isCompatDensityDevice()) {
                    dpi = DisplayMetrics.DENSITY_DEFAULT;
                }
                LogBridge.logInfo(LOG_TAG, "mSinkWidth: " + sinkWidth + " mSinkHeight: " + sinkHeight + " mDpi: " + metrics.densityDpi);
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCastThread-display", sinkWidth, sinkHeight, dpi, flag, surface, sinkCallback, handler);
                // A new ProjectionCallback is registered on every capture start; the field keeps
                // only the newest, and that is the one stopProjection unregisters.
                projectionCallback = new ProjectionCallback(ScreenCastThread.this);
                mediaProjection.registerCallback(projectionCallback, handler);
                resized = false;
                SourceDataReport.getInstance().onMirrorSend(reportModel, reportSessionId, reportDeviceId, reportType, 1, null, null);
            } catch (Exception e) {
                notifyError(211010, 211013);
            }
        }

        @Override
        public void onStop() {
            LogBridge.logInfo(LOG_TAG, "encoder exit");
        }
    };

    /**
     * Bandwidth feedback from the source, attached in startEncoder. It steps down in two stages,
     * bitrate first and then resolution, and steps back up in reverse; the two flags record which
     * stage is active.
     */
    private EncoderListener encoderListener = new EncoderListener() {
        boolean isBitrateLimit = false;
        boolean isChangeResolution = false;

        @Override
        public void onBandwidthReduce(int level) {
            // First stage: lower the bitrate by level. adjustBitrate's result becomes the limit
            // flag, and once it is true further reductions go to the branch below.
            if (!isBitrateLimit) {
                encodeParams.setBitrateLevel(level);
                isBitrateLimit = encodeParams.adjustBitrate(true);
                LogBridge.logInfo(LOG_TAG, "-------->onBandwidthReduce " + isBitrateLimit);
            } else {
                LogBridge.logInfo(LOG_TAG, "--------> is limit bitrate");
                // Second stage, taken once and only when the device is at least 1920 wide: every
                // size drops to 1280x720, this listener is detached until startEncoder reattaches
                // it, and the encoder restarts. Later reductions only lower the frame rate to 25.
                if (!isChangeResolution && deviceWidth >= 1920) {
                    LogBridge.logInfo(LOG_TAG, "  isBitrateLimit " + isBitrateLimit);
                    mirrorSource.setEncoderListener(null);
                    standardWidth = 1280;
                    standardHeight = 720;
                    deviceWidth = standardWidth;
                    deviceHeight = standardHeight;
                    isChangeResolution = true;
                    sinkWidth = deviceWidth;
                    sinkHeight = deviceHeight;
                    sourceWidth = sinkWidth;
                    sourceHeight = sinkHeight;
                    restartEncoder();
                    // Unpauses the frame task in case blockCodec paused it.
                    unlockCodec();
                }
                if (resizeTask != null) {
                    frameRate = 25;
                    resizeTask.setFrameRate(frameRate);
                }
            }
        }

        @Override
        public void onBandwidthRise() {
            LogBridge.logInfo(LOG_TAG, "-------->onBandwidthRise isChangeResolution: " + isChangeResolution + "  isBitrateLimit " + isBitrateLimit);
            // Resolution is raised only when bitrate is not limited. Each side is multiplied by
            // 1.5 and rounded down to a multiple of 16: 1280x720 gives 1920 and 1080/16*16 = 1072,
            // then computeStandardSize sees width 1920 and sets the standard to 1920x1080.
            if (!isBitrateLimit && isChangeResolution) {
                isChangeResolution = false;
                mirrorSource.setEncoderListener(null);
                deviceWidth = (int) (deviceWidth * 1.5f) / 16 * 16;
                deviceHeight = (int) (deviceHeight * 1.5f) / 16 * 16;
                computeStandardSize();
                sinkWidth = deviceWidth;
                sinkHeight = deviceHeight;
                sourceWidth = sinkWidth;
                sourceHeight = sinkHeight;
                restartEncoder();
                unlockCodec();

            } else {
                // Otherwise raise the bitrate; the return value updates the limit flag, and the
                // frame rate goes back to 30.
                isBitrateLimit = encodeParams.adjustBitrate(false);
                if (resizeTask != null) {
                    frameRate = 30;
                    resizeTask.setFrameRate(frameRate);
                }
            }
        }

        @Override
        public void onBroken() {
            LogBridge.logInfo(LOG_TAG, "-------->onBroken");
            // A broken link reports 211020/211036 and tears the whole session down.
            notifyError(211020, 211036);
            release();
        }

        @Override
        public void blockCodec() {
            LogBridge.logInfo(LOG_TAG, "-------->blockCodec");
            // Pausing the frame task stops feeding the codec until unlockCodec clears the pause.
            if (resizeTask != null) {
                resizeTask.setPaused(true);
            }
        }

        @Override
        public void unlockCodec() {
            LogBridge.logInfo(LOG_TAG, "-------->unlockCodec");
            if (resizeTask != null) {
                resizeTask.setPaused(false);
            }
        }
    };

    /**
     * startEncoder must configure the codec first, because the frame task is built on
     * encodeParams.inputSurface. Returns false if encoding fails or the projection is gone; in the
     * second case the encoder has already been started. The task runs on a fresh thread, and its
     * onStart creates the virtual display.
     */
    private boolean startCapture(int width, int height, int frameRate) {
        boolean success = startEncoder(width, height);
        if (!success) {
            LogBridge.logWarning(LOG_TAG, "startEncoder failed");
            return false;
        }
        if (mediaProjection == null) {
            LogBridge.logWarning(LOG_TAG, "mMediaProjection is null");
            return false;
        }
        resizeTask = new FrameDrawTask(null, 0, width, height, encodeParams.inputSurface, frameRate);
        resizeTask.setCallback(encoderCallback);
        resizeThread = new Thread(resizeTask);
        resizeThread.start();
        return success;
    }

    /**
     * Forwards an error pair (what, code) to the player listener; does nothing once stopMirror has
     * cleared it.
     */
    private void notifyError(int what, int code) {
        if (playerListener != null) {
            playerListener.onError(what, code);
        }
    }

    /**
     * Derives sinkWidth/sinkHeight from the device and standard sizes, stores them on the source
     * and may raise bitRate. Portrait keeps the standard height and derives a 16-aligned width
     * from the two scale ratios. Landscape keeps the device size when it fits the standard,
     * otherwise it uses the standard size.
     */
    private void adjustResolution(boolean portrait) {
        float widthDouble = deviceWidth / (float) standardWidth;
        float heightDouble = deviceHeight / (float) standardHeight;
        if (portrait) {
            sinkHeight = standardHeight;

            // Example: device 1920x1080 with standard 1920x1080 gives both ratios 1, so width =
            // 1080 / 16 * 9 = 607.5, which becomes 607 and then 592 after rounding down to 16; the
            // sink is 592x1080.
            sinkWidth = ((int) ((sinkHeight / (widthDouble * 16f)) * (heightDouble * 9f))) / 16 * 16;
            // Portrait-fix devices with restrictResolution set get 1080x1920 when the source
            // exceeds it, otherwise the device size with width and height swapped.
            if (DeviceModeChecker.isPortraitFixDevice() && restrictResolution) {
                if (sourceHeight > 1920 || sourceWidth > 1080) {
                    sinkHeight = 1920;
                    sinkWidth = 1080;
                } else {
                    sinkHeight = deviceWidth;
                    sinkWidth = deviceHeight;
                }
            }
            // High-resolution devices whose source is at least 1440x2160 are overridden to
            // 2160x1440 at four times the default bitrate; the landscape branch repeats this
            // check.
            if(DeviceModeChecker.isHighResDevice()){
                if(sourceWidth >= 1440 && sourceHeight >= 2160) {
                    sinkWidth = 2160;
                    sinkHeight = 1440;
                    bitRate = DEFAULT_BITRATE * 4;
                }
            }
            mirrorSource.setWidth(sinkWidth);
            mirrorSource.setHeight(sinkHeight);
        } else {
            if (deviceWidth <= standardWidth && deviceHeight <= standardHeight) {
                // Exactly 1920x1080 and 1280x720 pass through unchanged; other sizes round each
                // side down to a multiple of 16. Example: device 2340x1080 with standard 2340x1080
                // gives 2336x1072.
                if (deviceHeight == 1080 && deviceWidth == 1920 || deviceHeight == 720 && deviceWidth == 1280) {
                    sinkHeight = deviceHeight;
                    sinkWidth = deviceWidth;
                } else {
                    sinkHeight = (int) (deviceHeight / 16.0f) * 16;
                    sinkWidth = (int) (deviceWidth / 16.0f) * 16;
                }
            } else {
                sinkWidth = standardWidth;
                sinkHeight = standardHeight;
            }
            if(DeviceModeChecker.isHighResDevice()){
                if(sourceWidth >= 1440 && sourceHeight >= 2160) {
                    sinkWidth = 2160;
                    sinkHeight = 1440;
                    bitRate = DEFAULT_BITRATE * 4;
                }
            }
            mirrorSource.setHeight(sinkHeight);
            mirrorSource.setWidth(sinkWidth);
        }
        LogBridge.logInfo(LOG_TAG + "rls", " in run  w " + sinkWidth + " h  " + sinkHeight);
    }

    /**
     * Connection and heartbeat loop for MirrorEncoderV2 sources.
     */
    private void runDirectLoop() {
        try {
            keyFrameRequested = false;
            LogBridge.logInfo(LOG_TAG, "--------------start runing");
            // Status codes 0, 10 and 12 each end the session with their own error; any other value
            // continues.
            int code = mirrorSource.queryStatus();
            LogBridge.logInfo(LOG_TAG, "--------------sendRequestGetMirrorInfo");
            if (code == 0) {
                notifyError(211010, 211011);
                return;
            } else if (code == 10) {
                notifyError(211010, 211026);
                return;
            } else if(code == 12) {
                notifyError(211010, 211027);
                return;
            }
            // On this path setupVideo fails only on 12 or 0, unlike runDefaultLoop, which requires
            // exactly 1.
            code = mirrorSource.setupVideo(RTSP_PORT);
            LogBridge.logInfo(LOG_TAG, "VedioSetup" + ready);
            if (code == 12) {
                notifyError(211000, 211015);
                return;
            } else if (code == 0) {
                notifyError(211000, 211022);
                return;
            }
            // Size and frame rate are read from the source before capture starts.
            setupResolution();
            frameRate = mirrorSource.getFrameRate();
            startCapture(sinkWidth, sinkHeight, frameRate);
            LogBridge.logInfo(LOG_TAG, "start get mirror info");

            // Audio must be set up and its task started before startRecord.
            if (audioEnabled) {
                ready = mirrorSource.setupAudio();
                LogBridge.logInfo(LOG_TAG, "AudioSetup" + ready);
                if (!ready) {
                    notifyError(211020, 211022);
                    return;
                }
                startAudioTask();
                LogBridge.logInfo(LOG_TAG, "start audio recoder");
            }

            ready = mirrorSource.startRecord();
            LogBridge.logInfo(LOG_TAG, "tRecord" + ready);
            if (!ready) {
                notifyError(211020, 211023);
                return;
            }
            LogBridge.logInfo("mirrornettime", "RTSP connect time -----------> " + (System.currentTimeMillis() - startTimeMillis));
            startTimeMillis = System.currentTimeMillis();
            if (ready) {
                handler.sendEmptyMessage(MSG_START);
            }
            LogBridge.logInfo(LOG_TAG, "start audio recoder");
            // Heartbeat every 5 s until stopped; an interrupt, such as the one from stopMirror,
            // returns at once. Any exception in the sequence reports 211020/211036.
            while (!stopped.get()) {
                boolean result = mirrorSource.heartbeat();
                LogBridge.logInfo(LOG_TAG, "feedback--->" + result);
                try {
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException e1) {
                    LogBridge.logException(LOG_TAG, e1);
                    return;
                }
            }
        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
            notifyError(211020, 211036);
        }
    }

    /**
     * Connection and heartbeat loop for all other sources; releases the source when the loop ends.
     */
    private void runDefaultLoop() {
        try {
            keyFrameRequested = false;
            LogBridge.logInfo(LOG_TAG, "start runing");
            // Connect time is measured only for the small-screen branch below.
            long timeInter = System.currentTimeMillis();
            ready = mirrorSource.connect();
            if (!ready) {
                notifyError(211010, 211011);
                return;
            }
            // Small-screen devices start capture right after connect. A connect slower than 90 ms
            // picks 900000 bps with a 1280x720 standard, otherwise 2000000 bps with the computed
            // standard. Three seconds later the computed standard and the initial bitrate are
            // restored and the encoder restarts.
            if (DeviceModeChecker.isSmallScreenDevice()) {
                long ti = System.currentTimeMillis() - timeInter;
                LogBridge.logInfo("timeinter", "time interval " + ti);
                if (ti > 90) {
                    bitRate = 900000;
                    setupSlowLink();
                } else {
                    bitRate = 2000000;
                    setupResolution();
                }
                startCapture(sinkWidth, sinkHeight, 30);
                // Drops every pending message and callback on the handler before scheduling the
                // restore.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        computeStandardSize();
                        encodeParams.bitrate = initialBitRate;
                        bitRate = initialBitRate;
                        restartEncoder();
                    }
                }, 3000);
            }
            LogBridge.logInfo(LOG_TAG, "start get mirror info");
            // Unlike runDirectLoop, status 0 maps to 211012, and only 0 and 10 stop the session
            // here.
            int code = mirrorSource.queryStatus();
            if (code == 0) {
                notifyError(211010, 211012);
                return;
            } else if (code == 10) {
                notifyError(211010, 211026);
                return;
            }
            LogBridge.logInfo(LOG_TAG, "start get mirror info");
            devModel = mirrorSource.getDevModel();
            ready = mirrorSource.announce();
            LogBridge.logInfo(LOG_TAG, "Announce" + ready);
            int videoStatus = mirrorSource.setupVideo(RTSP_PORT);
            LogBridge.logInfo(LOG_TAG, "VedioSetup" + ready);
            // Only status 1 lets setup continue.
            if (videoStatus != 1) {
                notifyError(211020, 211022);
                return;
            }
            if (audioEnabled) {
                ready = mirrorSource.setupAudio();
                LogBridge.logInfo(LOG_TAG, "AudioSetup" + ready);
                if (!ready) {
                    notifyError(211020, 211022);
                    return;
                }
                startAudioTask();
            }

            // Other devices do record, parameter exchange and capture here, after transport setup;
            // small-screen devices already started capture above.
            if (!DeviceModeChecker.isSmallScreenDevice()) {
                ready = mirrorSource.startRecord();
                LogBridge.logInfo(LOG_TAG, "tRecord" + ready);
                if (!ready) {
                    notifyError(211020, 211023);
                    return;
                }
                ready = mirrorSource.getParameter();
                LogBridge.logInfo(LOG_TAG, "GetParamter" + ready);
                if (!ready) {
                    notifyError(211020, 211024);
                    return;
                }
                ready = mirrorSource.setParameter();
                LogBridge.logInfo(LOG_TAG, "SetParamter" + ready);

                // On this path resolution is read only after the parameter exchange.
                setupResolution();
                if (!startCapture(sinkWidth, sinkHeight, frameRate)) {
                    notifyError(211020, 211025);
                    return;
                }
            }
            // ready holds the result of the last step that set it: setParameter on normal devices,
            // and setupAudio or announce on small-screen ones. True posts MSG_START, false reports
            // 211020/211025.
            if (ready) {
                handler.sendEmptyMessage(MSG_START);
            }
            if (!ready) {
                notifyError(211020, 211025);
                return;
            }
            LogBridge.logInfo(LOG_TAG, "start audio recoder");
            // An interrupt breaks the loop, so the source is released below; an exception returns
            // before that point and leaves the release to run().
            while (!stopped.get()) {
                mirrorSource.heartbeat();
                try {
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException e1) {
                    LogBridge.logException(LOG_TAG, e1);
                    break;
                }
            }
        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
            return;
        }
        try {
            if (mirrorSource != null) {
                mirrorSource.release();
            }
        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
        }
    }

    /**
     * Needs both an audio channel, built in run(), and audioEnabled; the channel gets its server
     * host and port from the source.
     */
    private void startAudioTask() {
        if (audioChannel != null && audioEnabled) {
            audioChannel.setServerInfo(mirrorSource.getServerHost(), mirrorSource.getServerPort());
            audioChannel.startTask();
        }
    }

    /**
     * Same as setupResolution except that the standard size is fixed at 1280x720 instead of
     * computed.
     */
    private void setupSlowLink() {
        devModel = mirrorSource.getDevModel();
        sinkWidth = mirrorSource.getDeviceWidth();
        sinkHeight = mirrorSource.getDeviceHeight();
        sourceWidth = mirrorSource.getSourceWidth();
        sourceHeight = mirrorSource.getSourceHeight();
        deviceWidth = mirrorSource.getDeviceWidth();
        deviceHeight = mirrorSource.getDeviceHeight();
        standardWidth = 1280;
        standardHeight = 720;
        // A locked resolution always takes the landscape branch of adjustResolution; otherwise the
        // branch depends on whether the source is taller than it is wide.
        if (isResolutionLocked()) {
            adjustResolution(false);
        } else {
            adjustResolution(mirrorSource.getSourceHeight() > mirrorSource.getSourceWidth());
        }
    }

    /**
     * Copies model, device and source sizes from the source into the fields, derives the standard
     * size from the device size, and then derives the sink size.
     */
    private void setupResolution() {
        devModel = mirrorSource.getDevModel();
        sinkWidth = mirrorSource.getDeviceWidth();
        sinkHeight = mirrorSource.getDeviceHeight();
        sourceWidth = mirrorSource.getSourceWidth();
        sourceHeight = mirrorSource.getSourceHeight();
        deviceWidth = mirrorSource.getDeviceWidth();
        deviceHeight = mirrorSource.getDeviceHeight();
        computeStandardSize();
        if (isResolutionLocked()) {
            adjustResolution(false);
        } else {
            adjustResolution(mirrorSource.getSourceHeight() > mirrorSource.getSourceWidth());
        }
    }

    /**
     * Widths of exactly 1920 or 1280 map to 1920x1080 or 1280x720. Any other device taller than
     * 1080 is scaled to height 1080 with a 16-aligned width: 2560x1440 gives 2560*1080/1440 =
     * 1920. Smaller devices keep their own size, and deviceHeight is a divisor only when it is
     * above 1080.
     */
    private void computeStandardSize() {
        if (deviceWidth == 1920) {
            standardWidth = 1920;
            standardHeight = 1080;
        } else if (deviceWidth == 1280) {
            standardWidth = 1280;
            standardHeight = 720;
        } else {
            if (deviceHeight > 1080) {
                standardHeight = 1080;
                standardWidth = (int) ((deviceWidth * 1080) / deviceHeight) / 16 * 16;
            } else {
                standardWidth = deviceWidth;
                standardHeight = deviceHeight;
            }
        }
        LogBridge.logInfo(LOG_TAG, "standard size ==> " + standardWidth + "  " + standardHeight);
    }

    /**
     * Releases the encoder wrapper and then the codec held by encodeParams. startEncoder calls
     * this first so a restart does not leave the old codec running; encodeParams itself is kept
     * for reconfiguring.
     */
    private void stopEncoder() {
        LogBridge.logInfo(LOG_TAG, "stopEncoder");
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (encodeParams != null) {
            encodeParams.releaseEncoder();
        }
        LogBridge.logInfo(LOG_TAG, "Surface stopTask");
    }

    /**
     * Releases the display before stopping the projection. The callback is unregistered and its
     * onStop called directly, which releases the session unless a resize is in flight or release
     * already ran. Exceptions are only logged.
     */
    @SuppressLint("NewApi")
    private void stopProjection() {
        LogBridge.logInfo(LOG_TAG, "stopProjection");
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaProjection != null) {
                LogBridge.logInfo(LOG_TAG, "mMediaProjection.stop");
                if (projectionCallback != null) {
                    mediaProjection.unregisterCallback(projectionCallback);
                    projectionCallback.onStop();
                    projectionCallback = null;
                }
                mediaProjection.stop();
                mediaProjection = null;
            }

        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
        }
    }

    /**
     * Also run when MSG_RESTART arrives; does nothing without an encoder.
     */
    public void resumeEncoder() {
        if (encoder != null) {
            encoder.sendHeartbeat();
        }
    }

    /**
     * Acts only when the value changes, an encoder and handler exist and isResolutionLocked is
     * false; that lock also covers an encoder whose isEnabled is true. The rebuild is deferred:
     * resizeQuit lets the encoder finish, and its last write stops the frame task and posts
     * MSG_WRITE_COMPLETE.
     */
    public void setOrientation(int value) {
        try {
            if (isResolutionLocked()) {
                return;
            }
            if (orientation != value && handler != null && encoder != null) {
                resizeLocked = false;
                keyFrameRequested = true;

                encoder.setWriteListener(new WriteCompleteListener() {
                    @Override
                    public void onWriteComplate() {
                        stopResizeTask();
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_WRITE_COMPLETE);
                        }
                    }
                });
                // orientation must be stored before resizeQuit so the handler reads the new value
                // when the write completes.
                orientation = value;
                encoder.resizeQuit();


            }
        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
        }
    }

    /**
     * With a positive size, sets the sink size on the fields and the source, takes the bitrate
     * (DEFAULT_BITRATE when not positive) and restarts the encoder so the size applies. Without a
     * positive size, only a positive bitrate is applied to the running codec, with no restart.
     */
    public void enforceEncodeParams(int bitrateValue, int sinkWidth, int sinkHeight) {
        LogBridge.logInfo(LOG_TAG, "enforceEncodeParams bitrate :" + bitrateValue + " w:" + sinkWidth + " h:" + sinkHeight);
        if (sinkWidth > 0 && sinkHeight > 0) {
            if (sinkWidth > 0 && sinkHeight > 0) {
                try {
                    this.sinkWidth = sinkWidth;
                    this.sinkHeight = sinkHeight;

                    mirrorSource.setWidth(sinkWidth);
                    mirrorSource.setHeight(sinkHeight);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e.toString());
                    return;
                }
            } else {
                try {
                    mirrorSource.setWidth(encodeParams.width);
                    mirrorSource.setHeight(encodeParams.height);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e.toString());
                    return;
                }
            }
            try {
                bitRate = bitrateValue > 0 ? bitrateValue : DEFAULT_BITRATE;
                encodeParams.bitrate = bitRate;
                restartEncoder();
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e.toString());
            }
        } else {
            try {
                LogBridge.logInfo(LOG_TAG, "enforceEncodeParams setBitrateValue :" + bitrateValue);
                if (bitrateValue > 0 && encodeParams != null) {
                    encodeParams.setBitrate(bitrateValue);
                }
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e.toString());
            }
        }
    }

    /**
     * Forwards dataLen bytes of PCM starting at offset 0; timeStamp is not passed on, and the data
     * is dropped when there is no audio channel.
     */
    public void updatePcmData(int sampleRate, int channel, int bitWidth, byte[] pcmData, int dataLen, int timeStamp) {
        if (audioChannel != null) {
            audioChannel.updatePCMData(sampleRate, channel, bitWidth, pcmData, 0, dataLen);
        }
    }

    public void setExtraParams(HashMap<String, Object> params) {
        extraParams = params;
    }

    public void setRestrictResolution(boolean restrictResolution) {
        this.restrictResolution = restrictResolution;
    }

    /**
     * Switches the video encoder to its enableHardBeat mode and pauses audio; restartEncoder
     * resumes the audio channel.
     */
    public void pauseMirror() {
        if (encoder != null) {
            encoder.enableHardBeat();
        }
        if (audioChannel != null) {
            audioChannel.audioPause();
        }
    }

    public void muteAudio(boolean mute) {
        if (audioChannel != null) {
            audioChannel.audioMute(mute);
        }
    }

    public void setUseCustomAudio(boolean useCustomAudio) {
        this.useCustomAudio = useCustomAudio;
    }

    public boolean isEncoding() {
        if (encoder != null) {
            return encoder.isEnabled();
        }
        return false;
    }

    public void restartEncoder() {
        // Requires a running encoder, otherwise this throws. The actual rebuild happens once the
        // stopping encoder reports its last write: a key frame is requested, the display is reset
        // through the handler after the old frame task is stopped.
        encoder.setWriteListener(new WriteCompleteListener() {
            @Override
            public void onWriteComplate() {
                keyFrameRequested = true;
                stopResizeTask();
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_WRITE_COMPLETE);
                }
            }
        });
        encoder.encoderQuit();
        // With the field cleared, setOrientation skips and isResolutionLocked ignores the encoder
        // until startEncoder builds a new one.
        encoder = null;
        if (audioChannel != null) {
            audioChannel.audioResume();
        }
    }

    /**
     * A missing model becomes an empty string so the lowercase checks cannot throw. Locked when
     * the source disables resizing, the model contains either model constant, either sink side is
     * still 0, resizeLocked is set, or an encoder reports isEnabled.
     */
    boolean isResolutionLocked() {
        if (TextUtils.isEmpty(devModel)) {
            devModel = "";
        }
        return mirrorSource.isResizeDisabled() || devModel.toLowerCase().contains(MODEL_STF_AL00) || devModel.toLowerCase().contains(MODEL_DUK_AL20) || sinkWidth == 0
                || sinkHeight == 0
                || resizeLocked
                || (encoder != null && encoder.isEnabled());
    }

    /**
     * Interrupts the frame thread and then releases the task; relies on startCapture having set
     * resizeTask and resizeThread together.
     */
    public void stopResizeTask() {
        if (resizeTask != null) {
            resizeThread.interrupt();
            resizeThread = null;
            resizeTask.release();
            resizeTask = null;
        }
    }

    /**
     * Receives projection stop events on the handler and is also called directly by
     * stopProjection. It releases the session only if no resize is in flight and release has not
     * run; it reads released from the outer instance.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        private WeakReference<ScreenCastThread> reference;

        public ProjectionCallback(ScreenCastThread reference) {
            this.reference = new WeakReference<ScreenCastThread>(reference);
        }

        public void onStop() {
            LogBridge.logInfo(LOG_TAG, " MediaProjectionCallback onStop");
            if (reference == null) {
                LogBridge.logInfo(LOG_TAG, "onResumed mReference is null");
                return;
            }
            ScreenCastThread screenCastThread = reference.get();
            if (screenCastThread == null) {
                return;
            }
            if (screenCastThread.resized == false && !released) {
                screenCastThread.release();
            }
        }
    }

    public void onMirrorStart() {
        LogBridge.logInfo(LOG_TAG, "Mirror start....");
    }

    /**
     * Teardown under the object lock. The player listener is told onStop and dropped first,
     * stopped is set for the heartbeat loop, and interrupt() wakes that loop's sleep. Encoder,
     * audio, projection and codec are then released and their fields nulled, and the handler's
     * pending messages are removed, so later null-checked calls do nothing.
     */
    public void stopMirror() {
        synchronized (this) {
            if (resizeTask != null) {
                resizeTask.release();
            }
            if (playerListener != null) {
                playerListener.onStop();
                playerListener = null;
            }
            stopped.set(true);

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            if (audioChannel != null) {
                audioChannel.stopTask();
                audioChannel = null;
            }
            stopProjection();

            if (encodeParams != null) {
                encodeParams.stop();
                encodeParams = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            sinkCallback = null;
            projectionCallback = null;
            interrupt();
        }
    }

    /**
     * Reports the end of sending, marks released, detaches the bandwidth listener and releases the
     * source before stopMirror. The lock is reentrant, so nested stopMirror and callback-triggered
     * calls run on the same monitor.
     */
    public void release() {
        synchronized (this) {
            SourceDataReport.getInstance().onMirrorSend(reportModel, reportSessionId, reportDeviceId, reportType, 1, null, null, 110);
            LogBridge.logInfo(LOG_TAG, "release");
            released = true;
            if (mirrorSource != null) {
                mirrorSource.setEncoderListener(null);
                mirrorSource.release();
            }
            stopMirror();
        }
    }

    /**
     * True from MSG_WRITE_COMPLETE until encoderCallback.onStart has created the new virtual
     * display.
     */
    protected boolean resized;

    /**
     * These three forward display events to the session-wide display listener when one is set;
     * exceptions are only logged.
     */
    public void onDisplayResumed() {
        try {
            ILelinkDisplayListener listener = Session.getInstance().getDisplayListener();
            if (listener != null) {
                listener.onResumed();
            }
        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
        }
    }

    public void onDisplayPaused() {
        try {
            ILelinkDisplayListener listener = Session.getInstance().getDisplayListener();
            if (listener != null) {
                listener.onPaused();
            }
        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
        }
    }

    public void onDisplayStopped() {
        try {
            ILelinkDisplayListener listener = Session.getInstance().getDisplayListener();

            if (listener != null) {
                listener.onStopped();
            }
        } catch (Exception e) {
            LogBridge.logException(LOG_TAG, e);
        }
    }

    /**
     * The audio channel is built before either loop so startAudioTask has one: CustomAudioEncoder
     * when setUseCustomAudio(true) was called before start, otherwise AudioEncoderThread.
     */
    @Override
    public void run() {

        if (audioEnabled) {
            if (useCustomAudio) {
                audioChannel = new CustomAudioEncoder(mirrorSource.getContext());
            } else {
                audioChannel = new AudioEncoderThread(mirrorSource.getContext(), audioEnabled);
            }
        }
        if (mirrorSource instanceof MirrorEncoderV2) {
            runDirectLoop();
        } else {
            runDefaultLoop();
        }
        // Runs after either loop returns, including early error returns, so the source is always
        // released here; the field is then cleared, which makes later null-checked calls skip it.
        if (mirrorSource != null) {
            mirrorSource.release();
            mirrorSource = null;
        }
        LogBridge.logInfo(LOG_TAG, "----- thread exit ----- ");
    }
}
