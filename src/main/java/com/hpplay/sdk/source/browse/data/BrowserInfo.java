/*
 * Records one device as a single browse adapter reported it: the adapter type and create type are
 * fixed at construction, then setters fill in uid, name, ip, port, state flags and an extras map.
 * LelinkServiceInfo keeps one per adapter type and reads the online state and extras from it. The
 * Parcel constructor and writeToParcel carry every field in one shared order.
 */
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

    /**
     * Final because it is the key under which LelinkServiceInfo stores this entry, so it cannot
     * change after construction.
     */
    private final int mType;
    private final int mCreateType;
    private String mUid;
    private String mName;
    private String mIp;
    private int mPort;
    private boolean mOnline;
    private boolean mAlive;
    private boolean mLelink;
    /**
     * TXT or description values of the device (channel, u, lelinkport, airplay, ...).
     */
    private Map<String, String> mExtras = new HashMap<>();

    public BrowserInfo(int type, int createType) {
        mType = type;
        mCreateType = createType;
    }

    /**
     * Reads in the exact order writeToParcel writes, ending with the extras read into the map
     * created at construction.
     */
    protected BrowserInfo(Parcel in) {
        mType = in.readInt();
        mCreateType = in.readInt();
        mUid = in.readString();
        mName = in.readString();
        mIp = in.readString();
        mPort = in.readInt();
        mOnline = in.readInt() != 0;
        mAlive = in.readInt() != 0;
        mLelink = in.readInt() != 0;
        in.readMap(mExtras, BrowserInfo.class.getClassLoader());
    }

    public int getType() {
        return mType;
    }

    /**
     * The create type; the browse code calls it getTypes.
     */
    public int getTypes() {
        return mCreateType;
    }

    /**
     * 0 over tcp on the LAN, 1 over http through the cloud: only cloud entries (type 4) are
     * reached over http.
     */
    public int getConnectType() {
        // Example: type 4 gives 1, and types 1 and 3 give 0.
        return mType == 4 ? 1 : 0;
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

    // The handlers write the same map under this name, and the connect code reads it so.
    public Map<String, String> getExtraInfo() {
        return mExtras;
    }

    public void setExtraInfo(Map<String, String> extras) {
        mExtras = extras;
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    public void setAlive(boolean alive) {
        mAlive = alive;
    }

    public void setLelink(boolean lelink) {
        mLelink = lelink;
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
        // Flags travel as 1 or 0 ints, matching the != 0 reads in the Parcel constructor.
        dest.writeInt(mOnline ? 1 : 0);
        dest.writeInt(mAlive ? 1 : 0);
        dest.writeInt(mLelink ? 1 : 0);
        // writeMap needs every value to be a type Parcel can write; Strings are.
        dest.writeMap(mExtras);
    }

    /**
     * LelinkServiceInfo's Parcel constructor calls this CREATOR directly for each map entry.
     */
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
        // Leaves out the extras and the alive and lelink flags.
        return "BrowserInfo{type=" + mType + ", createType=" + mCreateType + ", uid=" + mUid
                + ", name=" + mName + ", ip=" + mIp + ", port=" + mPort + ", online=" + mOnline + "}";
    }
}
