/*
 * A mutable holder that pairs an int type tag, a description and a byte payload, and starts empty.
 */
package com.evlerio.airkan.common;

public class BufferData
{
    public int type;
    public String desc;
    public byte[] data;

    public BufferData()
    {
        type = 0;
        desc = null;
        data = null;
    }
}
