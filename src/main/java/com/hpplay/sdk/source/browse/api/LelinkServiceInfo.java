/*
 * Models one receiver merged from every browse adapter that found it: the device-level name, ip,
 * port, uid and manufacturer sit beside a map of per-adapter BrowserInfo entries.
 * updateByBroserInfo and updateByAliveBroserInfo feed that map as adapters report, isOnLine and
 * getTypes read across it, encode writes it out for the history, and the Parcel constructor with
 * writeToParcel carries it whole across processes. equals, hashCode and compareTo look only at
 * device-level fields, never at the map.
 */
package com.hpplay.sdk.source.browse.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.data.BrowserInfo;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receiver as the SDK reports it: one device merged from what each browse adapter found, kept
 * per adapter type in the browser infos. It crosses the SDK service's binder, so the parcel
 * carries the browser infos that connecting needs.
 */
public class LelinkServiceInfo implements Parcelable, Comparable<LelinkServiceInfo> {

    /**
     * These are adapter keys from BrowserInfo.getType(); getTypes reports any other key as IM.
     */
    private static final int TYPE_LELINK = 1;
    private static final int TYPE_DLNA = 3;

    private String mName;
    private String mIp;
    private int mPort;
    private String mUid;
    private String mManufacturer;
    private boolean mConnect;
    // Sorted by type, so getTypes lists Lelink before DLNA.
    private final Map<Integer, BrowserInfo> mBrowserInfos = new TreeMap<>();

    public LelinkServiceInfo() {
    }

    /**
     * Builds the device from a single adapter report through updateByBroserInfo; a null info
     * leaves an empty device.
     */
    public LelinkServiceInfo(int createType, BrowserInfo info) {
        updateByBroserInfo(createType, info);
    }

