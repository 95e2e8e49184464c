package com.hpplay.sdk.source.mdns.xbill.dns.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Code to convert to and from a BASE64 encoding of a byte array.
 */

public class base64 {
    /**
     * Index 64 is the padding character '='. Index -1 from indexOf marks a character outside this
     * alphabet.
     */
    private static final String Base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private base64() {
    }

    /**
     * Convert binary data to a string containing base64 encoded data
     *
     * @param b The binary data
     * @return A string containing the encoded data
     */
    public static String toString(byte[] b) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Each group of up to 3 input bytes becomes 4 output characters. The loop rounds up, so 4
        // bytes give 2 groups and 8 characters. An empty array gives "".
        for (int i = 0; i < (b.length + 2) / 3; i++) {
            short[] s = new short[3];
            short[] t = new short[4];

            // Bytes past the end are marked -1, so the code below can tell a short last group from
            // a real zero byte.
            for (int j = 0; j < 3; j++) {
                if (i * 3 + j < b.length)
                    s[j] = ((short) (b[i * 3 + j] & 0xFF));
                else
                    s[j] = -1;
            }
            // For example, a single byte 0x4D gives t[0] = 19 ('T'), t[1] = 16 ('Q') and two pads,
            // so the result is "TQ==".
            t[0] = ((short) (s[0] >> 2));
            if (s[1] == -1)
                t[1] = ((short) ((s[0] & 0x3) << 4));
            else
                t[1] = ((short) (((s[0] & 0x3) << 4) + (s[1] >> 4)));
            if (s[1] == -1) {
                t[2] = t[3] = ((short) 64);
            } else {
                if (s[2] == -1) {
                    t[2] = ((short) ((s[1] & 0xF) << 2));
                    t[3] = ((short) 64);
                } else {
                    t[2] = ((short) (((s[1] & 0xF) << 2) + (s[2] >> 6)));
                    t[3] = ((short) (s[2] & 0x3F));
                }
            }
            for (int j = 0; j < 4; j++)
                os.write(Base64.charAt(t[j]));
        }
        return new String(os.toByteArray());
    }

    /**
     * Convert a string containing base64 encoded data to binary data
     *
     * @param str The encoded string
     * @return The binary data, or null if the string is invalid
     */
    public static byte[] fromString(String str) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        byte[] array = str.getBytes();
        for (int i = 0; i < array.length; i++) {
            if (Character.isWhitespace((char) array[i]))
                continue;
            bs.write(array[i]);
        }
        array = bs.toByteArray();
        // Whitespace has already been dropped, so only the encoded characters must come in groups
        // of 4. An empty string passes and yields an empty array.
        if (array.length % 4 != 0)
            return null;

        bs.reset();
        DataOutputStream ds = new DataOutputStream(bs);

        for (int i = 0; i < (array.length + 3) / 4; i++) {
            short[] s = new short[4];
            short[] t = new short[3];
            for (int j = 0; j < 4; j++) {
                s[j] = ((short) Base64.indexOf(array[i * 4 + j]));
                if (s[j] == -1)
                    return null;
            }

            t[0] = ((short) ((s[0] << 2) + (s[1] >> 4)));
            if (s[2] == 64) {
                t[2] = t[1] = -1;
                // A "xx==" group carries one byte. Leftover low bits in the second character make
                // the group non-canonical, so it is rejected.
                if ((s[1] & 0xF) != 0)
                    return null;
            } else if (s[3] == 64) {
                t[1] = ((short) (((s[1] << 4) + (s[2] >> 2)) & 0xFF));
                t[2] = -1;
                // A "xxx=" group carries two bytes. The low 2 bits of the third character must be
                // zero.
                if ((s[2] & 0x3) != 0)
                    return null;
            } else {
                t[1] = ((short) (((s[1] << 4) + (s[2] >> 2)) & 0xFF));
                t[2] = ((short) (((s[2] << 6) + s[3]) & 0xFF));
            }
            for (int j = 0; j < 3; j++) {
                if (t[j] >= 0) {
                    try {
                        ds.writeByte(t[j]);
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }

        return bs.toByteArray();
    }

    /**
     * Convert binary data to a base64 encoded string split into lines
     *
     * @param b         The binary data
     * @param blocksize The number of characters per line
     * @param prefix    A string prepended to each line
     * @param multiline Whether " )" is appended after the last line
     * @return The formatted string
     */
    public static String formatString(byte[] b, int blocksize, String prefix,
                                      boolean multiline) {
        String s = base64.toString(b);
        StringBuffer sb = new StringBuffer();

        // blocksize must be positive, or i never advances. For example, 10 characters with
        // blocksize 4 give lines of 4, 4 and 2. Every line gets the prefix, but only lines before
        // the last end in "\n".
        for (int i = 0; i < s.length(); i += blocksize) {
            sb.append(prefix);
            if (i + blocksize >= s.length()) {
                sb.append(s.substring(i));
                if (multiline)
                    sb.append(" )");
            } else {
                sb.append(s.substring(i, i + blocksize));
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
