/*
 * Runs a paced GL render loop that copies frames arriving on an input Surface onto an output
 * Surface at a set frame rate. onStart2 builds an external texture behind a SurfaceTexture and
 * hands its Surface to the FrameCallback as the place to write frames. It wraps the output Surface
 * in a WindowSurface and queues the task itself. Each drawFrame pass then waits out the rest of
 * the frame interval, or draws the latest texture, and queues itself again until paused or
 * stopped. FrameHandler tracks input idleness through the inherited sleeping flag and sleepLock.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.hpplay.gles.EglTask;
import com.hpplay.gles.FrameRect;
import com.hpplay.gles.TextureProgram;
import com.hpplay.gles.WindowSurface;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class FrameDrawTask extends EglTask {
    private static final String TAG = "FrameDrawTask";
    /**
     * Texture transform filled by updateTexture and passed to every draw.
     */
    private final float[] texMatrix = new float[16];
    int pendingCount;
    protected boolean running;
    /**
     * drawFrame's timed wait on this monitor always ends by timeout, since no method here notifies
     * it.
     */
    protected Object lock = new Object();

    public static final int MSG_DRAW_FRAME = 100;
    private long encodeTimeMs = 0;
    private long drawStartMs = 0;
    private long lastNowMs = 0;
    private long fpsWindowStartMs = 0;
    private int textureId = -1;
    private int width;
    private int height;
    private FrameCallback callback;
    private FrameRect eglCore;
    private WindowSurface virtualDisplay;
    private Surface inputSurface;
    private SurfaceTexture surfaceTexture;
    private Surface outputSurface;
    private int frameRate;
    //一帧的时间间隔
    private int intervalMs;
    private int lastIntervalMs;
    /**
     * Fractional part of the frame interval in nanoseconds, passed with intervalMs to Object.wait.
     */
    private int nanos;
    private boolean paused;
    private FrameHandler handler;
    private int frameCount = 0;
    private long lastWakeTimeMs = 0;
    private long lastTimeMs = 0;
    long sinceReportMs;
    /**
     * Each new input frame picks between waking and a one-second idle timer. While sleeping, the
     * message goes out at once and FrameHandler clears sleeping. Otherwise any pending message is
     * dropped and a new one is posted 1000 ms later, so it fires only after a full second without
     * frames and then sets sleeping.
     */
    SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (sleeping) {
                handler.sendEmptyMessage(MSG_DRAW_FRAME);
            } else {
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(MSG_DRAW_FRAME, 1000);
            }
        }
    };

    public FrameDrawTask(EGLContext context, int flags, int width, int height, Surface outputSurface, int frameRate) {
        super(context, flags);
        this.width = width;
        this.height = height;
        this.outputSurface = outputSurface;
        handler = new FrameHandler(this);
        this.frameRate = frameRate == 60 ? 59 : frameRate;
        this.frameRate = frameRate;
        LogBridge.logInfo(TAG, "frame rate == > " + frameRate);
    }

    /**
     * Splits 1000/frameRate into whole milliseconds and leftover nanoseconds via the decimal text.
     * At 30 fps, 1000f/30 prints as 33.333332, giving intervalMs 33 and nanos 333332. At 25 fps
     * the text is 40.0, so nanos is 0. A frameRate of zero throws on the integer division.
     */
    private void updateFrameInterval() {
        //一帧的时间间隔
        intervalMs = 1000 / frameRate;
        String nanosMillis = String.valueOf(1000f / frameRate).split("\\.")[1];
        Float nm = Float.valueOf("0." + nanosMillis);
        lastIntervalMs = intervalMs;
        nanos = (int) (nm * 1e6f);
    }

    @Override
    protected void onStart2() {
        LogBridge.logDebug(TAG, TAG + "#onStart");
        eglCore = new FrameRect(new TextureProgram(TextureProgram.ProgramType.TEXTURE_EXT));
        textureId = eglCore.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        inputSurface = new Surface(surfaceTexture);
        virtualDisplay = new WindowSurface(getEglCore(), outputSurface);
        LogBridge.logDebug(TAG, TAG + "#onStart setup virtualDisplay");
        // Must run before the first queued pass, since drawFrame paces with intervalMs and nanos.
        updateFrameInterval();
        if (callback != null) {
            callback.onStart(inputSurface);
        }
        // running is set only after every object drawFrame touches exists; queueing the task
        // starts the loop.
        running = true;
        queueEvent(this);
    }

    public void setFrameRate(int rate) {
        this.frameRate = rate;
        updateFrameInterval();
    }

    public void setCallback(FrameCallback callback) {
        this.callback = callback;
    }

    @Override
    protected boolean onMessage(int what, int arg1, Object obj) {
        return false;
    }

    @Override
    protected boolean onError(Exception e) {
        LogBridge.logWarning(TAG, e);
        return false;
    }

    @Override
    protected void onStop2() {
        // textureId is reset before deletion so a second stop skips the GL call.
        if (textureId != -1) {
            int[] textures = new int[]{textureId};
            textureId = -1;
            GLES20.glDeleteTextures(1, textures, 0);
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (callback != null) {
            callback.onStop();
        }
        makeCurrent();
    }

    @Override
    protected void drawFrame() {
        // 0: a full frame interval has passed and a frame is drawn, 1: waited instead
        int res = 0;
        synchronized (lock) {
            long nowMs = System.currentTimeMillis();
            long drawMs = nowMs - drawStartMs;
            // A clock that moved backwards restarts both baselines at the new time, so drawMs
            // becomes 0.
            if (nowMs < lastNowMs) {
                nowMs = System.currentTimeMillis();
                drawStartMs = nowMs;
                fpsWindowStartMs = nowMs;
                drawMs = nowMs - drawStartMs;
                LogBridge.logInfo(TAG, "adjust current time: " + nowMs + "," + drawMs);
            }
            lastNowMs = nowMs;
            if (drawMs < intervalMs) {
                try {
                    lock.wait(intervalMs - drawMs, nanos);
                    res = 1;
                } catch (Exception e) {
                    return;
                }
            }
        }
        if (running && res == 0) {
            drawStartMs = System.currentTimeMillis();
            frameCount++;
            // The frame goes into the output window, then the task's own surface is made current
            // again before clearing and flushing.
            virtualDisplay.makeCurrent();
            eglCore.drawFrame(textureId, texMatrix);
            virtualDisplay.swapBuffers();
            makeCurrent();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glFlush();
            // encodeTimeMs covers only this draw and swap; frameCount is logged and reset once a
            // second has passed.
            encodeTimeMs = System.currentTimeMillis() - drawStartMs;
            sinceReportMs = System.currentTimeMillis() - fpsWindowStartMs;
            if (sinceReportMs >= 1000) {
                fpsWindowStartMs = System.currentTimeMillis();
                LogBridge.logInfo(TAG, " draw task fps == > " + frameCount + "  mEncodeTime " + encodeTimeMs + "   mIntervalms " + intervalMs);
                frameCount = 0;
            }
        } else if (!running) {
            releaseSelf();
            return;
        }
        // While paused no pass is queued, so the loop halts until setPaused(false) or release
        // queues one.
        if (!paused) {
            queueEvent(this);
        } else {
            LogBridge.logInfo(TAG, " -------------> pause encoder");
        }
    }

    @Override
    protected void updateTexture() {
        // Latches the newest input frame into textureId and copies its transform into texMatrix
        // for the next draw.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
    }

    @Override
    public void release() {
        LogBridge.logInfo(TAG, "  ---- >  release");
        running = false;
        // A paused loop queues no pass of its own, so one is queued here to reach releaseSelf.
        if (paused) {
            queueEvent(this);
        }
        // A sleeping loop waits for a frame that no longer comes, so it is woken here.
        if (sleeping) {
            synchronized (sleepLock) {
                sleepLock.notify();
            }
        }
    }

    /**
     * Pausing only stops requeueing after the current pass; unpausing queues a pass and wakes a
     * sleeping loop.
     */
    public void setPaused(boolean pause) {
        this.paused = pause;
        LogBridge.logInfo(TAG, "pauseEncoder ---- > " + paused);
        if (!paused) {
            queueEvent(this);
            if (sleeping) {
                synchronized (sleepLock) {
                    sleepLock.notify();
                }
            }
        }
    }

    /**
     * Runs on the main looper and holds the task through a WeakReference. Each message toggles
     * sleeping: true becomes false with a sleepLock notify, and false becomes true. The message
     * code is not checked, and nothing happens while paused.
     */
    class FrameHandler extends Handler {
        WeakReference<FrameDrawTask> ref;

        public FrameHandler(FrameDrawTask tearosSceen) {
            super(Looper.getMainLooper());
            this.ref = new WeakReference<>(tearosSceen);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (paused) {
                return;
            }
            FrameDrawTask tearosSceen = ref.get();
            if (tearosSceen != null) {
                if (tearosSceen.sleeping) {
                    tearosSceen.sleeping = false;
                    LogBridge.logInfo(TAG, " encoder awake ");
                    synchronized (tearosSceen.sleepLock) {
                        tearosSceen.sleepLock.notify();
                    }
                } else {
                    LogBridge.logInfo(TAG, " encoder black ");
                    tearosSceen.sleeping = true;
                }

            }
        }
    }

    /**
     * onStart receives the Surface to write frames into; onStop comes at the end of onStop2, after
     * the GL objects are released.
     */
    public interface FrameCallback {
        void onStart(Surface surface);

        void onStop();
    }
}
