/*
 * Holds one discovered cast device: protocol identifiers and addresses, a connection state,
 * timestamps and an untyped device object. Ordering comes from sortKey, which generatorSortKey
 * derives from findTime, connectTime and the type's weight. setFindTime and setConnectTime
 * recompute it; the constructors and setType do not, and setSortKey overwrites it directly.
 * compareTo then sorts ascending on that key.
 */
package com.drariro.client.service.type;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class DrariRoDevice implements Serializable, Comparable<DrariRoDevice> {

    public static final String INVALID_MAC = "00:00:00:00:00:00";

    /** 对Device未连接的状态   **/
    public static final int CONNECT_NONE = 0;
    /** 对Device正在连接的状态   **/
    public static final int CONNECTING = 1;
    /** 对Device已连接成功的状态   **/
    public static final int CONNECT_SUCCESS = 2;
    /** 对Device连接过，但是连接失败了   **/
    public static final int CONNECT_FAIL = 3;

    /**
     * Starts at 0, which equals CONNECT_NONE. setState accepts any int without checking it against
     * the four constants above.
     */
    private int state;
    private String ip;
    private String miplayId;
    private String lelinkId;
    private String p2pMac;
    private String manufacturer;
    private String wifiMac;
    private String bleMac;

    private String key;
    private String name;
    private DeviceType type = DeviceType.UNKNOWN;
    private boolean trust;
    private long findTime;
    private long connectTime;
    private long operateTime;
    private long sortKey;

    /**
     * Held as Object in a non-transient field, so serializing this instance needs it to be null or
     * Serializable.
     */
    private Object device;

    public DrariRoDevice() {
    }

    public DrariRoDevice(String key, DeviceType type) {
        this.key = key;
        this.type = type;
        // Only findTime is stamped here. sortKey stays 0 until generatorSortKey or a time setter
        // runs, so a freshly built device compares equal to any other device whose key is 0.
        this.findTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        // Prints miplayId under the label "id" and leaves out key, manufacturer, sortKey and the
        // device object.
        info.append("DrariRoDevice").append("{")
                .append("name=").append(name).append(",")
                .append("type=").append(type).append(",")
                .append("ip=").append(ip).append(",")
                .append("id=").append(miplayId).append(",")
                .append("lelinkId=").append(lelinkId).append(",")
                .append("p2pMac=").append(p2pMac).append(",")
                .append("wifiMac=").append(wifiMac).append(",")
                .append("bleMac=").append(bleMac).append(",")
                .append("findTime=").append(findTime).append(",")
                .append("connectTime=").append(connectTime).append(",")
                .append("operateTime=").append(operateTime).append(",")
                .append("trust=").append(trust).append(",")
                .append("state=").append(state)
                .append("}");
        return info.toString();
    }

    /**
     * Orders by sortKey, ascending. Equal keys compare as 0.
     */
    @Override
    public int compareTo(@NonNull DrariRoDevice o) {
        return Long.compare(sortKey, o.getSortKey());
    }

    public void generatorSortKey() {
        // connected devices sort before found ones, the most recent connection first
        if (connectTime == 0) {
            // For devices found but never connected, e.g. MIPLAY found at 5000 gives 5000 while
            // MIRACAST found at 1000 gives 10000, so weight can outrank an earlier find. The int
            // weight is widened to long, so even UNKNOWN stays in range: about 1.7e12 times
            // 1,000,000 is about 1.7e18.
            this.sortKey = findTime * type.getWeight();
        } else {
            // For non-negative times, negating puts every connected key below every found key:
            // connected at 6000 gives -6000 and sorts ahead of a device connected at 5000 (-5000).
            this.sortKey = connectTime * -1;
        }
    }

    public String getBleMac() {
        return bleMac;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public Object getDevice() {
        return device;
    }

    public long getFindTime() {
        return findTime;
    }

    public String getIp() {
        return ip;
    }

    public String getKey() {
        return key;
    }

    public String getLelinkId() {
        return lelinkId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getMiplayId() {
        return miplayId;
    }

    public String getName() {
        return name;
    }

    public long getOperateTime() {
        return operateTime;
    }

    public String getP2pMac() {
        return p2pMac;
    }

    public long getSortKey() {
        return sortKey;
    }

    public int getState() {
        return state;
    }

    public DeviceType getType() {
        return type;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public boolean isTrust() {
        return trust;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
        // Recomputing here keeps sortKey in step with the new time. Passing 0 moves the device
        // back to the found-only formula.
        generatorSortKey();
    }

    public void setDevice(Object device) {
        this.device = device;
    }

    public void setFindTime(long findTime) {
        this.findTime = findTime;
        // Once connectTime is non-zero, this leaves sortKey's value unchanged, because the
        // connected branch ignores findTime.
        generatorSortKey();
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLelinkId(String lelinkId) {
        this.lelinkId = lelinkId;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setMiplayId(String miplayId) {
        this.miplayId = miplayId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOperateTime(long operateTime) {
        this.operateTime = operateTime;
    }

    public void setP2pMac(String p2pMac) {
        this.p2pMac = p2pMac;
    }

    public void setSortKey(long sortKey) {
        // Overwrites the derived key; the next time setter or generatorSortKey call replaces it.
        this.sortKey = sortKey;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTrust(boolean trust) {
        this.trust = trust;
    }

    public void setType(DeviceType type) {
        // Leaves sortKey unchanged; the new weight takes effect only at the next generatorSortKey
        // or time setter call.
        this.type = type;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }
}
