/*
 * Mutable holder that BonjourAdmin fills through the setters after a resolve, then hands to its
 * listener and logs.
 */
package com.miui.bonjour.serviceinfo.impl;

import com.miui.bonjour.serviceinfo.BonjourServiceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Equality is the inherited identity, so maps keyed by these objects, such as the admin's
 * registrations, match only the same instance.
 */
public class BonjourServiceInfoImpl implements BonjourServiceInfo {

    private String mName;
    private String mType;
    private String mIp;
    private int mPort;
    // Never null, so readers can look up TXT keys of a service that announced none.
    private Map<String, String> mProperties = new HashMap<>();

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    @Override
    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    @Override
    public Map<String, String> getProperties() {
        // Returns the held map itself, so a caller's changes show in this info.
        return mProperties;
    }

    public void setProperties(Map<String, String> properties) {
        mProperties = properties;
    }

    @Override
    public String toString() {
        // Used in the admin's found and lost log lines.
        return "BonjourServiceInfo{name=" + mName + ", type=" + mType + ", ip=" + mIp
                + ", port=" + mPort + ", properties=" + mProperties + "}";
    }
}
