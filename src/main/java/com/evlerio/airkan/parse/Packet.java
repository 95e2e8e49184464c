package com.evlerio.airkan.parse;

/**
 * Base for wire packets; data holds the encoded bytes and stays null until a subclass fills it.
 */
public class Packet {
    protected byte[] data = null;


    public byte[] getData() {
        return this.data;
    }

    // Subclasses that encode or decode themselves override these two.
    public byte[] make() {
        return this.data;
    }

    public int parse(byte[] data) {
        this.data = data;
        return 0;
    }
}
