/*
 * Encodes and decodes the body of a key message, either a full key event or a result made of an
 * error code and optional text, and keeps the bytes in the inherited data field. The KeyEvent
 * constructors copy the event's fields and call makeSend, which writes them as type-tagged
 * records. The receiving side builds an empty instance and calls parseSend to read the records
 * back and rebuild a KeyEvent. Results are written by makeResp and read by parseResp. The static
 * helpers build and read single records.
 */
package com.evlerio.remotecontroller.parse;

import android.view.KeyEvent;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;
import com.evlerio.airkan.parse.TypeConvertor;

public class SendKeyData extends Packet {
    private int mMetaState;

    private int mAction;
    private int mKeyCode;
    private int mScanCode;
    private int mRepeatCount;
    private int mFlags;
    private long mDownTime;
    private long mEventTime;
    /**
     * Sent as record 9, and only when non-empty.
     */
    private String mCharacters;
    private int mDeviceId;
    private int mSource;

    /**
     * Sent as record 12 after the key fields; null or empty leaves the record out.
     */
    private String mExtra;

    /**
     * Result fields, set by the (errCode, message) constructor or by parseResp.
     */
    private byte mErrorCode = 0;
    private String mMessage = null;
    private String TAG = "SendKeyData";
    /**
     * Stays null until parseSend succeeds; the KeyEvent constructors don't set it.
     */
    private KeyEvent mKeyEvent = null;

    /**
     * Empty instance for the receiving side; fill it with parseSend or parseResp.
     */
    public SendKeyData() {
        super();
    }

    /**
     * Builds the result body at once; a null message gives a one-byte body.
     */
    public SendKeyData(byte errCode, String message) {
        super();
        mErrorCode = errCode;
        mMessage = message;
        makeResp();
    }

    public SendKeyData(KeyEvent event) {
        super();

        mMetaState = event.getMetaState();
        mAction = event.getAction();
        mKeyCode = event.getKeyCode();
        mScanCode = event.getScanCode();
        mRepeatCount = event.getRepeatCount();
        mFlags = event.getFlags();
        mDownTime = event.getDownTime();
        mEventTime = event.getEventTime();
        mCharacters = event.getCharacters();
        mDeviceId = event.getDeviceId();
        mSource = event.getSource();

        // data is built once here from the copied fields.
        makeSend();
    }

    /**
     * Same as the KeyEvent constructor, plus extra text that makeSend appends as record 12.
     */
    public SendKeyData(KeyEvent event, String extra) {
        super();

        mMetaState = event.getMetaState();
        mAction = event.getAction();
        mKeyCode = event.getKeyCode();
        mScanCode = event.getScanCode();
        mRepeatCount = event.getRepeatCount();
        mFlags = event.getFlags();
        mDownTime = event.getDownTime();
        mEventTime = event.getEventTime();
        mCharacters = event.getCharacters();
        mDeviceId = event.getDeviceId();
        mSource = event.getSource();

        mExtra = extra;

        makeSend();
    }

    public byte getErrorCode() {
        return mErrorCode;
    }

    public String getExtra() {
        return mExtra;
    }

