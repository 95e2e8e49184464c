/*
 * Static big-endian conversions between ints, longs, shorts, floats and byte arrays. The
 * array-to-number methods return -1 when the array has the wrong length. The float methods reuse
 * the int ones on the raw IEEE 754 bits.
 */
package com.evlerio.airkan.parse;

public class TypeConvertor {

	/**
	 * Builds the value one byte at a time, masking each byte with 0xff so that negative bytes add
	 * no sign bits; {0x01, 0x02, 0x03, 0x04} gives 0x01020304. The -1 returned for a wrong length
	 * equals the result for four 0xff bytes.
	 */
	public static int byteArrayToInt(byte[] b){
		if(b.length != 4){
			return -1;
		}
		
		int res = 0;
		
		res = b[0];
		res = res & 0xff;
        res = (res << 8) & 0xff00;
        
        res = (res | (b[1] & 0xff)) << 8 & 0xffff00;
        res = (res | (b[2] & 0xff)) << 8 & 0xffffff00;
        res = res | (b[3] & 0xff);
		return res;
	}
	
	/**
	 * Writes the highest byte first, the inverse of byteArrayToInt, so 258 gives {0, 0, 1, 2}.
	 */
	public static byte[] intToByteArray(int i){
		byte[] b = new byte[4];
        b[0] = (byte) ((i >> 24) & 0xff);  
        b[1] = (byte) ((i >> 16) & 0xff);  
        b[2] = (byte) ((i >> 8) & 0xff);  
        b[3] = (byte) ((i) & 0xff);  
		
		return b;
	}
	
	public static float byteArrayToFloat(byte[] b){
		return Float.intBitsToFloat(byteArrayToInt(b));
	}
	
	public static byte[] floatToByteArray(float f){
		return intToByteArray(Float.floatToIntBits(f));
	}

	/**
	 * Same byte-at-a-time scheme over eight bytes, with long masks so that no byte is
	 * sign-extended.
	 */
	public static long byteArrayToLong(byte[] b){
		if(b.length != 8){
			return -1;
		}
		
		long res = 0;
		
		res = b[0] & 0xff;
        res = (res << 8) & 0xff00L;
        
        res = (res | (b[1] & 0xffL)) << 8 & 0xffff00L;
        res = (res | (b[2] & 0xffL)) << 8 & 0xffffff00L;
        res = (res | (b[3] & 0xffL)) << 8 & 0xffffffff00L;
        res = (res | (b[4] & 0xffL)) << 8 & 0xffffffffff00L;
        res = (res | (b[5] & 0xffL)) << 8 & 0xffffffffffff00L;
        res = (res | (b[6] & 0xffL)) << 8 & 0xffffffffffffff00L;
        res = res | (b[7] & 0xffL);

		return res;
	}
	
	public static byte[] longToByteArray(long l){
		byte[] b = new byte[8];
        b[0] = (byte) ((l >> 56) & 0xffL);  
        b[1] = (byte) ((l >> 48) & 0xffL);  
        b[2] = (byte) ((l >> 40) & 0xffL);  
        b[3] = (byte) ((l >> 32) & 0xffL);  
        b[4] = (byte) ((l >> 24) & 0xffL);  
        b[5] = (byte) ((l >> 16) & 0xffL);  
        b[6] = (byte) ((l >> 8) & 0xffL);  
        b[7] = (byte) ((l) & 0xffL);  
		return b;
	}
	
	/**
	 * Same scheme over two bytes; the short cast keeps the sign, so {0x80, 0x01} gives -32767.
	 */
	public static short byteArrayToShort(byte[] b){
		if(b.length != 2){
			return -1;
		}
		
		short res = 0;
		
		res = b[0];
		res = (short) (res & 0xff);
        res = (short) ((res << 8) & 0xff00);
        
        res = (short) (res | (b[1] & 0xff));

		return res;
	}
	
	public static byte[] shortToByteArray(short s){
		byte[] b = new byte[2];
        b[0] = (byte) ((s >> 8) & 0xff);  
        b[1] = (byte) ((s) & 0xff);  
		
		return b;
	}
}
