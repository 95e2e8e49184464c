/*
 * Carries one mirror session's size, bit rate, audio and display flags, session ids, uri, screen
 * code and encoder configuration, and moves them between processes as a Parcelable. Setters fill
 * it on one side; writeToParcel flattens it, and CREATOR rebuilds it through the Parcel
 * constructor on the other side, so both must walk the fields in the same order.
 */
package com.hpplay.sdk.source.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * One mirror session's settings, from the player to the screen cast service.
 */
public class MirrorInfoBean implements Parcelable {

    private int mWidth;
    private int mHeight;
    private int mBitRate;
    private boolean mAutoBitRate;
    private boolean mAudioEnable;
    private boolean mCustomAudio;
    private boolean mFullScreen;
    private boolean mCloudMirror;
    private boolean mUseRealResolution;
    private String mSessionId;
    private String mConnectSessionId;
    private String mUri;
    private String mScreenCode;
    /**
     * Sent whole with writeSerializable, so every value put into it must itself be serializable.
     */
    private HashMap<String, Object> mAvcConfigure;

    public MirrorInfoBean() {
    }

    /**
     * Reads back exactly the order writeToParcel writes: three ints, six flag ints, four strings,
     * then the map. A new field has to go in at the same place in both.
     */
    @SuppressWarnings("unchecked")
    protected MirrorInfoBean(Parcel in) {
        mWidth = in.readInt();
        mHeight = in.readInt();
        mBitRate = in.readInt();
        // Flags travel as ints, and any non-zero value reads as true, matching the 1 or 0 written
        // below.
        mAutoBitRate = in.readInt() != 0;
        mAudioEnable = in.readInt() != 0;
        mCustomAudio = in.readInt() != 0;
        mFullScreen = in.readInt() != 0;
        mCloudMirror = in.readInt() != 0;
        mUseRealResolution = in.readInt() != 0;
        mSessionId = in.readString();
        mConnectSessionId = in.readString();
        mUri = in.readString();
        mScreenCode = in.readString();
        // The unchecked cast relies on writeToParcel having put a HashMap in this slot.
        mAvcConfigure = (HashMap<String, Object>) in.readSerializable();
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    /**
     * A null option counts as off.
     */
    public void setAutoBitRate(Boolean autoBitRate) {
        mAutoBitRate = Boolean.TRUE.equals(autoBitRate);
    }

    public boolean isAudioEnable() {
        return mAudioEnable;
    }

    public void setAudioEnable(boolean audioEnable) {
        mAudioEnable = audioEnable;
    }

    public boolean isCustomAudio() {
        return mCustomAudio;
    }

    /**
     * Same rule as setAutoBitRate: Boolean.TRUE.equals turns both null and false into false.
     */
    public void setCustomAudio(Boolean customAudio) {
        mCustomAudio = Boolean.TRUE.equals(customAudio);
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    public void setCloudMirror(boolean cloudMirror) {
        mCloudMirror = cloudMirror;
    }

    public boolean isUseRealResolution() {
        return mUseRealResolution;
    }

    public void setUseRealResolution(boolean useRealResolution) {
        mUseRealResolution = useRealResolution;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getConnectSessionId() {
        return mConnectSessionId;
    }

    public void setConnectSessionId(String connectSessionId) {
        mConnectSessionId = connectSessionId;
    }

    public String getmUri() {
        return mUri;
    }

    public void setmUri(String uri) {
        mUri = uri;
    }

    public void setScreenCode(String screenCode) {
        mScreenCode = screenCode;
    }

    public HashMap<String, Object> getAvcConfigure() {
        return mAvcConfigure;
    }

    public void setAvcConfigure(HashMap<String, Object> avcConfigure) {
        mAvcConfigure = avcConfigure;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mBitRate);
        // Booleans are written as 1 or 0 because the constructor reads them back with readInt.
        dest.writeInt(mAutoBitRate ? 1 : 0);
        dest.writeInt(mAudioEnable ? 1 : 0);
        dest.writeInt(mCustomAudio ? 1 : 0);
        dest.writeInt(mFullScreen ? 1 : 0);
        dest.writeInt(mCloudMirror ? 1 : 0);
        dest.writeInt(mUseRealResolution ? 1 : 0);
        dest.writeString(mSessionId);
        dest.writeString(mConnectSessionId);
        dest.writeString(mUri);
        dest.writeString(mScreenCode);
        dest.writeSerializable(mAvcConfigure);
    }

    /**
     * Android looks this up by the name CREATOR to rebuild instances from a parcel; newArray
     * serves typed arrays.
     */
    public static final Creator<MirrorInfoBean> CREATOR = new Creator<MirrorInfoBean>() {
        @Override
        public MirrorInfoBean createFromParcel(Parcel in) {
            return new MirrorInfoBean(in);
        }

        @Override
        public MirrorInfoBean[] newArray(int size) {
            return new MirrorInfoBean[size];
        }
    };
}