    public KeyEvent getKeyEvent() {
        return mKeyEvent;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The body is the error byte followed by the message's bytes in the platform default charset.
     * There is no length field, so the message runs to the end of the body; for example error 1
     * with "ok" gives three bytes. Always returns 0.
     */
    public int makeResp() {
        byte[] errorCode = new byte[1];
        errorCode[0] = mErrorCode;
        byte[] message = null;
        if (mMessage != null) {
            message = mMessage.getBytes();
            Log.d(TAG, "make: errorcode, message.");

            this.data = ByteOp.concat(errorCode, message);
        } else {
            Log.d(TAG, "make: errorcode.");

            // Without a message the body is just the error byte.
            this.data = errorCode.clone();
        }

        return 0;
    }

    /**
     * Reverse of makeResp: byte 0 is the error code and any remaining bytes become the message.
     * Null or empty input returns -1 and leaves the fields untouched. A one-byte input keeps the
     * previous message, which is null on a fresh instance.
     */
    public int parseResp(byte[] input) {
        if (input == null || input.length < 1) {
            Log.e(TAG, "data length error during parsing response");
            return -1;
        }

        mErrorCode = input[0];
        if (input.length > 1) {
            byte[] message = new byte[input.length-1];
            System.arraycopy(input, 1, message, 0, input.length-1);

            mMessage = new String(message);
        }

        return 0;
    }

    /**
     * Each record is a type byte followed by either a 4-byte int or 8-byte long from
     * TypeConvertor, or a 2-byte length and the string bytes. Records 1 to 8, 10 and 11 are always
     * written: 40 bytes of int records plus 18 of long records, so the body is at least 58 bytes.
     * Records 9 and 12 follow only when non-empty; for example characters "ab" add 5 bytes, giving
     * 63.
     */
    private byte[] makeSend() {
        byte[] metaState = makeTypeInt((byte)1, mMetaState);
        byte[] action = makeTypeInt((byte)2, mAction);
        byte[] keyCode = makeTypeInt((byte)3, mKeyCode);
        byte[] scanCode = makeTypeInt((byte)4, mScanCode);
        byte[] repeatCount = makeTypeInt((byte)5, mRepeatCount);
        byte[] flags = makeTypeInt((byte)6, mFlags);
        byte[] downTime = makeTypeLong((byte)7, mDownTime);
        byte[] eventTime = makeTypeLong((byte)8, mEventTime);
        byte[] deviceID = makeTypeInt((byte)10, mDeviceId);
        byte[] source = makeTypeInt((byte)11, mSource);

        // Empty arrays keep the concat below the same when an optional record is skipped.
        byte[] characters = new byte[0];
        byte[] extra = new byte[0];
        if ((mCharacters != null) && (mCharacters.length() > 0)) {
            characters = makeTypeString((byte)9, mCharacters);
        }

        if ((mExtra != null) && (mExtra.length() > 0)) {
            extra = makeTypeString((byte)12, mExtra);
        }

        // The order on the wire is fixed here, but parseSend accepts records in any order.
        this.data = ByteOp.concat(metaState, action, keyCode, scanCode, repeatCount, flags);
        this.data = ByteOp.concat(this.data, downTime, eventTime, deviceID, source);
        this.data = ByteOp.concat(this.data, characters, extra);

        Log.d(TAG, "make send data success. len:" + this.data.length);

        return this.data;
    }

    /**
     * Walks the records from the start, reading each type byte, checking that the value fits,
     * storing it and moving i past the record. A repeated type overwrites the earlier value, and
     * types missing from input keep their current value, which is zero on a fresh instance.
     * Returns 0 after building mKeyEvent, or -1 on an unknown type or a truncated record, in which
     * case no event is built. input must be non-null because its length is read first.
     */
    public int parseSend(byte[] input) {
        int i = 0;
        byte[] temp = null;

        while(i < input.length) {
            byte subCode = input[i];

            Log.d(TAG, "subcode:" + subCode);

            // Checks the fixed part of each record before copying; for example a 3-byte input
            // starting with type 1 needs 1+4 bytes and fails. Unknown types have size 0 here, so
            // they pass this check and are rejected by the default case.
            if (i + 1 + fieldHeaderSize(subCode) > input.length) {
                Log.e(TAG, "data length error during parsing subcode");
                return -1;
            }

            switch(subCode) {
                case 1:
                    temp = new byte[4];
                    System.arraycopy(input, i+1, temp, 0, 4);
                    mMetaState = TypeConvertor.byteArrayToInt(temp);
                    Log.d(TAG, "mMetaState:" + mMetaState);
                    // Skip the type byte and the 4 value bytes.
                    i += 5;
                    break;
                case 2:
                    temp = new byte[4];
                    System.arraycopy(input, i+1, temp, 0, 4);
                    mAction = TypeConvertor.byteArrayToInt(temp);
                    Log.d(TAG, "mAction:" + mAction);
                    i += 5;
                    break;
                case 3:
                    temp = new byte[4];
                    System.arraycopy(input, i+1, temp, 0, 4);
                    mKeyCode = TypeConvertor.byteArrayToInt(temp);
                    Log.d(TAG, "mKeyCode:" + mKeyCode);
                    i += 5;
                    break;
                case 4:
                    temp = new byte[4];
                    System.arraycopy(input, i+1, temp, 0, 4);
                    mScanCode = TypeConvertor.byteArrayToInt(temp);
                    Log.d(TAG, "mScanCode:" + mScanCode);
                    i += 5;
                    break;
                case 5:
                    temp = new byte[4];
                    System.arraycopy(input, i+1, temp, 0, 4);
                    mRepeatCount = TypeConvertor.byteArrayToInt(temp);
                    Log.d(TAG, "mRepeatCount:" + mRepeatCount);
                    i += 5;
                    break;
                case 6:
                    temp = new byte[4];
                    System.arraycopy(input, i+1, temp, 0, 4);
                    mFlags = TypeConvertor.byteArrayToInt(temp);
                    Log.d(TAG, "mFlags:" + mFlags);
                    i += 5;
                    break;
                case 7:
                    temp = new byte[8];
                    System.arraycopy(input, i+1, temp, 0, 8);
                    mDownTime = TypeConvertor.byteArrayToLong(temp);
                    Log.d(TAG, "mDownTime:" + mDownTime);
                    // Skip the type byte and the 8 value bytes.
                    i += 9;
                    break;
                case 8:
                    temp = new byte[8];
                    System.arraycopy(input, i+1, temp, 0, 8);
                    mEventTime = TypeConvertor.byteArrayToLong(temp);
                    Log.d(TAG, "mEventTime:" + mEventTime);
                    i += 9;
                    break;
                case 9:
                    Log.d(TAG, "to parse charaters, i:" + i);
                    temp = new byte[2];
                    System.arraycopy(input, i+1, temp, 0, 2);
                    // The length is a signed short, so a value with its top bit set reads as
                    // negative and is rejected below.
                    short len = TypeConvertor.byteArrayToShort(temp);
                    Log.d(TAG, "characters len:" + len);

                    // Move past the type byte and the 2 length bytes to the first byte of the
                    // string.
                    i+=3;

                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing characters");
                        return -1;
                    } else if (i+len > input.length) {
                        Log.e(TAG, "data length error during parsing characters");
                        return -1;
                    }

                    temp = new byte[len];
                    System.arraycopy(input, i, temp, 0, len);
                    // Decoded with the platform default charset, matching getBytes in
                    // makeTypeString.
                    mCharacters = new String(temp);
                    i += len;
                    break;
                case 10:
                    temp = new byte[4];
                    System.arraycopy(input, i+1, temp, 0, 4);
                    mDeviceId = TypeConvertor.byteArrayToInt(temp);
                    Log.d(TAG, "mDeviceId:" + mDeviceId);
                    i += 5;
                    break;
                case 11:
                    temp = new byte[4];
                    System.arraycopy(input, i+1, temp, 0, 4);
                    mSource = TypeConvertor.byteArrayToInt(temp);
                    Log.d(TAG, "mSource:" + mSource);
                    i += 5;
                    break;
                case 12:
                    Log.d(TAG, "to parse extra, i:" + i);
                    temp = new byte[2];
                    System.arraycopy(input, i+1, temp, 0, 2);
                    len = TypeConvertor.byteArrayToShort(temp);
                    Log.d(TAG, "extra len:" + len);

                    i+=3;

                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing extra");
                        return -1;
                    } else if (i+len > input.length) {
                        Log.e(TAG, "data length error during parsing extra");
                        return -1;
                    }

                    temp = new byte[len];
                    System.arraycopy(input, i, temp, 0, len);
                    // Same layout as record 9; the text is read through getExtra.
                    mExtra = new String(temp);
                    i += len;
                    break;

                default:
                    Log.e(TAG, "subcode error");
                    return -1;
            }
        }

