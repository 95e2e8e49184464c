/*
 * Holds the last known volume, duration, position and rate of an AirKan player, with -1 meaning
 * not yet reported. Each getter and setter locks on the instance and logs the value at verbose
 * level, so threads reading and writing a field see its latest value. resetPlayerInfo holds the
 * lock across all four setters, so no reader sees a half-reset state.
 */
package com.drariro.client.service.factory.airkan;

import android.util.Log;

public class AirKanPlayerInfo {

    private final static String TAG = "AirKanPlayerInfo";

    /**
     * -1 marks a field as unknown; both the initializers and resetPlayerInfo use it.
     */
    private int mVolume = -1;
    private int mDuration = -1;
    private int mPosition = -1;
    private int mRate = -1;

    public AirKanPlayerInfo() {
        // Goes through the setters, so the initial -1 values are logged like any other update.
        resetPlayerInfo();
    }

    public int getDuration() {
        synchronized(this) {
            Log.v(TAG, String.format("getDuration: %d", mDuration));
            return mDuration;
        }
    }

    public int getPosition() {
        synchronized(this) {
            Log.v(TAG, String.format("getPosition: %d", mPosition));
            return mPosition;
        }
    }

    public int getRate() {
        synchronized(this) {
            Log.v(TAG, String.format("getRate: %d", mRate));
            return mRate;
        }
    }

    public int getVolume() {
        synchronized(this) {
            Log.v(TAG, String.format("getVolume: %d", mVolume));
            return mVolume;
        }
    }

    public void resetPlayerInfo() {
        synchronized(this) {
            // Calling the synchronized setters while already holding the lock works because Java
            // monitors are reentrant.
            setVolume(-1);
            setDuration(-1);
            setPosition(-1);
            setRate(-1);
        }
    }

    public void setDuration(int milliSeconds) {
        synchronized(this) {
            Log.v(TAG, String.format("setDuration: %d", milliSeconds));
            mDuration = milliSeconds;
        }
    }

    public void setPosition(int milliSeconds) {
        synchronized(this) {
            Log.v(TAG, String.format("setPosition: %d", milliSeconds));
            mPosition = milliSeconds;
        }
    }

    public void setRate(int rate) {
        synchronized(this) {
            Log.v(TAG, String.format("setRate: %d", rate));
            mRate = rate;
        }
    }

    public void setVolume(int volume) {
        synchronized(this) {
            Log.v(TAG, String.format("setVolume: %d", volume));
            mVolume = volume;
        }
    }

}
