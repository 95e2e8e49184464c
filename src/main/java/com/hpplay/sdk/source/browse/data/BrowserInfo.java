package com.hpplay.sdk.source.browse.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One device as one browse adapter found it. The type is the adapter key (1 Lelink, 3 DLNA,
 * 4 cloud); the create type says how the entry came about (broadcast, QR code, cache ...).
 */
public class BrowserInfo implements Parcelable {

    private final int mType;
    private final int mCreateType;
    private String mUid;
    private String mName;
    private String mIp;
    private int mPort;
    /**
     * TXT or description values of the device (channel, u, lelinkport, airplay, ...).
     */
    private Map<String, String> mExtras = new HashMap<>();

    public BrowserInfo(int type, int createType) {
        mType = type;
        mCreateType = createType;
    }

    protected BrowserInfo(Parcel in) {
        mType = in.readInt();
        mCreateType = in.readInt();
        mUid = in.readString();
        mName = in.readString();
        mIp = in.readString();
        mPort = in.readInt();
        in.readMap(mExtras, BrowserInfo.class.getClassLoader());
    }

    public int getType() {
        return mType;
    }

    public int getCreateType() {
        return mCreateType;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public Map<String, String> getExtras() {
        return mExtras;
    }

    public void setExtras(Map<String, String> extras) {
        mExtras = extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeInt(mCreateType);
        dest.writeString(mUid);
        dest.writeString(mName);
        dest.writeString(mIp);
        dest.writeInt(mPort);
        dest.writeMap(mExtras);
    }

    public static final Creator<BrowserInfo> CREATOR = new Creator<BrowserInfo>() {
        @Override
        public BrowserInfo createFromParcel(Parcel in) {
            return new BrowserInfo(in);
        }

        @Override
        public BrowserInfo[] newArray(int size) {
            return new BrowserInfo[size];
        }
    };

    @Override
    public String toString() {
        return "BrowserInfo{type=" + mType + ", createType=" + mCreateType + ", uid=" + mUid
                + ", name=" + mName + ", ip=" + mIp + ", port=" + mPort + "}";
    }
}
