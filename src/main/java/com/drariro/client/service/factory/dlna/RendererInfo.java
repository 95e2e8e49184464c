/*
 * Holds the last known duration, position, rate and volume of the renderer. Every access is
 * synchronized on the instance, so the polling thread, event callbacks and callers each read and
 * write whole values.
 */
package com.drariro.client.service.factory.dlna;

public class RendererInfo {
    private int mDuration;
    private int mPosition;
    private int mRate;
    private int mVolume;

    public RendererInfo() {
        mDuration = 0;
        mPosition = 0;
        mRate = 0;
        mVolume = 0;
        resetPlayerInfo();
    }

    public int getDuration() {
        synchronized (this) {
            return mDuration;
        }
    }

    public int getPosition() {
        synchronized (this) {
            return mPosition;
        }
    }

    public int getRate() {
        synchronized (this) {
            return mRate;
        }
    }

    public int getVolume() {
        synchronized (this) {
            return mVolume;
        }
    }

    /**
     * Clears the playback values but keeps the volume, so a stop keeps the last known level. The
     * setters lock the same monitor again, which Java's reentrant locks allow.
     */
    public void resetPlayerInfo() {
        synchronized (this) {
            setDuration(0);
            setPosition(0);
            setRate(0);
        }
    }

    public void setDuration(int duration) {
        synchronized (this) {
            mDuration = duration;
        }
    }

    public void setPosition(int position) {
        synchronized (this) {
            mPosition = position;
        }
    }

    public void setRate(int rate) {
        synchronized (this) {
            mRate = rate;
        }
    }

    public void setVolume(int volume) {
        synchronized (this) {
            mVolume = volume;
        }
    }
}
