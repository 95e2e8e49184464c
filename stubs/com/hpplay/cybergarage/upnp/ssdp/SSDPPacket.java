// Stands in for the SSDP packet of the UPnP library that the sender SDK (com.hpplay) bundles: the
// bytes of one search response.
package com.hpplay.cybergarage.upnp.ssdp;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SSDPPacket {

    private final byte[] mData;

    public SSDPPacket(byte[] data) {
        mData = data;
    }

    /**
     * The first length bytes of data.
     */
    public SSDPPacket(byte[] data, int length) {
        this(java.util.Arrays.copyOf(data, length));
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * The value of a header line, by case-insensitive name; null without one.
     */
    public String getHeader(String name) {
        String prefix = name.toLowerCase(Locale.ROOT) + ":";
        for (String line : new String(mData, StandardCharsets.UTF_8).split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }
}
