/*
 * Holds one photo gesture on the receiver as an immutable value: the control type, the picture's
 * real and displayed size, the displayed position and the angle. All of them are set once in the
 * constructor and read through getters.
 */
package com.hpplay.sdk.source.bean;

/**
 * A zoom, move or rotation of the photo on the receiver: the picture's real and displayed size,
 * the displayed position and the angle.
 */
public class PhotoControInfo {
    private final String mControlType;
    private final int mRealWidth;
    private final int mRealHeight;
    private final int mDisplayWidth;
    private final int mDisplayHeight;
    private final int mPX;
    private final int mPY;
    private final int mAngle;

    /**
     * Eight arguments, seven of them ints, so order matters: real width and height, displayed
     * width and height, position x and y, then angle. Swapping two of them still compiles.
     */
    public PhotoControInfo(String controlType, int realWidth, int realHeight, int displayWidth, int displayHeight,
            int pX, int pY, int angle) {
        mControlType = controlType;
        mRealWidth = realWidth;
        mRealHeight = realHeight;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mPX = pX;
        mPY = pY;
        mAngle = angle;
    }

    public String getControlType() {
        return mControlType;
    }

    public int getRealWidth() {
        return mRealWidth;
    }

    public int getRealHeight() {
        return mRealHeight;
    }

    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    public int getDisplayHeight() {
        return mDisplayHeight;
    }

    public int getpX() {
        return mPX;
    }

    public int getpY() {
        return mPY;
    }

    public int getAngle() {
        return mAngle;
    }
}
