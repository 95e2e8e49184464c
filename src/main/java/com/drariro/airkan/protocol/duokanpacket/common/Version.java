/*
 * Holds a protocol version as an int plus a display text, and compares versions by the int alone.
 */
package com.drariro.airkan.protocol.duokanpacket.common;

public class Version {
    private int mVersion = 0x01000000;
    private String mText = "Airkan Protocol Version 1.0";

    public Version() {

    }

    public Version(int version, String text) {
        mVersion = version;
        mText = text;
    }

    /**
     * Text is ignored, so equal numbers with different texts count as equal; null gives false.
     */
    public boolean equal(Version version) {
        if (version == null)
            return false;
        if (mVersion == version.getVersion())
            return true;
        return false;
    }

    /**
     * Strict signed int comparison: the default 0x01000000 is greater than 0x00FFFFFF but not
     * greater than itself; null gives false.
     */
    public boolean greater(Version version) {
        if (version == null)
            return false;
        if (mVersion > version.getVersion())
            return true;
        return false;
    }

    public String getText() {
        return mText;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setVersion(int version) {
        mVersion = version;
    }
}
