/*
 * A Parcelable bundle that the caller builds and sends across the binder to the SDK service.
 * writeToParcel and the Parcel constructor carry only the type, receiver, audio flag, options,
 * url, local path, start position and consent Intent, in that order. Any other field is not
 * written, so a copy read from a parcel keeps its default for it. getOption ignores its varargs
 * and looks values up by code alone.
 */
package com.hpplay.sdk.source.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What to play or mirror, on which receiver, with which options; handed to the SDK service.
 * The type is Player's (2 mirror, 101 audio, 102 video, 103 photo); options are keyed by the
 * SDK's option codes. Media is a url, or a local file that the local proxy serves as one; the
 * start position is in seconds. No caller sets a header, loop mode (-1: none), media asset,
 * player info, content uri, monitors or mirror levels yet, so those keep their defaults.
 */
public class LelinkPlayerInfo implements Parcelable {

    private int mType;
    private LelinkServiceInfo mLelinkServiceInfo;
    private boolean mMirrorAudioEnable;
    /**
     * Keyed by option code. Values must be types that Parcel.writeValue can marshal, such as
     * Boolean, or writeToParcel throws a RuntimeException.
     */
    private final Map<Integer, Object> mOptions = new HashMap<>();
    private String mUrl;
    private String mLocalPath;
    private int mStartPosition;
    private String mHeader;
    private int mLoopMode = -1;
    private MediaAssetBean mMediaAsset;
    private PlayerInfoBean mPlayInfoBean;
    private Uri mLocalUri;
    private List<String> mMonitors;
    private Intent mIntent;
    private int mResolutionLevel;
    private int mBitRateLevel;

    public LelinkPlayerInfo() {
    }

    /**
     * Reads must follow writeToParcel's order exactly; a field added to only one side shifts every
     * later read.
     */
    protected LelinkPlayerInfo(Parcel in) {
        mType = in.readInt();
        // readTypedObject pairs with writeTypedObject, which writes a null marker, so a null
        // receiver survives the round trip.
        mLelinkServiceInfo = in.readTypedObject(LelinkServiceInfo.CREATOR);
        // Booleans travel as the int 1 or 0.
        mMirrorAudioEnable = in.readInt() != 0;
        // Fills the final map in place. This class's loader resolves the value classes while
        // reading.
        in.readMap(mOptions, LelinkPlayerInfo.class.getClassLoader());
        mUrl = in.readString();
        mLocalPath = in.readString();
        mStartPosition = in.readInt();
        // Null when no Intent was set before writing.
        mIntent = in.readTypedObject(Intent.CREATOR);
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
        // The code is boxed to an Integer; an absent code and a stored null both return null.
        return mOptions.get(option);
    }

    public void setOption(int option, Object value) {
        // A repeated code replaces the earlier value.
        mOptions.put(option, value);
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public void setStartPosition(int startPosition) {
        mStartPosition = startPosition;
    }

    public String getHeader() {
        return mHeader;
    }

    public int getLoopMode() {
        return mLoopMode;
    }

    public MediaAssetBean getMediaAsset() {
        return mMediaAsset;
    }

    public PlayerInfoBean getPlayInfoBean() {
        return mPlayInfoBean;
    }

    public Uri getLoaclUri() {
        return mLocalUri;
    }

    /**
     * Third-party monitor urls to call when the push starts.
     */
    public List<String> getMonitors() {
        return mMonitors;
    }

    /**
     * The screen capture grant of a mirror: the result Intent of the user's consent. Nothing in
     * the app asks for it, so its mirrors start without one and report 211003.
     */
    public Intent getIntent() {
        return mIntent;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public int getResolutionLevel() {
        return mResolutionLevel;
    }

    public int getBitRateLevel() {
        return mBitRateLevel;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so zero is the correct flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the wire format that the Parcel constructor reads back.
        dest.writeInt(mType);
        dest.writeTypedObject(mLelinkServiceInfo, flags);
        dest.writeInt(mMirrorAudioEnable ? 1 : 0);
        // writeMap writes each key and value through writeValue.
        dest.writeMap(mOptions);
        dest.writeString(mUrl);
        dest.writeString(mLocalPath);
        dest.writeInt(mStartPosition);
        dest.writeTypedObject(mIntent, flags);
    }

    /**
     * The framework calls createFromParcel when the receiving side unmarshals the info.
     */
    public static final Creator<LelinkPlayerInfo> CREATOR = new Creator<LelinkPlayerInfo>() {
        @Override
        public LelinkPlayerInfo createFromParcel(Parcel in) {
            return new LelinkPlayerInfo(in);
        }

        @Override
        public LelinkPlayerInfo[] newArray(int size) {
            // Every element of the array starts as null.
            return new LelinkPlayerInfo[size];
        }
    };
}
