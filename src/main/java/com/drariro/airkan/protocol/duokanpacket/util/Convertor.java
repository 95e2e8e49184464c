/*
 * Converts between Java primitives and big-endian byte arrays, most significant byte first, so
 * each encoder and its matching decoder round-trip a value. Decoders check the array length first
 * and return -1 on a mismatch, and the float methods reuse the int conversions through the IEEE
 * bit pattern.
 */
package com.drariro.airkan.protocol.duokanpacket.util;

public class Convertor {
	
	
	public static int byteArrayToInt(byte[] bytes) {
		if (bytes.length != 4) {    
	        return -1;    
        }  
		// Builds the value one byte at a time, masking each byte with 0xff so a negative byte
		// doesn't sign-extend; e.g. {0x00,0x00,0x01,0x02} gives 258.
		int res = ((bytes[0] & 0xff) << 8 & 0xff00) | (bytes[1] & 0xff);
		res = (res << 8 & 0xffff00) | (bytes[2] & 0xff);
		res = (res << 8 & 0xffffff00) | (bytes[3] & 0xff);
		return res;
	}
	
	public static byte[] intToByteArray(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) ((i >> 24) & 0xFF);    
        result[1] = (byte) ((i >> 16) & 0xFF);    
        result[2] = (byte) ((i >> 8) & 0xFF);    
        result[3] = (byte) (i & 0xFF);
        return result;
    }
	
	public static byte[] shortToByteArray(short i) {
        byte[] result = new byte[2];
        result[0] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) (i & 0xFF);
        return result;
    }

	public static short byteArrayToShort(byte[] bytes){
		if(bytes.length != 2){
			return -1;
		}
		// The 0xff00 mask drops sign extension from the high byte; e.g. {0xFF,0xFE} yields 0xFFFE,
		// which the short cast reads as -2.
		short res = (short)((bytes[0] << 8) & 0xff00);
		res |= bytes[1] & 0xff;
		return res;
	}
	
	public static byte[] byteToByteArray(byte value)  {   
		byte[] ret = new byte[1];
		ret[0] = value;
		return ret;
	}
	
	public static float byteArrayToFloat(byte[] bytes) {
		// A wrong length makes byteArrayToInt return -1, whose bits decode to NaN.
		return Float.intBitsToFloat(byteArrayToInt(bytes));
	}
	
	public static byte[] floatToByteArray(float f) {
		return intToByteArray(Float.floatToIntBits(f));
	}
	
	public static byte[] longToByteArray(long i) {
        byte[] result = new byte[8];
        result[0] = (byte) ((i >> 56) & 0xFF);
        result[1] = (byte) ((i >> 48) & 0xFF);
        result[2] = (byte) ((i >> 40) & 0xFF);
        result[3] = (byte) ((i >> 32) & 0xFF);
        result[4] = (byte) ((i >> 24) & 0xFF);
        result[5] = (byte) ((i >> 16) & 0xFF);    
        result[6] = (byte) ((i >> 8) & 0xFF);    
        result[7] = (byte) (i & 0xFF);
        return result;
    }
	
	public static long byteArrayToLong(byte[] bytes) {
		if (bytes.length != 8) {    
	        return -1;    
        }  
		// This first shift is int arithmetic, which cannot overflow because it tops out at 0xff00;
		// every later shift runs on the long.
		long res = (bytes[0] & 0xff) << 8;
		res = (res | (bytes[1] & 0xff)) << 8;
		res = (res | (bytes[2] & 0xff)) << 8;
		res = (res | (bytes[3] & 0xff)) << 8;
		res = (res | (bytes[4] & 0xff)) << 8;
		res = (res | (bytes[5] & 0xff)) << 8;
		res = (res | (bytes[6] & 0xff)) << 8;
		res = res | (bytes[7] & 0xff);
		return res;
	}
}
