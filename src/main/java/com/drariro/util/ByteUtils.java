package com.drariro.util;

import java.nio.charset.StandardCharsets;

public class ByteUtils {

    private ByteUtils() {
    }

    /**
     * CRC-16 (polynomial 0xA001 reflected, start 0xFFFF) of the string's UTF-8 bytes, as 0..65535.
     */
    public static int getCrc16(String str) {
        int crc = 0xFFFF;
        for (byte b : str.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
