/*
 * Holds a protocol version number with a descriptive text and compares versions by the number
 * alone, ignoring the text.
 */
package com.evlerio.airkan.common;

public class Version {
    private int mVersion;
    private String mText;

    public Version() {
        // The no-argument constructor pairs 0x01000000 with the text naming version 1.0.
        this.mVersion = 0x01000000;
        this.mText = "Airkan Protocol Version 1.0";
    }

    public Version(int version, String text) {
        this.mVersion = version;
        this.mText = text;
    }

    /**
     * A null argument yields false here and in greater. Otherwise the ints are compared directly,
     * so 0x01000001 is greater than the default 0x01000000 and not equal to it.
     */
    public boolean equal(Version another) {
        if (null == another) {
            return false;
        }

        if (this.mVersion == another.getVersion()) {
            return true;
        }

        return false;
    }

    public boolean greater(Version another) {
        if (null == another) {
            return false;
        }

        if (this.mVersion > another.getVersion()) {
            return true;
        }

        return false;
    }

    public int getVersion() {
        return this.mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public String getText() {
        return this.mText;
    }

    public void setText(String text) {
        this.mText = text;
    }
}
