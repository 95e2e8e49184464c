/*
 * Describes one discovered network service and decides when two descriptions are the same service.
 * Identity is a string hash of name, type, port, last IP and extra text, or of name, type and port
 * alone where the address may differ. ServiceList relies on these hashes for lookups and duplicate
 * checks. The MAC comes from the mac field for adb services and otherwise from parsing the extra
 * text.
 */
package com.evlerio.airkan.common;

import com.evlerio.airkan.common.aidl.ParcelService;

public class ServiceData {
    private static String TAG = "ServiceData";
    public static final String KBTSpeaker = "BTSpeaker";
    public String name;
    public String[] ip;
    public String type;
    public int port;

    public String model;
    public String displayName;

    public String mac;
    public String brand;
    public String extraText;

    public ServiceData() {}

    /**
     * Both name and displayName take dispName, and the IP array is cloned so the caller can change
     * its array without affecting this object.
     */
    public ServiceData(String[] ipAddr, String dispName,String boardName, String modelName, String uuid) {
        this.name = dispName;
        this.displayName = dispName;
        if (null == ipAddr) {
            this.ip = null;
        } else {
            this.ip = ipAddr.clone();
        }
        this.model = modelName;
        this.mac = uuid;
        this.brand = boardName;
    }

    /**
     * Copies everything except model and brand, which stay null in the copy; the IP array is
     * cloned, not shared.
     */
    public ServiceData(ServiceData other) {
        this.name = other.name;
        this.type = other.type;
        this.port = other.port;
        if (null == other.ip) {
            this.ip = null;
        } else {
            this.ip = other.ip.clone();
        }

        this.displayName = other.displayName;
        this.mac = other.mac;
        extraText = other.extraText;

    }

    /**
     * displayName is set to the parcel's name; model, brand and mac stay null.
     */
    public ServiceData(ParcelService other) {
        this.name = other.name;
        this.type = other.type;
        this.port = other.port;
        if (null == other.ip) {
            this.ip = null;
        } else {
            this.ip = other.ip.clone();
        }

        this.displayName = this.name;
        extraText = other.extraText;
    }

    /**
     * Overloads rather than overrides Object.equals, so it runs only where the argument's static
     * type is ServiceData; two objects match when their hash() values are equal.
     */
    public boolean equals(ServiceData other) {
        if (this.hash() == other.hash()) {
            return true;
        }

        return false;
    }

    public boolean equalsIgnoreIP(ServiceData other) {
        int source = hashWithoutIP();
        int dest = other.hashWithoutIP();
        Log.d(TAG, "ignore ip, source hash:" + source
                + " dest hash:" + dest);
        if (source == dest) {
            return true;
        }

        return false;
    }

    /**
     * Null fields append as the text "null", so name "tv", type "_x._tcp.", port 8080, no IP and
     * no extra text hash the string "tv_x._tcp.8080nullnull".
     */
    public int hash() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(name);
        sBuilder.append(type);
        sBuilder.append(port);
        sBuilder.append(getIP());
        sBuilder.append(extraText);
        return sBuilder.toString().hashCode();
    }

    public int hashWithoutIP() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(name);
        sBuilder.append(type);
        sBuilder.append(port);
        return sBuilder.toString().hashCode();
    }

    /**
     * Yields the last address, or null when the array is null or empty.
     */
    public String getIP() {
        if (null == ip) {
            return null;
        }

        if (ip.length > 0) {
            return ip[ip.length - 1];
        } else {
            return null;
        }
    }

    public String getMac() {
        // for adb
        if ("_adb._airkan.".equalsIgnoreCase(type)) {
            return this.mac;
        }

        MdnsExtraData data = new MdnsExtraData();
        data.parse(extraText);
        return data.getBoxMac();
    }
    
}
