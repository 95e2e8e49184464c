/*
 * Joins two to six byte arrays into one new array, keeping their order. Each overload sizes the
 * result from the summed lengths, then copies each input in at a running offset. The inputs are
 * not changed.
 */
package com.evlerio.airkan.parse;

public class ByteOp {
    /**
     * The second array starts at data1.length, so {1,2} and {3} give {1,2,3}. An empty array adds
     * nothing, and a null argument throws on its length.
     */
    public static byte[] concat(byte[] data1, byte[] data2)
    {
        byte[] data = new byte[data1.length+ data2.length];
        System.arraycopy(data1, 0, data, 0, data1.length);
        System.arraycopy(data2, 0, data, data1.length, data2.length);

        return data;
    }

    /**
     * index is the write position for the next input, and it moves forward by each copied length.
     */
    public static byte[] concat(byte[] data1, byte[] data2, byte[] data3)
    {
        byte[] data = new byte[data1.length+ data2.length+data3.length];
        int	index = 0;
        System.arraycopy(data1, 0, data, index, data1.length);
        index += data1.length;
        System.arraycopy(data2, 0, data, index, data2.length);
        index += data2.length;
        System.arraycopy(data3, 0, data, index, data3.length);

        return data;
    }

    /**
     * The same running-offset copy as the other overloads, with each copy and its offset step
     * written on one line.
     */
    public static byte[] concat(byte[] data1, byte[] data2, byte[] data3, byte[] data4)
    {
        byte[] data = new byte[data1.length+data2.length+data3.length+data4.length];
        int	index = 0;
        System.arraycopy(data1, 0, data, index, data1.length);    index += data1.length;
        System.arraycopy(data2, 0, data, index, data2.length);    index += data2.length;
        System.arraycopy(data3, 0, data, index, data3.length);  index += data3.length;
        System.arraycopy(data4, 0, data, index, data4.length);

        return data;
    }

    /**
     * For five inputs of lengths 2, 9, 5, 2 and 0, the copies start at 0, 2, 11 and 16, and the
     * result holds 18 bytes.
     */
    public static byte[] concat(byte[] data1, byte[] data2, byte[] data3, byte[] data4, byte[] data5) {
        byte[] data = new byte[data1.length + data2.length + data3.length + data4.length + data5.length];
        int index = 0;
        System.arraycopy(data1, 0, data, index, data1.length);
        index += data1.length;
        System.arraycopy(data2, 0, data, index, data2.length);
        index += data2.length;
        System.arraycopy(data3, 0, data, index, data3.length);
        index += data3.length;
        System.arraycopy(data4, 0, data, index, data4.length);
        index += data4.length;
        System.arraycopy(data5, 0, data, index, data5.length);

        return data;
    }

    /**
     * The sum of the six lengths is an int, so inputs whose total passes Integer.MAX_VALUE
     * overflow it before the array is allocated.
     */
    public static byte[] concat(byte[] data1, byte[] data2, byte[] data3, byte[] data4, byte[] data5, byte[] data6) {
        byte[] data = new byte[data1.length + data2.length + data3.length + data4.length + data5.length + data6.length];
        int index = 0;
        System.arraycopy(data1, 0, data, index, data1.length);
        index += data1.length;
        System.arraycopy(data2, 0, data, index, data2.length);
        index += data2.length;
        System.arraycopy(data3, 0, data, index, data3.length);
        index += data3.length;
        System.arraycopy(data4, 0, data, index, data4.length);
        index += data4.length;
        System.arraycopy(data5, 0, data, index, data5.length);
        index += data5.length;
        System.arraycopy(data6, 0, data, index, data6.length);

        return data;
    }

}