    /**
     * Mirrors writeToParcel: six fields, then a count and that many pairs of type key and
     * BrowserInfo. The BrowserInfo is read through its own CREATOR, so its field order must hold
     * too.
     */
    protected LelinkServiceInfo(Parcel in) {
        mName = in.readString();
        mIp = in.readString();
        mPort = in.readInt();
        mUid = in.readString();
        mManufacturer = in.readString();
        mConnect = in.readInt() != 0;
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int type = in.readInt();
            mBrowserInfos.put(type, BrowserInfo.CREATOR.createFromParcel(in));
        }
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

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String manufacturer) {
        mManufacturer = manufacturer;
    }

    public boolean isConnect() {
        return mConnect;
    }

    public void setConnect(boolean connect) {
        mConnect = connect;
    }

    /**
     * Keyed by BrowserInfo.getType(), one entry per adapter that found the device.
     */
    public Map<Integer, BrowserInfo> getBrowserInfos() {
        // Returns the live map, not a copy, so changes made through it change this device.
        return mBrowserInfos;
    }

    /**
     * Takes what one adapter found: its browser info replaces the one of that type, and its
     * name, ip, port and uid, where it has them, become the device's. The create type travels in
     * the browser info itself.
     */
    public void updateByBroserInfo(int createType, BrowserInfo info) {
        if (info == null) {
            return;
        }
        // Replacing by type means a second report from the same adapter overwrites the first,
        // while reports from other adapters stay.
        mBrowserInfos.put(info.getType(), info);
        // Empty values never overwrite: a DLNA report without a name keeps the name the Lelink
        // report gave. A non-empty value from any adapter wins, so the latest such report sets it.
        if (!TextUtils.isEmpty(info.getName())) {
            mName = info.getName();
        }
        if (!TextUtils.isEmpty(info.getIp())) {
            mIp = info.getIp();
        }
        // A port of 0 or below counts as unknown; for example, a QR code without a valid
        // lelinkport leaves the port as it was.
        if (info.getPort() > 0) {
            mPort = info.getPort();
        }
        if (!TextUtils.isEmpty(info.getUid())) {
            mUid = info.getUid();
        }
    }

    /**
     * An alive check only says whether the device still answers: the browser info carries the
     * new state, the device's name and address stay.
     */
    public void updateByAliveBroserInfo(BrowserInfo info) {
        // There is no null check here, unlike in updateByBroserInfo, so info must not be null.
        mBrowserInfos.put(info.getType(), info);
    }

    /**
     * Online while any adapter's entry is.
     */
    public boolean isOnLine() {
        // Example: a Lelink entry that is offline and a DLNA entry that is online make the device
        // online; an empty map makes it offline.
        for (BrowserInfo info : mBrowserInfos.values()) {
            if (info.isOnline()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The receiver app's package, as its Lelink announcement names it.
     */
    public String getPackageName() {
        // Only the Lelink entry is asked, so a device found only by DLNA gives null.
        BrowserInfo info = mBrowserInfos.get(TYPE_LELINK);
        return info == null ? null : info.getExtras().get("packagename");
    }

    /**
     * The protocols the device was found by, e.g. "Lelink,DLNA".
     */
    public String getTypes() {
        StringBuilder types = new StringBuilder();
        for (Integer type : mBrowserInfos.keySet()) {
            // Keys come in ascending order, so {1, 3, 4} gives "Lelink,DLNA,IM", and an empty map
            // gives an empty string.
            String name = type == TYPE_LELINK ? "Lelink" : type == TYPE_DLNA ? "DLNA" : "IM";
            types.append(types.length() > 0 ? "," : "").append(name);
        }
        return types.toString();
    }

    /**
     * The device as the local history stores it; ServiceInfoParser.parse reads it back.
     */
    public JSONObject encode() {
        JSONObject json = new JSONObject();
        try {
            // A null name, ip, uid or manufacturer is left out of the object, because org.json
            // drops null values.
            json.put("name", mName);
            json.put("ip", mIp);
            json.put("port", mPort);
            json.put("uid", mUid);
            json.put("manufacturer", mManufacturer);
            JSONArray infos = new JSONArray();
            for (BrowserInfo info : mBrowserInfos.values()) {
                JSONObject item = new JSONObject();
                item.put("type", info.getType());
                // Stored as createType because getTypes returns the create type, not the adapter
                // type.
                item.put("createType", info.getTypes());
                item.put("uid", info.getUid());
                item.put("name", info.getName());
                item.put("ip", info.getIp());
                item.put("port", info.getPort());
                item.put("extras", new JSONObject(info.getExtras()));
                infos.put(item);
            }
            json.put("browserInfos", infos);
        } catch (JSONException e) {
            // put only fails on non-finite numbers, which a device has none of.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Equal when everything a listener shows is equal, so DeviceManager sees a renamed or moved
     * device as an update.
     */
    @Override
    public boolean equals(Object o) {
        // Equality also ignores mConnect, so a device that differs only in its connect flag, or in
        // which adapters found it, is equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof LelinkServiceInfo)) {
            return false;
        }
        LelinkServiceInfo other = (LelinkServiceInfo) o;
        return mPort == other.mPort
                && TextUtils.equals(mName, other.mName)
                && TextUtils.equals(mIp, other.mIp)
                && TextUtils.equals(mUid, other.mUid)
                && TextUtils.equals(mManufacturer, other.mManufacturer);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal devices give equal hashes.
        return Objects.hash(mName, mIp, mPort, mUid, mManufacturer);
    }

    /**
     * Browse results are listed by name, then by ip; a missing value sorts first.
     */
    @Override
    public int compareTo(LelinkServiceInfo other) {
        // Ties on name fall back to ip, and uid is not consulted. Two devices with the same name
        // and ip therefore compare as 0 even though equals may tell them apart, which matters in a
        // sorted set.
        int result = compare(mName, other.mName);
        return result != 0 ? result : compare(mIp, other.mIp);
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            // Example: compare(null, "TV") is -1, compare("TV", null) is 1 and two nulls give 0;
            // otherwise the order is plain, case-sensitive String order.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mIp);
        dest.writeInt(mPort);
        dest.writeString(mUid);
        dest.writeString(mManufacturer);
        dest.writeInt(mConnect ? 1 : 0);
        dest.writeInt(mBrowserInfos.size());
        // Each entry goes out as its key followed by the BrowserInfo's own fields, after the count
        // written above, so the reader knows how many pairs follow.
        for (Map.Entry<Integer, BrowserInfo> entry : mBrowserInfos.entrySet()) {
            dest.writeInt(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Creator<LelinkServiceInfo> CREATOR = new Creator<LelinkServiceInfo>() {
        @Override
        public LelinkServiceInfo createFromParcel(Parcel in) {
            return new LelinkServiceInfo(in);
        }

        @Override
        public LelinkServiceInfo[] newArray(int size) {
            return new LelinkServiceInfo[size];
        }
    };

    @Override
    public String toString() {
        // Shows only the adapter keys of the map, e.g. [1, 3], not the entries themselves.
        return "LelinkServiceInfo{name=" + mName + ", ip=" + mIp + ", port=" + mPort + ", uid="
                + mUid + ", manufacturer=" + mManufacturer + ", browserInfos=" + mBrowserInfos.keySet()
                + "}";
    }
}
