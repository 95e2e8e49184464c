package com.hpplay.sdk.source.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * What to play or mirror, on which receiver, with which options; handed to the SDK service.
 * The type is Player's (2 mirror); options are keyed by the SDK's option codes.
 */
public class LelinkPlayerInfo implements Parcelable {

    private int mType;
    private LelinkServiceInfo mLelinkServiceInfo;
    private boolean mMirrorAudioEnable;
    private final Map<Integer, Object> mOptions = new HashMap<>();

    public LelinkPlayerInfo() {
    }

    protected LelinkPlayerInfo(Parcel in) {
        mType = in.readInt();
        mLelinkServiceInfo = in.readTypedObject(LelinkServiceInfo.CREATOR);
        mMirrorAudioEnable = in.readInt() != 0;
        in.readMap(mOptions, LelinkPlayerInfo.class.getClassLoader());
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public LelinkServiceInfo getLelinkServiceInfo() {
        return mLelinkServiceInfo;
    }

    public void setLelinkServiceInfo(LelinkServiceInfo lelinkServiceInfo) {
        mLelinkServiceInfo = lelinkServiceInfo;
    }

    public boolean isMirrorAudioEnable() {
        return mMirrorAudioEnable;
    }

    public void setMirrorAudioEnable(boolean mirrorAudioEnable) {
        mMirrorAudioEnable = mirrorAudioEnable;
    }

    /**
     * Callers pass extra values (or null) after the option code; only the code selects.
     */
    public Object getOption(int option, Object... values) {
        return mOptions.get(option);
    }

    public void setOption(int option, Object value) {
        mOptions.put(option, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeTypedObject(mLelinkServiceInfo, flags);
        dest.writeInt(mMirrorAudioEnable ? 1 : 0);
        dest.writeMap(mOptions);
    }

    public static final Creator<LelinkPlayerInfo> CREATOR = new Creator<LelinkPlayerInfo>() {
        @Override
        public LelinkPlayerInfo createFromParcel(Parcel in) {
            return new LelinkPlayerInfo(in);
        }

        @Override
        public LelinkPlayerInfo[] newArray(int size) {
            return new LelinkPlayerInfo[size];
        }
    };
}
