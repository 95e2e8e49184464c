/*
 * Holds a video or music URL and encodes or decodes it as type-length-value items. make and parse
 * cover the video form (resolution plus URL), while make4Music and parse4Music cover the music
 * form (title, URL, a two-byte index and a one-byte state). Both make methods put a two-byte
 * length of the items in front and store the result in the inherited data field. Both parse
 * methods read a type byte at index 0, so that length prefix must be removed before parsing.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class VideoURL extends Packet {
    private String TAG = "VideoURL";
    private String mUrl = null;
    private byte mResolution = 0;
    /**
     * Set true only by the constructors, and only when the URL is non-null; the parse methods
     * never change it.
     */
    private boolean mIsValid = false;
    private String mTitle = null;
    private short mIndex = 0;
    private byte mState = 0;

    public VideoURL() {

    }

    /**
     * The resolution is stored even when url is null, but the object then stays invalid with a
     * null URL.
     */
    public VideoURL(byte res, String url) {
        mResolution = res;
        if (null == url) {
            Log.w(TAG, "url is null");
            return;
        }

        mUrl = url;
        mIsValid = true;
    }

    /**
     * A null url returns before any field is set. index and state are narrowed to short and byte,
     * so values outside those ranges wrap.
     */
    public VideoURL(byte res, String title, String url, int index, int state) {
        if (null == url) {
            Log.w(TAG, "music url is null");
            return;
        }

        mTitle = title;
        mIndex = (short) index;
        mState = (byte) state;
        mUrl = url;
        mIsValid = true;
    }

    public static byte[] makeTypeByte(byte type, byte value) {
        return new byte[]{type, value};
    }

    /**
     * Copies exactly four bytes of the intToByteArray output after the type byte.
     */
    public static byte[] makeTypeInt(byte type, int value) {
        byte[] valueB = TypeConvertor.intToByteArray(value);

        byte[] data = new byte[5];
        data[0] = type;
        System.arraycopy(valueB, 0, data, 1, 4);

        return data;
    }

    /**
     * Same layout as VersionData.makeTypeString: type byte, two-byte length, then the text in the
     * default charset; null text gives a zero-length item.
     */
    public static byte[] makeTypeString(byte type, String text) {
        byte[] valueB;
        valueB = (text != null) ? text.getBytes() : (new byte[0]);

        byte[] lenB = TypeConvertor.shortToByteArray((short) valueB.length);

        byte[] data = new byte[3 + valueB.length];
        data[0] = type;
        System.arraycopy(lenB, 0, data, 1, 2);
        System.arraycopy(valueB, 0, data, 3, valueB.length);
        return data;
    }

    public String getURL() {
        Log.d(TAG,"url:" + mUrl);
        return mUrl;
    }

    public void setURL(String url) {
        Log.d(TAG,"url:" + url);
    }

    public byte getResolution() {
        Log.d(TAG,"resolution:" + mResolution);
        return mResolution;
    }

    public void  setResolution(byte res) {
        Log.d(TAG,"resolution:" + res);
        mResolution = res;
    }

    public boolean isValid() {
        Log.d(TAG,"valid:" + mIsValid);
        return mIsValid;
    }

    public void setValid() {
        Log.d(TAG, "set to valid.");
    }

    public void setInValid() {
        Log.d(TAG, "set to invalid.");
    }

    // TLV types: 3 = url, 4 = music title, 8 = resolution, 16 = music index, 17 = music state
    public byte[] make() {
        // The resolution item is written by hand as type 8 followed by one value byte.
        byte valB[] = new byte[2];
        valB[0] = 8;
        valB[1] = mResolution;

        byte[] urlB = null;
        if (null != mUrl) {
            urlB = makeTypeString((byte) 3, mUrl);
        }

        if (null != urlB) {
            // The prefix counts the items but not itself. Example: URL "abc" gives 2 + 6 = 8, and
            // data is 10 bytes long.
            byte[] lenB = TypeConvertor.shortToByteArray((short) (valB.length + urlB.length));
            Log.d(TAG, "make: res, url.");
            data = ByteOp.concat(lenB, valB, urlB);
        } else {
            byte[] lenB = TypeConvertor.shortToByteArray((short) valB.length);
            Log.d(TAG, "make: res.");
            data = ByteOp.concat(lenB, valB);
        }

        Log.d(TAG, "data len:" + data.length);

        return data;
    }

    public byte[] make4Music() {

        // The URL item is always written, as a zero-length item when mUrl is null; the title item
        // is left out entirely when mTitle is null.
        byte[] urlB = makeTypeString((byte) 3,mUrl);
        byte[] titleB = new byte[0];
        if(null != mTitle) {
            titleB = makeTypeString((byte) 4,mTitle);
        }

        byte[] indexValueB = TypeConvertor.shortToByteArray(mIndex);
        // Index item: type 16, then the two bytes from shortToByteArray. The two parts sit in
        // separate arrays and are joined by the concat below.
        byte[] indexB = new byte[1];
        indexB[0] = 16;
        byte[] stateB = makeTypeByte((byte) 17, mState);
        // Example: URL "ab" (5 bytes), no title, index (3 bytes) and state (2 bytes) give a length
        // of 10 and a 12-byte data array.
        byte[] lenB = TypeConvertor.shortToByteArray((short) (urlB.length + titleB.length + indexValueB.length + stateB.length + indexB.length));

        Log.i(TAG,"data content:" + lenB[0] + " : " + lenB[1]);
        // Order in the array is length, title, URL, index, state; parse4Music accepts the items in
        // any order.
        data = ByteOp.concat(lenB, titleB, urlB, indexB, indexValueB, stateB);
        Log.i(TAG,"data content len:" + data.length);
        for (int i = 0; i < data.length; ++i) {
            Log.e(TAG,"data content: " + data[i]);
        }

        return data;
    }

    /**
     * Accepts only resolution (8) and URL (3) items. Returns -1 on any other type or a bad URL
     * length and 0 once the items are used up; an empty array returns 0 with nothing changed.
     */
    public int parse(byte[] data) {
        int i = 0;
        while (i < data.length) {
            byte subcode = data[i];
            Log.d(TAG,"type:" + subcode);
            byte[] bytes = null;

            switch (subcode) {
                case 8: {
                    mResolution = data[i + 1];
                    Log.d(TAG,"resolution:" + mResolution);

                    i += 2;
                    break;
                }

                case 3: {
                    Log.d(TAG,"to parse url, i:" + i);

                    bytes = new byte[2];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    short len = TypeConvertor.byteArrayToShort(bytes);
                    Log.d(TAG,"url len:" + len);

                    i = i + 1 + bytes.length;

                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing url");
                        return -1;
                    }

                    // Same end-first bounds check as in VersionData: i moves past the text, then
                    // the copy starts at i - len.
                    i = i + len;
                    if (i > data.length) {
                        Log.e(TAG, "data length error during parsing url");
                        return -1;
                    }

                    byte[] str = new byte[len];
                    System.arraycopy(data, i - len, str, 0, len);
                    mUrl = new String(str);

                    break;
                }

                default:
                    Log.w(TAG,"invalid type:" + subcode);
                    return -1;
            }
        }

        return 0;
    }

    /**
     * Accepts URL (3), title (4), index (16) and state (17) items; a resolution item makes it
     * return -1.
     */
    public int parse4Music(byte[] data) {
        int i = 0;
        while (i < data.length) {
            byte subcode = data[i];
            Log.d(TAG,"type:" + subcode);
            byte[] bytes = null;

            switch (subcode) {
                case 3: {

                    Log.d(TAG,"to parse url, i:" + i);

                    bytes = new byte[2];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    short len = TypeConvertor.byteArrayToShort(bytes);
                    Log.d(TAG,"url len:" + len);


                    i = i + 1 + bytes.length;

                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing url");
                        return -1;
                    }

                    i = i + len;
                    if (i > data.length) {
                        Log.e(TAG, "data length error during parsing url");
                        return -1;
                    }

                    byte[] str = new byte[len];
                    System.arraycopy(data, i - len, str, 0, len);
                    mUrl = new String(str);

                    Log.d(TAG,"mUrl: " + mUrl);

                    break;
                }

                case 4: {
                    Log.d(TAG,"to parse title, i:" + i);

                    bytes = new byte[2];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    short len = TypeConvertor.byteArrayToShort(bytes);
                    Log.d(TAG,"title len:" + len);

                    i = i + 1 + bytes.length;

                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing url");
                        return -1;
                    }

                    i = i + len;
                    if (i > data.length) {
                        Log.e(TAG, "data length error during parsing url");
                        return -1;
                    }

                    byte[] str = new byte[len];
                    System.arraycopy(data, i - len, str, 0, len);
                    mTitle = new String(str);

                    Log.d(TAG,"mTitle: " + mTitle);

                    break;
                }

                case 16: {

                    bytes = new byte[2];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    mIndex = TypeConvertor.byteArrayToShort(bytes);

                    // Skips the type byte and the two index bytes.
                    i += 3;
                    Log.d(TAG,"border: " + mIndex);

                    break;
                }

                case 17:{
                    mState = data[i + 1];
                    Log.d(TAG,"music edit state:" + mState);

                    // Skips the type byte and the single state byte.
                    i += 2;
                    break;
                }

                default:
                    Log.w(TAG,"invalid type:" + subcode);
                    return -1;
            }
        }

        return 0;
    }
}
