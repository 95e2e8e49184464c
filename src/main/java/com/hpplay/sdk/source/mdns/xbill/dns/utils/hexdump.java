package com.hpplay.sdk.source.mdns.xbill.dns.utils;

/*
 * A routine for dumping byte arrays.
 */
public class hexdump {
    private static final char[] hex = "0123456789ABCDEF".toCharArray();

    /**
     * Dump a byte array to a String, starting at offset 0, and including
     * all bytes of the array.
     *
     * @param description An optional data description (may be null)
     * @param array       The data
     */
    public static String dump(String description, byte[] array) {
        return dump(description, array, 0, array.length);
    }

    /**
     * Dump a byte array to a String, starting at the given offset, and including
     * length bytes.
     *
     * @param description An optional data description (may be null)
     * @param array       The data
     * @param offset      The starting offset
     * @param length      The number of bytes
     */
    public static String dump(String description, byte[] array, int offset,
                              int length) {
        StringBuffer sb = new StringBuffer();

        sb.append(length + "b");
        if (description != null)
            sb.append(" (" + description + ")");
        sb.append(':');

        // Rounds the header length up past the next multiple of 8, which is where the tab lands.
        // For example, "16b:" (4 chars) gives 8.
        int prefixlen = (sb.toString().length() + 8) & ~7;
        sb.append('\t');
        // Each byte takes 3 columns. With prefixlen 8 this gives (80 - 8) / 3 = 24 bytes per line.
        int perline = (80 - prefixlen) / 3;
        for (int i = 0; i < length; i++) {
            if (i != 0 && i % perline == 0) {
                sb.append('\n');
                // Continuation lines are indented with the same number of tabs, so the hex columns
                // line up.
                for (int j = 0; j < (prefixlen / 8); j++)
                    sb.append('\t');
            }
            // offset + length must not exceed array.length.
            int b = (array[i + offset]) & 0xFF;
            sb.append(hex[b >> 4]);
            sb.append(hex[b & 0xF]);
            sb.append(' ');
        }
        sb.append('\n');
        return sb.toString();
    }
}
