/*
 * Reads and writes a seven-byte header: a code, a four-byte id and a two-byte length, each high
 * byte first. The decoding constructor fills the fields from bytes, and the two encoding
 * constructors write the bytes from the fields. The (code, length) constructor takes the next
 * value of the static idGenerator, shared by all instances, and records it in PhotoControlIDList
 * under the code.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class PhotoControlHeader extends Packet{
    private static int idGenerator = 0;
    private byte code = 0;
    private int id = 0;
    private short length = 0;
    private String TAG = "PhotoCtrlHDR";

    public int getId() {
        return id;
    }

    public byte getCode() {
        return code;
    }

    public short getLength() {
        return length;
    }

    /**
     * An array of any other size is logged, and code, id and length stay zero with the data not
     * copied.
     */
    public PhotoControlHeader(byte[] data) {
        if (data.length != 7) {
            Log.e(TAG, "Length is not correct");
            return;
        }
        this.data = data.clone();

        this.code = this.data[0];
        // Each step shifts the id left one byte and ORs in the next. Bytes 00 00 01 02 give
        // (1<<8)|2 = 258.
        this.id = this.data[1]&0xff;
        this.id = (this.id<<8) & 0xff00 | (this.data[2]&0xff);
        this.id = (this.id<<8) & 0xffff00 | (this.data[3]&0xff);
        this.id = (this.id<<8) & 0xffffff00 | (this.data[4]&0xff);

        // The sign of data[5] drops out when the result is masked to its high byte and cast to
        // short.
        this.length = (short)(this.data[5]<<8);
        this.length = (short) (this.length & 0xff00 |(this.data[6]&0xff));

        Log.d(TAG, "code:"+code+" length:"+length+" id:"+id);
    }

    //new id
    public PhotoControlHeader(byte code, short length) {
        Log.d(TAG, "code:"+code+" length:"+length);
        this.code = code;
        this.length = length;
        // The counter is increased before use, so the first id handed out is 1.
        idGenerator++;
        id = idGenerator;
        this.data = new byte[7];
        this.data[0] = this.code;
        this.data[1] = (byte) (id>>24 & 0xff);
        this.data[2] = (byte) (id>>16 & 0xff);
        this.data[3] = (byte) (id>>8 & 0xff);
        this.data[4] = (byte) (id & 0xff);
        this.data[5] = (byte) (this.length>>8 & 0xff);
        this.data[6] = (byte) (this.length & 0xff);
        Log.d(TAG,"add id["+id+"] for code["+code+"]");
        // Codes outside 1..14 are rejected there and not recorded, but the header is still built.
        PhotoControlIDList.setID(code,id);
        Log.d(TAG, "code:"+this.code+" length:"+this.length+" id:"+id);
    }

    /**
     * Uses the caller's id and leaves idGenerator and the id list unchanged.
     */
    public PhotoControlHeader(int id, byte code, short length) {
        Log.d(TAG, "code:"+code+" length:"+length);
        this.code = code;
        this.length = length;
        this.id = id;

        this.data = new byte[7];
        this.data[0] = this.code;
        this.data[1] = (byte) (this.id>>24 & 0xff);
        this.data[2] = (byte) (this.id>>16 & 0xff);
        this.data[3] = (byte) (this.id>>8 & 0xff);
        this.data[4] = (byte) (this.id & 0xff);

        this.data[5] = (byte) (this.length>>8 & 0xff);
        this.data[6] = (byte) (this.length & 0xff);
    }
}
