/*
 * Builds and parses the type-length-value payload of a version exchange: either a version
 * announcement (version number, optional version text, extra text) or a version result (version
 * number, one-byte result code, extra text). The byte-taking constructors encode a result and the
 * Version-taking constructors encode an announcement, each storing the bytes in the inherited data
 * field. The no-argument constructor encodes nothing and is used before parseVersion or parseRes,
 * which fill mVersion, mRes and mExtraText from a payload. Integer items are a type byte plus four
 * value bytes; string items are a type byte, a two-byte length and the text bytes, built by the
 * static helpers below.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.Version;

public class VersionData extends Packet {
    private String TAG = "VersionData";
    private Version mVersion = new Version();
    /**
     * Defaults to VER_SUPPORT, so an object filled by parseRes from a payload without a type 3
     * item still reports support.
     */
    private byte mRes = VER_SUPPORT;
    /**
     * Stays null only with the no-argument or single-Version constructor until a type 4 item is
     * parsed; while it is null, makeVersion omits the extra-text item.
     */
    private String mExtraText = null;

    /**
     * Result codes carried in the type 3 item; parseRes stores whatever byte arrives, not only
     * these two.
     */
    public static final byte VER_SUPPORT = 1;
    public static final byte VER_NOT_SUPPORT = 2;

    public VersionData() {

    }

    /**
     * Encodes a result with empty extra text, so the payload still ends with a zero-length type 4
     * item of three bytes.
     */
    public VersionData(byte res) {
        mRes = res;
        mExtraText = "";
        makeRes();
    }

    /**
     * A null extraText encodes the same as an empty one, because makeTypeString writes a
     * zero-length item for null.
     */
    public VersionData(byte res, String extraText) {
        mRes = res;
        mExtraText = extraText;

        makeRes();
    }

    /**
     * Leaves mExtraText null, so the encoded announcement has no type 4 item.
     */
    public VersionData(Version ver) {
        mVersion = ver;
        makeVersion();
    }

    public VersionData(Version ver, String extraText) {
        mVersion = ver;
        // Replacing null with an empty string makes makeVersion always append a type 4 item for
        // this constructor.
        if (extraText == null) {
            extraText = "";
        }
        mExtraText = extraText;

        makeVersion();
    }

    // TLV types: 1 = version, 2 = version text, 3 = result, 4 = extra text
    private byte[] makeRes() {
        // Item order is version, result, extra text; the result constructors never set mVersion,
        // so the version item comes from the initial Version object.
        byte resBytes[] = makeTypeByte((byte) 3, mRes);
        byte resvBytes[] = makeTypeString((byte) 4, mExtraText);

        byte[] intBytes = makeTypeInt((byte) 1, mVersion.getVersion());

        // The bytes are kept in the inherited data field; the constructors ignore the return
        // value, so callers get the encoding through that field.
        data = ByteOp.concat(intBytes, resBytes, resvBytes);

        Log.d(TAG, "make version res success. len:" + data.length);

        return data;
    }

    /**
     * Writes the version item, then the version text item only when the Version has text, then the
     * extra-text item only when mExtraText is non-null. Example with a four-byte int encoding:
     * version text "1.0" and extra text "" give 5 + 6 + 3 = 14 bytes.
     */
    private byte[] makeVersion() {
        byte verBytes[] = makeTypeInt((byte) 1, mVersion.getVersion());
        byte textBytes[] = makeTypeString((byte) 4, mExtraText);
        byte verTextBytes[] = null;
        if (null != mVersion.getText()) {
            verTextBytes = makeTypeString((byte) 2, mVersion.getText());
        }

        if (null != verTextBytes) {
            Log.d(TAG, "make: ver and text.");
            data = ByteOp.concat(verBytes, verTextBytes);
        } else {
            data = verBytes;
        }

        // textBytes is never null here; the check that decides anything is mExtraText, which lets
        // an empty string still produce a zero-length item.
        if (null != mExtraText && null != textBytes) {
            data = ByteOp.concat(data, textBytes);
        }

        Log.d(TAG, "make version data success. len:" + data.length);

        return data;
    }

    public Version getVersion() {
        return mVersion;
    }

    public byte getRes() {
        return mRes;
    }

    /**
     * Returns the extra text exactly as stored or parsed; no JSON handling happens here.
     */
    public String getTextJson() {
        return mExtraText;
    }

    /**
     * Walks the payload item by item, advancing i past each one. Returns 0 when the items end
     * exactly at the array end, or -1 on a negative length, on a string running past the end, or
     * on any type other than 1, 2 or 4, so a result item is rejected here. Fields set by earlier
     * items stay set after a failure, and an empty array returns 0 with nothing changed.
     */
    public int parseVersion(byte[] data) {
        int i = 0;
        while (i < data.length) {
            byte subcode = data[i];
            Log.d(TAG, "subcode:" + subcode);
            byte[] bytes = null;
            int version = 0;
            short len = 0;
            switch (subcode) {
                case 1: {
                    Log.d(TAG, "to parse version, i:" + i);

                    bytes = new byte[4];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    version = TypeConvertor.byteArrayToInt(bytes);

                    Log.d(TAG, "version:" + version);
                    mVersion.setVersion(version);

                    // Skips the type byte and the four value bytes, e.g. from i = 0 to i = 5.
                    i += (bytes.length + 1);
                    break;
                }

                case 4: {
                    Log.d(TAG, "to parse extra text, i:" + i);

                    bytes = new byte[2];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    len = TypeConvertor.byteArrayToShort(bytes);

                    // i now points at the first text byte.
                    i = i + 1 + bytes.length;

                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing extra text");
                        return -1;
                    }

                    // Moving i to the end of the text first lets one comparison check the bounds,
                    // and the copy then starts at i - len. Example: at i = 0 with len 3, i becomes
                    // 3 and then 6, and bytes 3 to 5 are copied.
                    i = i + len;
                    if (i > data.length) {
                        Log.e(TAG, "data length error during parsing extra text");
                        return -1;
                    }

                    byte[] str = new byte[len];
                    System.arraycopy(data, i - len, str, 0, len);
                    // Decoded with the platform default charset, the same charset text.getBytes()
                    // uses in makeTypeString.
                    mExtraText = new String(str);

                    break;
                }

                case 2: {
                    Log.d(TAG, "to parse version text, i:" + i);

                    bytes = new byte[2];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    len = TypeConvertor.byteArrayToShort(bytes);
                    Log.d(TAG, "ver text len:" + len);

                    i = i + 1 + bytes.length;

                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing version text");
                        return -1;
                    }

                    i = i + len;
                    if (i > data.length) {
                        Log.e(TAG, "data length error during parsing version text");
                        return -1;
                    }

                    byte[] str = new byte[len];
                    System.arraycopy(data, i - len, str, 0, len);
                    String verText = new String(str);

                    mVersion.setText(verText);
                    break;
                }

                default:
                    Log.e(TAG, "subcode error");
                    return -1;
            }
        }

        Log.d(TAG, "parse version data success.");

        return 0;
    }

    /**
     * Same walk and return values as parseVersion, but it accepts types 1, 3 and 4, so a version
     * text item makes it return -1.
     */
    public int parseRes(byte[] data) {
        int i = 0;
        while (i < data.length) {
            byte subcode = data[i];
            Log.d(TAG, "subcode:" + subcode);
            byte[] bytes = null;
            int version = 0;
            short len = 0;
            switch (subcode) {
                case 1: {
                    Log.d(TAG, "to parse version, i:" + i);

                    bytes = new byte[4];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    version = TypeConvertor.byteArrayToInt(bytes);

                    Log.d(TAG, "version:" + version);
                    mVersion.setVersion(version);

                    i += (bytes.length + 1);
                    break;
                }

                case 3: {
                    Log.d(TAG, "to parse version res, i:" + i);

                    bytes = new byte[1];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    byte res = bytes[0];

                    Log.d(TAG, "res:" + res);
                    mRes = res;

                    // Skips the type byte and the single result byte.
                    i = i + 2;
                    break;
                }

                case 4: {
                    Log.d(TAG, "to parse extra text, i:" + i);

                    bytes = new byte[2];
                    System.arraycopy(data, i + 1, bytes, 0, bytes.length);
                    len = TypeConvertor.byteArrayToShort(bytes);

                    i = i + 1 + bytes.length;

                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing extra text");
                        return -1;
                    }

                    i = i + len;
                    if (i > data.length) {
                        Log.e(TAG, "data length error during parsing extra text");
                        return -1;
                    }

                    byte[] str = new byte[len];
                    System.arraycopy(data, i - len, str, 0, len);
                    mExtraText = new String(str);

                    break;
                }

                default:
                    Log.e(TAG, "subcode error");
                    return -1;
            }
        }

        Log.d(TAG, "parse version data success.");

        return 0;
    }

    /**
     * These static readers work on one item array as built by makeTypeInt or makeTypeString, with
     * the type at index 0.
     */
    public static byte getTypeFromTypeInt(byte[] bytes) {
        return bytes[0];
    }

    public static int getValueFromTypeInt(byte[] bytes) {
        byte[] lenB = new byte[4];
        System.arraycopy(bytes, 1, lenB, 0, lenB.length);

        return TypeConvertor.byteArrayToInt(lenB);
    }

    public static byte getTypeFromTypeString(byte[] bytes) {
        return  bytes[0];
    }

    public static short getLengthFromTypeString(byte[] bytes) {
        byte[] lenB = new byte[2];
        System.arraycopy(bytes, 1, lenB, 0, lenB.length);

        return TypeConvertor.byteArrayToShort(lenB);
    }

    /**
     * Takes every byte after the three-byte prefix and ignores the stored length, so the array
     * must hold exactly one item.
     */
    public static String getStringFromTypeString(byte[] bytes) {
        byte[] strB = new byte[bytes.length - 3];
        System.arraycopy(bytes, 3, strB, 0, strB.length);

        return new String(strB);
    }

    /**
     * Item layout: the type byte followed by the bytes of TypeConvertor.intToByteArray; the parse
     * methods read four of them.
     */
    public static byte[] makeTypeInt(byte type, int value) {
        byte[] typeB = new byte[]{type};
        byte[] valueB = TypeConvertor.intToByteArray(value);

        byte[] data = new byte[1 + valueB.length];
        System.arraycopy(typeB, 0, data, 0, 1);
        System.arraycopy(valueB, 0, data, 1, valueB.length);

        return data;
    }

    /**
     * Same layout as makeTypeInt, with the long encoding as the value bytes.
     */
    public static byte[] makeTypeLong(byte type, long value) {
        byte[] typeB = new byte[]{type};
        byte[] valueB = TypeConvertor.longToByteArray(value);

        byte[] data = new byte[1 + valueB.length];
        System.arraycopy(typeB, 0, data, 0, 1);
        System.arraycopy(valueB, 0, data, 1, valueB.length);

        return data;
    }

    public static byte[] makeTypeByte(byte type, byte value) {
        byte[] typeB = new byte[]{type};

        byte[] data = new byte[2];
        System.arraycopy(typeB, 0, data, 0, 1);
        data[1] = value;

        return data;
    }

    /**
     * Null text yields a three-byte item with length zero. The length is cast to short, so text
     * over 32767 bytes gets a negative length, which the parse methods reject with -1.
     */
    public static byte[] makeTypeString(byte type, String text) {
        byte[] typeB = new byte[]{type};
        byte[] valueB;
        valueB = (text != null) ? text.getBytes() : (new byte[0]);

        byte[] lenB = TypeConvertor.shortToByteArray((short) valueB.length);

        byte[] data = new byte[3 + valueB.length];
        System.arraycopy(typeB, 0, data, 0, 1);
        System.arraycopy(lenB, 0, data, 1, 2);
        System.arraycopy(valueB, 0, data, 3, valueB.length);
        return data;
    }
}
