/*
 * Converts between Java numbers and big-endian byte arrays for the fixed-width packet fields.
 * Floats go through their IEEE 754 bit pattern as an int. Each decoder requires exactly the
 * field's width and returns -1 otherwise; for the float decoder that -1 is reinterpreted as bits,
 * giving a NaN.
 */
package com.drariro.airkan.protocol.duokanpacket;

public class TypeConvertor
{
    public static float byteArrayToFloat(byte[] d)
    {
        return Float.intBitsToFloat(byteArrayToInt(d));
    }
    
    public static int byteArrayToInt(byte[] b)
    {
        if(b.length != 4)
            return -1;
        // big-endian: b[0] is the most significant byte
        return (b[0] & 0xff) << 8 * 3 |
               (b[1] & 0xff) << 8 * 2 |
               (b[2] & 0xff) << 8 * 1 |
               (b[3] & 0xff);
    }
    
    public static long byteArrayToLong(byte[] b)
    {
        if(b.length != 8)
            return -1;
        // big-endian: b[0] is the most significant byte
        return (b[0] & 0xffL) << 8 * 7 |
               (b[1] & 0xffL) << 8 * 6 |
               (b[2] & 0xffL) << 8 * 5 |
               (b[3] & 0xffL) << 8 * 4 |
               (b[4] & 0xffL) << 8 * 3 |
               (b[5] & 0xffL) << 8 * 2 |
               (b[6] & 0xffL) << 8 * 1 |
               (b[7] & 0xffL);
    }
    
    /**
     * Masking the low byte stops its sign from spreading into the high byte. For example {0x01,
     * 0xFF} gives 0x01FF = 511, and {0x80, 0x00} gives -32768.
     */
    public static short byteArrayToShort(byte[] b)
    {
        if(b.length != 2)
            return -1;
        return (short)((short)(b[0] << 8 * 1) & 0xff00 |
               (short)(b[1] & 0x00ff));
    }
    
    public static byte[] floatToByteArray(float f)
    {
        return intToByteArray(Float.floatToIntBits(f));
    }
    
    /**
     * Writes the most significant byte first, so 258 becomes {0, 0, 1, 2}; byteArrayToInt reverses
     * this.
     */
    public static byte[] intToByteArray(int i)
    {
        byte b[] = new byte[4];
        b[0] = (byte)((i >> (8 * 3)) & 0xff);
        b[1] = (byte)((i >> (8 * 2)) & 0xff);
        b[2] = (byte)((i >> (8 * 1)) & 0xff);
        b[3] = (byte)(i & 0xff);
        return b;
    }
    
    public static byte[] longToByteArray(long l)
    {
        byte b[] = new byte[8];
        b[0] = (byte)((l >> (8 * 7)) & 0xff);
        b[1] = (byte)((l >> (8 * 6)) & 0xff);
        b[2] = (byte)((l >> (8 * 5)) & 0xff);
        b[3] = (byte)((l >> (8 * 4)) & 0xff);
        b[4] = (byte)((l >> (8 * 3)) & 0xff);
        b[5] = (byte)((l >> (8 * 2)) & 0xff);
        b[6] = (byte)((l >> (8 * 1)) & 0xff);
        b[7] = (byte)(l & 0xff);
        return b;
    }
    
    /**
     * The shift works on the sign-extended short, but only the low 8 bits of each result are kept,
     * so -2 gives {0xFF, 0xFE}.
     */
    public static byte[] shortToByteArray(short s)
    {
        byte b[] = new byte[2];
        b[0] = (byte)((s >> (8 * 1)) & 0xff);
        b[1] = (byte)(s & 0xff);
        return b;
    }
    
}
