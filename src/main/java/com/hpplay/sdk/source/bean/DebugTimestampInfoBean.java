/*
 * Holds one frame's serial plus its capture time, encode duration and send time; setters fill it
 * in step by step, and only the serial can be read back through this class.
 */
package com.hpplay.sdk.source.bean;

/**
 * One frame's timestamps: when it was captured, how long it took to encode, when it was sent.
 */
public class DebugTimestampInfoBean {

    private int mSerial;
    private long mCaptureTS;
    private long mEncodeTime;
    private long mSendTime;

    public int getSerial() {
        return mSerial;
    }

    public void setSerial(int serial) {
        mSerial = serial;
    }

    public void setCaptureTS(long captureTS) {
        mCaptureTS = captureTS;
    }

    public void setEncodeTime(long encodeTime) {
        mEncodeTime = encodeTime;
    }

    public void setSendTime(long sendTime) {
        mSendTime = sendTime;
    }
}
