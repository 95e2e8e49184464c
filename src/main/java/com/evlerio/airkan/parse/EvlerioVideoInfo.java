/*
 * Encodes and decodes a media record as tagged fields: tag 0x0a with an 8-byte mediaID, 0x0b with
 * a 4-byte ci, and 0x09 with a one-byte preferSource. make prefixes the fields with type 0x06 and
 * a one-byte body length. parse reads the fields only, so a leading 0x06 hits the unknown-tag
 * branch and fails. The getters and setters log the value before they read or write it.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class EvlerioVideoInfo extends Packet {
    private String TAG = "DKVideoInfo";

    private long mediaID = 0;
    private int  ci = 0;
    private byte preferSource = 3;
    
    public EvlerioVideoInfo() {

    }
    
    public EvlerioVideoInfo(long mediaID, int ci) {
        this.mediaID = mediaID;
        this.ci = ci;
    }
    
    public EvlerioVideoInfo(long mediaID, int ci, byte preferSource) {
        this.mediaID = mediaID;
        this.ci = ci;
        this.preferSource = preferSource;
    }
    
    /**
     * Builds a five-byte field: the tag, then the first four bytes that TypeConvertor gives for
     * value.
     */
    public static byte[] makeTypeInt(byte type, int value) {
        byte[] data = TypeConvertor.intToByteArray(value);
        byte[] message = new byte[1+4];
        message[0] = type;
        
        System.arraycopy(data, 0, message,1,4);
        return message;
    }
    /**
     * Builds a nine-byte field: the tag, then the first eight bytes of the converted long.
     */
    public static byte[] makeTypeLong(byte type, long value) {
        byte[] data = TypeConvertor.longToByteArray(value);
        byte[] message = new byte[1+8];
        message[0] = type;
        System.arraycopy(data, 0, message,1,8);
        return message;
    }
    
    /**
     * The body is 9 + 5 + 2 = 16 bytes, so the result is 18 bytes, and it is also kept in data.
     */
    public  byte[] make() {
        byte[] mediaIDMessage = makeTypeLong((byte)0x0a,mediaID);
        byte[] CIMessage = makeTypeInt((byte)0x0b,ci);
        byte[] preferMessage = new byte[2];
        preferMessage[0] = (byte)0x09;
        preferMessage[1] = preferSource;

        byte[] typeAndLength = new byte[2];
        typeAndLength[0] = (byte)0x06;
        // The body length is stored in one byte, which holds the fixed 16 here.
        typeAndLength[1] = (byte)(mediaIDMessage.length + CIMessage.length + preferMessage.length);

        this.data = ByteOp.concat(typeAndLength, mediaIDMessage,CIMessage,preferMessage);
        Log.d(TAG,"data len:"+data.length);
        return data ;
    }
    
    /**
     * Walks the array one tag at a time and moves i past each tag and its value. Fields may come
     * in any order or repeat, and a later value replaces an earlier one. An empty array returns 0
     * with nothing changed. On -1, fields already read stay assigned.
     */
    public int parse(byte[] data) {
        int i = 0;
        while (i < data.length) {
            byte type = data[i];
            Log.d(TAG,"type:"+type);

            switch (type) {
                case 0x0a:
                    Log.d(TAG,"to parse mediaid, i:"+i);
                    // These are the bytes left after the tag. For a 12-byte array with the tag at
                    // i=4, 12-4-1 = 7 < 8, so it fails.
                    if (data.length - i - 1 < 8) {
                        Log.w(TAG,"mediaid truncated");
                        return -1;
                    }
                    byte[] idData = new byte[8];
                    System.arraycopy(data,i+1,idData,0,8);
                    this.mediaID = TypeConvertor.byteArrayToLong(idData);
                    Log.d(TAG,"mediaID:"+this.mediaID);
                    i += 1+8;
                    break;
                case 0x0b:
                    Log.d(TAG,"to parse ci, i:"+i);
                    if (data.length - i - 1 < 4) {
                        Log.w(TAG,"ci truncated");
                        return -1;
                    }
                    byte[] ciData = new byte[4];
                    System.arraycopy(data,i+1,ciData,0,4);
                    this.ci= TypeConvertor.byteArrayToInt(ciData);
                    Log.d(TAG,"ci:"+this.ci);
                    i += 1+4;
                    break;
                case 0x09:
                    Log.d(TAG,"to parse source, i:"+i);
                    if (data.length - i - 1 < 1) {
                        Log.w(TAG,"source truncated");
                        return -1;
                    }
                    // The one value byte directly follows the tag, and the check above ensures it
                    // exists.
                    this.preferSource = data[i+1];
                    Log.d(TAG,"preferSource:"+this.preferSource);
                    i += 1+1;
                    break;
                // Any byte that is not one of the three tags, including a stray value byte, stops
                // the parse.
                default:
                    Log.w(TAG,"invalid type");
                    return -1;
            }
        }
        
        return 0;
    }
    
    public long getMediaID() {
        Log.d(TAG,"mediaID:"+this.mediaID);
        return this.mediaID;
    }
    
    public int getCI() {
        Log.d(TAG,"ci:"+this.ci);
        return this.ci;
    }
    
    public byte getPreferSource() {
        Log.d(TAG,"preferSource:"+this.preferSource);
        return this.preferSource;
    }
    
    public void setCI(int ci) {
        Log.d(TAG,"ci:"+ci);
        this.ci = ci;
    }
    public void setMediaID(long mediaID) {
        Log.d(TAG,"mediaID:"+mediaID);
        this.mediaID = mediaID;
    }
    public void setPreferSource(byte preferSource) {
        Log.d(TAG,"preferSource:" + preferSource);
        this.preferSource = preferSource;
    }
}
