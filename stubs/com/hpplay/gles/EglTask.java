// Stands in for the GL helper library's EglTask: a task thread that owns an EGL context and runs
// queued events on it. Plain: no EGL context is made (the host has no GPU); the task's own draw
// events run on the thread as they would on a device, sleeping while the task sleeps.
package com.hpplay.gles;

import android.opengl.EGLContext;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class EglTask implements Runnable {

    protected volatile boolean sleeping;
    protected final Object sleepLock = new Object();
    private final LinkedBlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<>();
    private final Object mEglCore = new Object();
    private volatile boolean mReleased;

    public EglTask(EGLContext sharedContext, int flags) {
    }

    protected abstract void onStart2();

    protected abstract void onStop2();

    protected abstract boolean onMessage(int what, int arg1, Object obj);

    /** True ends the task. */
    protected abstract boolean onError(Exception e);

    protected abstract void drawFrame();

    protected abstract void updateTexture();

    public abstract void release();

    @Override
    public void run() {
        onStart2();
        while (!mReleased) {
            try {
                Runnable event = mEvents.poll(100, TimeUnit.MILLISECONDS);
                if (event == this) {
                    // The task queued itself: one frame, after waking if it sleeps.
                    synchronized (sleepLock) {
                        if (sleeping) {
                            sleepLock.wait();
                        }
                    }
                    updateTexture();
                    drawFrame();
                } else if (event != null) {
                    event.run();
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                if (onError(e)) {
                    break;
                }
            }
        }
        onStop2();
    }

    protected void queueEvent(Runnable event) {
        mEvents.offer(event);
    }

    /** The context's holder, which window surfaces share. */
    protected Object getEglCore() {
        return mEglCore;
    }

    protected void makeCurrent() {
    }

    /** Ends the loop; onStop2 follows on the task's thread. */
    protected void releaseSelf() {
        mReleased = true;
    }
}