        // Only the numeric fields go into the event. The argument order follows the ten-argument
        // KeyEvent constructor, so downTime comes first and source last.
        mKeyEvent = new KeyEvent(mDownTime, mEventTime, mAction, mKeyCode,
                                 mRepeatCount, mMetaState, mDeviceId, mScanCode,
                                 mFlags, mSource);

        Log.d(TAG, "parse send data success.");

        return 0;
    }

    /**
     * Number of value or length bytes that follow the type byte, not counting string bytes; 0 for
     * unknown types.
     */
    private static int fieldHeaderSize(byte subCode) {
        switch(subCode) {
            case 1: case 2: case 3: case 4: case 5: case 6: case 10: case 11:
                return 4;
            case 7: case 8:
                return 8;
            case 9: case 12:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Helpers that read one record whose type byte is at index 0.
     */
    public static byte getTypeFromTypeInt(byte[] input) {
        return input[0];
    }

    public static byte getTypeFromTypeString(byte[] input) {
        return input[0];
    }

    /**
     * Reads the 2-byte length stored after the type byte of a string record.
     */
    public static short getLengthFromTypeString(byte[] input) {
        byte[] temp = new byte[2];

        System.arraycopy(input, 1, temp, 0, 2);
        return TypeConvertor.byteArrayToShort(temp);
    }

    /**
     * Takes every byte after the 3-byte header, so input must hold exactly one record; the stored
     * length is not consulted.
     */
    public static String getStringFromTypeString(byte[] input) {
        byte[] value = new byte[input.length-3];
        System.arraycopy(input, 3, value, 0, value.length);
        return new String(value);
    }

    public static int getValueFromTypeInt(byte[] input) {
        byte[] temp = new byte[4];
        System.arraycopy(input, 1, temp, 0, 4);
        return TypeConvertor.byteArrayToInt(temp);
    }

    /**
     * Two-byte record: the type, then the raw value.
     */
    public static byte[] makeTypeByte(byte type, byte value) {
        byte[] result = new byte[2];
        result[0] = type;
        result[1] = value;
        return result;
    }

    /**
     * Null is written as a zero-length record three bytes long. The length is the byte count after
     * getBytes, not the char count.
     */
    public static byte[] makeTypeString(byte type, String value) {
        byte[] temp = null;
        if (value != null) {
            temp = value.getBytes();
        } else {
            temp = new byte[0];
        }

        // The count is stored as a short in 2 bytes.
        byte[] len = TypeConvertor.shortToByteArray((short)temp.length);

        byte[] result = new byte[temp.length+3];
        result[0] = type;
        System.arraycopy(len, 0, result, 1, 2);
        System.arraycopy(temp, 0, result, 3, temp.length);

        return result;
    }

    /**
     * Five bytes: the type, then the int's 4 bytes from TypeConvertor.
     */
    public static byte[] makeTypeInt(byte type, int value) {
        byte[] temp = TypeConvertor.intToByteArray(value);

        byte[] result = new byte[5];
        result[0] = type;
        System.arraycopy(temp, 0, result, 1, 4);

        return result;
    }

    /**
     * Nine bytes: the type, then the long's 8 bytes.
     */
    public static byte[] makeTypeLong(byte type, long value) {
        byte[] temp = TypeConvertor.longToByteArray(value);

        byte[] result = new byte[9];
        result[0] = type;
        System.arraycopy(temp, 0, result, 1, 8);

        return result;
    }
}
