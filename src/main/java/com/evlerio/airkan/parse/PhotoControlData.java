/*
 * Encodes and decodes the payloads of photo-control messages: offer, response, push, pull,
 * request, close, query, query result, show, rotate, clean and view sync. Each message kind has a
 * constructor that stores its fields and calls the matching make method, which writes the bytes
 * into the inherited data field. The receiving side builds an empty instance and calls the
 * matching parse method, which fills the same fields and returns 0, or a negative value on
 * malformed input. Most payloads are runs of tagged entries built by the static makeType helpers:
 * a tag byte followed by a short, an int, or a 2-byte length plus string bytes.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;
import com.drariro.airkan.protocol.duokanpacket.parcel.photo.ParcelPhotoInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.photo.ParcelPhotoQueryData;
import com.drariro.airkan.protocol.duokanpacket.parcel.photo.ParcelSliderType;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance carries one message kind at a time, so a getter is only meaningful for the fields
 * that the last constructor or parse call set. The other fields keep their defaults.
 */
public class PhotoControlData extends Packet {
    private String TAG = "PhotoCtrlData";

    private int tcpport = 0;	// offer
    private short screenWidth = 0;
    private short screenHeight = 0;
    /**
     * Default used when an offer carries no tag-4 entry, because parseOffer only overwrites the
     * fields whose tags it meets.
     */
    private int photosdkversion = 100;

    /**
     * Shared by show and clean. The clean constructor also stores its handle here for makeClean,
     * while parseClean writes cleanHandle instead, so the sending and receiving sides read
     * different fields.
     */
    private short handle = 0;	// push, show
    private String message = null; // response
    private byte errorcode = 0; // response
    private ParcelPhotoQueryData parcelPhotoQueryData = null; // query result
    private int[] pullList = null;	// pull
    private ParcelPhotoInfo[] parcelPhotoList = null; // push
    private ParcelSliderType[] parcelSliderType = null; // query result
    private byte SliderShowType = 0; // show

    /**
     * Selects the show form. Code 1 carries a handle and code 2 carries a slider type; makeShow
     * and getHandle both branch on it.
     */
    private byte showTypeCode = 0x01; // for show
    /**
     * Stored as a raw byte. getIsChangeShowType reports true only for the exact value 1.
     */
    private byte isChangeShowType = 1;
    private boolean cleanAll = false; // for clean
    /**
     * Stays -1 unless parseClean reads a single-handle clean message.
     */
    private short cleanHandle = -1; // for clean
    private String mDeviceName = null;  // for request
    private int mRemoteVersion = 0;

    private String mLocalIP = null;  // for close

    // for view sync
    private short mVersion = 0x0100;
    /**
     * The photo id travels as a short, so constructors narrow their int argument with a cast.
     */
    private short mPhotoID = 0;
    /**
     * Holds six values that are written and read as shorts at fixed offsets in the view sync
     * payload.
     */
    private int[] mViewParams = null;
    private float mViewScale = 1.0f;
    private boolean mIsRelativeRotate = false;
    private float mRotateDegree = 0.0f;
    private int mDelta = 0;

    /**
     * Receive-side instance. A parse method is expected to be called next to fill the fields.
     */
    public PhotoControlData() {
    }

    // Payloads that are not decoded here (handle map, show-new) are kept as they came.
    public PhotoControlData(byte[] raw) {
        // The bytes are kept as given and no field is filled, so the getters return their
        // defaults.
        this.data = raw;
    }

    /**
     * Returns 0x0100 unless the delta constructor set it to 0x0101, or parseViewSync read another
     * value from the payload.
     */
    public int getCommandVersion(){
        return this.mVersion;
    }

    public int getDelta(){
        return mDelta;
    }

    /**
     * Builds a response payload right away from the error code and the optional message.
     */
    public PhotoControlData(byte errorcode, String Message) {
        this.errorcode = errorcode;
        this.message = Message;
        makeResp();
    }

    // for respond
    public int parseResp(byte[] data) {
        // An empty payload is rejected. A single byte sets only errorcode and leaves message as it
        // was, which is null on a fresh instance.
        if (data.length < 1) {
            Log.e(TAG, "response data length error");
            return -1;
        }
        errorcode = data[0];

        if (data.length > 1) {
            byte[] temp = new byte[data.length -1];
            System.arraycopy(data, 1, temp, 0, data.length - 1);
            // Decoded with the platform default charset, the same one makeResp uses through
            // getBytes, so text only round-trips when both ends share a charset.
            message = new String(temp);
        }

        return 0;
    }

    /**
     * Layout is [errorcode][message bytes] with no length field, so the message always runs to the
     * end of the payload. For example, code 0 with "ok" gives 3 bytes: 00 'o' 'k'.
     */
    public int makeResp() {
        byte temp[] = new byte[1];
        temp[0] = errorcode;

        if (message != null) {
            byte data[] = message.getBytes();
            Log.d(TAG, "make: errorcode, message.");
            this.data = ByteOp.concat(temp, data);
        } else {
            Log.d(TAG, "make: errorcode.");
            // Copied so that data does not alias the local array.
            this.data = temp.clone();
        }

        return 0;
    }

    //==========================================================================================//
    // For offer
    public PhotoControlData(int tcpport, short width, short height, int photosdkversion) {
        // Offer constructor. It fills the four fields and builds the payload at once.
        this.tcpport = tcpport;
        this.screenWidth = width;
        this.screenHeight = height;
        this.photosdkversion = photosdkversion;

        this.makeOffer();
    }

    public int getTcpport(){
        return tcpport;
    }

    public short getScreenHeight(){
        return screenHeight;
    }

    public short getScreenWidth(){
        return screenWidth;
    }

    public int getSDKVersion(){
        return photosdkversion;
    }

    /**
     * Walks tagged entries to the end of the payload, in any order. Tags 1 (port) and 4 (SDK
     * version) carry an int, and tags 2 (width) and 3 (height) carry a short. Fields whose tag is
     * absent keep their earlier values.
     */
    public int parseOffer(byte[] data) {
        int i = 0;
        while (i < data.length) {
            byte type = data[i];
            Log.d(TAG, "photo ctrl data type:" + type);

            // The entry size is chosen from the tag before anything is copied, so a truncated last
            // entry is rejected here rather than overrunning in arraycopy. For example, a 4-byte
            // tail starting with tag 1 needs 5 bytes and fails the check.
            int fieldLen = (type == 1 || type == 4) ? 5 : 3;
            if (i + fieldLen > data.length) {
                Log.e(TAG, "offer data length error");
                return -1;
            }

            if (type == 1) {
                byte[] temp = new byte[4];
                System.arraycopy(data, i + 1, temp, 0, 4);
                tcpport = TypeConvertor.byteArrayToInt(temp);
                Log.d(TAG, "tcp port:" + tcpport);
                i += 5;
            } else if (type == 2) {
                byte[] temp = new byte[2];
                System.arraycopy(data, i + 1, temp, 0, 2);
                screenWidth = TypeConvertor.byteArrayToShort(temp);
                Log.d(TAG, "screen width:" + screenWidth);
                i += 3;
            } else if (type == 3) {
                Log.d(TAG, "to parse height, i:" + i);
                byte[] temp = new byte[2];
                System.arraycopy(data, i + 1, temp, 0, 2);
                screenHeight = TypeConvertor.byteArrayToShort(temp);
                Log.d(TAG, "screen height:" + screenHeight);
                i += 3;
            } else if (type == 4) {
                Log.d(TAG, "to parse photo sdk version, i:" + i);
                byte[] temp = new byte[4];
                System.arraycopy(data, i + 1, temp, 0, 4);
                photosdkversion = TypeConvertor.byteArrayToInt(temp);
                Log.d(TAG, "photo sdk version:" + photosdkversion);
                i += 5;
            } else {
                Log.e(TAG, "subcode error");
                return -1;
            }
        }
        Log.d(TAG, "parse offer data success.");
        return 0;
    }

    /**
     * Always emits all four entries in tag order 1 to 4: 5 + 3 + 3 + 5 = 16 bytes.
     */
    private byte[] makeOffer() {
        //1.1 tcpport
        byte[] temp_port  = makeTypeInt((byte)0x01, tcpport);

        //1.2 screen_width
        byte[] temp_width = makeTypeShort((byte)0x02, screenWidth);

        //1.3 screen_height
        byte[] temp_height = makeTypeShort((byte)0x03, screenHeight);

        //1.4 photo sdk version
        byte[] temp_sdkversion = makeTypeInt((byte)0x04, photosdkversion);


        //<1> offer
        byte[] temp_offer = ByteOp.concat(temp_port, temp_width, temp_height, temp_sdkversion);

        // The result replaces data; it is not appended to it.
        this.data = temp_offer;
        Log.d(TAG, "make offer data success. len:" + this.data.length);

        return this.data;
    }

    //==========================================================================================//

    public String getMessage() {
        return this.message;
    }

    public byte getErrorCode() {
        return this.errorcode;
    }


    //==========================================================================================//
    // for is_change_showtype
    public boolean getIsChangeShowType(){
        // 0: not change, 1: change
        if(1 == this.isChangeShowType)
            return true;
        else
            return false;
    }


    // for handle
    // for Show
    public PhotoControlData(short type_code,short slidertype_code, short handle, short isChangeShowType) {
        this.handle = handle;
        // The constructor takes shorts, but the mask keeps only the low byte of each, so 0x0102 is
        // stored as 0x02.
        this.SliderShowType = (byte)(0xff & slidertype_code);
        this.showTypeCode = (byte)(0xff & type_code);
        this.isChangeShowType = (byte)(0xff & isChangeShowType);
        // Relies on showTypeCode having been set just above, because makeShow chooses its layout
        // from it.
        this.makeShow();
    }


    // for respond push
    public PhotoControlData(ParcelPhotoInfo[] parcelPhotoInfoList) {
        // Keeps the caller's array itself, so changes the caller makes before makePush finishes
        // would appear in the payload.
        this.parcelPhotoList = parcelPhotoInfoList;

        this.makePush();
    }

    public ParcelPhotoInfo[] getPhotoList(){
        return this.parcelPhotoList;
    }

    /**
     * Layout is [photo count] followed by one record per photo, each [record length][entries]. The
     * entries are 0x0A + short handle, or 0x0B + length byte + title bytes.
     */
    public int parsePush(byte[] data) {
        if (data.length < 1) {
            Log.e(TAG, "push data length error");
            return -1;
        }
        // The count is a signed byte, so a negative value is rejected and at most 127 photos are
        // accepted.
        byte totallen = data[0];
        if (totallen < 0) {
            Log.e(TAG, "push data length error");
            return -1;
        }

        // The array is sized from the declared count before any record is read.
        parcelPhotoList = ParcelPhotoInfo.CREATOR.newArray(totallen);

        int i = 1;
        int photocounter = 0;

        // Stops when either the bytes run out or the declared number of records has been read.
        while ((i < data.length) && (photocounter < totallen)) {
            byte single_len = data[i];
            i++;
            parcelPhotoList[photocounter] = new ParcelPhotoInfo();

            int j = 0;

            // j is the offset inside the current record. The record is complete once j reaches the
            // record's length byte.
            while ( j < single_len) {
                if (i + j >= data.length || photocounter >= parcelPhotoList.length) {
                    Log.e(TAG, "push data length error");
                    return -1;
                }
                byte photo_type = data[i + j];
                Log.d(TAG, "photo ctrl data type:" + photo_type);

                // A handle entry is 3 bytes: the tag plus a short. The bounds check is made first
                // so that arraycopy cannot overrun.
                if (photo_type == 10) {
                    if (i + j + 3 > data.length) {
                        Log.e(TAG, "push data length error");
                        return -1;
                    }
                    byte[] temp = new byte[2];
                    System.arraycopy(data, i + j + 1, temp, 0, 2);
                    parcelPhotoList[photocounter].handle = TypeConvertor.byteArrayToShort(temp);
                    Log.d(TAG, "file handle:" + parcelPhotoList[photocounter].handle);
                    j += 3;
                } else if (photo_type == 11) {
                    if (i + j + 2 > data.length) {
                        Log.e(TAG, "push data length error");
                        return -1;
                    }
                    byte len = data[i + j + 1];
                    if (len < 0 || i + j + 2 + len > data.length) {
                        Log.e(TAG, "push data length error");
                        return -1;
                    }
                    byte[] temp = new byte[len];
                    System.arraycopy(data, i + j + 2, temp, 0, len);
                    parcelPhotoList[photocounter].title = new String(temp);
                    Log.d(TAG, "file title:" + parcelPhotoList[photocounter].title);
                    j += 2 + len;
                } else {
                    Log.e(TAG, "subcode error");
                    return -1;
                }

            }

            // Moves i past the entries that were consumed, to the length byte of the next record.
            i += j;
            photocounter ++;
        }

        Log.d(TAG, "parse photo push success.");
        return 0;
    }

    /**
     * Builds the layout that parsePush reads. A photo with only a handle becomes 03 0A hi lo. With
     * the title "ab" the record length is 3 + 4 = 7, so the record takes 8 bytes.
     */
    private byte[] makePush() {
        // The photo count is narrowed to one byte, matching the single count byte that parsePush
        // reads.
        byte len = (byte)parcelPhotoList.length;

        ArrayList<byte[]> photolist = new ArrayList(len);

        int i = 0;
        // file_handle
        while (i < len) {
            int total_len = 0;

            byte[] tmp = new byte[1];

            byte[] temp_handle = makeTypeShort((byte)0x0A, parcelPhotoList[i].handle);

            total_len += temp_handle.length;

            if (parcelPhotoList[i].title != null) {
                // The title length is narrowed to one byte, the width of the length field in a
                // 0x0B entry.
                byte len2 = (byte)parcelPhotoList[i].title.getBytes().length;
                byte[] temp_title = new byte[len2+2];
                temp_title[0] = 0x0B;
                temp_title[1] = len2;
                System.arraycopy(parcelPhotoList[i].title.getBytes(), 0, temp_title, 2, len2);

                total_len +=  temp_title.length;

                // The record length counts the entry bytes only, not this length byte, which is
                // how parsePush measures it.
                tmp[0] = (byte) total_len;

                photolist.add(i, ByteOp.concat(tmp, temp_handle, temp_title));
            } else {
                tmp[0] = (byte) total_len;
                photolist.add(i, ByteOp.concat(tmp, temp_handle));
            }

            i++;
        }

        // Sums the record sizes plus the leading count byte so that data is allocated once and
        // filled in order.
        int size = 1;
        for (byte[] p : photolist) {
            size += p.length;
        }
        this.data = new byte[size];
        this.data[0] = len;
        int pos = 1;
        for (byte[] p : photolist) {
            System.arraycopy(p, 0, this.data, pos, p.length);
            pos += p.length;
        }

        Log.d(TAG, "make push data success. len:" + this.data.length);
        return this.data;
    }

    //==========================================================================================//

    public PhotoControlData(int[] pull_list) {
        // The array is cloned, so later changes to the caller's array do not alter pullList.
        this.pullList = pull_list.clone();

        this.makePull();
    }

    /**
     * This overload reads nothing and always returns 0.
     */
    public int parsePull() {
        return 0;
    }

    public int[] getPullList(){
        return this.pullList;
    }

    /**
     * Layout is [count] followed by count fixed 3-byte entries (0x0A + short handle). For example,
     * a count of 2 needs 2 * 3 + 1 = 7 bytes.
     */
    public int parsePull(byte[] data) {
        if (data.length < 1) {
            Log.e(TAG, "pull data length error");
            return -1;
        }
        byte len = data[0];
        // The full length is checked before the loop, so the indexed reads below stay inside the
        // array.
        if (len < 0 || len * 3 + 1 > data.length) {
            Log.e(TAG, "pull data length error");
            return -1;
        }
        this.pullList = new int[len];
        for (int i = 0; i < len; i ++) {
                if (data[ i * 3 + 1] == 10) {
                    byte temp[] = new byte[2];
                    temp[0] = data[i * 3 + 2];
                    temp[1] = data[i * 3 + 3];
                    this.pullList[i] = TypeConvertor.byteArrayToShort(temp);
                }
        }

        return 0;
    }

    /**
     * Each int handle is narrowed to a short, so only values in the short range survive the round
     * trip through parsePull.
     */
    public byte[] makePull() {
        byte len = (byte)this.pullList.length;
        ArrayList<byte[]> photolist = new ArrayList(len);
        int i = 0;
        // file_handle
        while (i < len) {

            byte[] temp_handle = makeTypeShort((byte)0x0A, (short)this.pullList[i]);

            photolist.add(i, temp_handle);

            i++;
        }
        // The size len * 3 + 1 matches the check in parsePull, and every entry from makeTypeShort
        // is exactly 3 bytes.
        this.data = new byte[len * 3 + 1];
        this.data[0] = len;

        i = 0;

        while (i < len) {
            System.arraycopy(photolist.get(i), 0, this.data, 1 + i*3, 3);
            i++;
        }

        Log.d(TAG, "make pull data success. len:" + this.data.length);
        return this.data;
    }

    //==========================================================================================//
    // message Request
    public PhotoControlData(String mobilelocalip, boolean isSender) {
        // One string serves two messages. A sender stores it as the device name and builds a
        // request; otherwise it is the local IP and a close message is built.
        this.mDeviceName = null;
        if (isSender) {
            this.mDeviceName = mobilelocalip;
            Log.d(TAG, "device name:" + mDeviceName);
            makeRequest();
        } else {
            this.mLocalIP = mobilelocalip;
            makeClose();
        }
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Expects [0x0D][short length][string bytes], at least 3 bytes. For example, "tv" is sent as 5
     * bytes, with slen 2 and 2 + 3 <= 5.
     */
    public int parseRequest(byte[] data) {
        if (data.length < 3) {
            Log.e(TAG, "photo request data length error");
            return -1;
        }
        byte subcode = data[0];
        Log.d(TAG, "subcode:" + subcode);
        if (subcode == 13) {
            byte[] temp = new byte[2];
            System.arraycopy(data, 1, temp, 0, 2);
            short slen = TypeConvertor.byteArrayToShort(temp);
            // A negative or oversized declared length is rejected before allocating, which keeps
            // arraycopy inside the payload.
            if (slen < 0 || slen + 3 > data.length) {
                Log.e(TAG, "data length error during parsing device name");
                return -1;
            }
            byte[] temp2 = new byte[slen];
            System.arraycopy(data, 3, temp2, 0, slen);
            mDeviceName = new String(temp2);
            Log.i(TAG, "photo deviceName: " + mDeviceName);
            return 0;
        } else {
            Log.e(TAG, "photo request subcode error");
            return -1;
        }
    }

    /**
     * With no device name the payload is empty, which parseRequest rejects because it needs at
     * least 3 bytes.
     */
    public byte[] makeRequest() {
        byte[] temp_request = new byte[0];
        if(mDeviceName != null) {
            temp_request = makeTypeString((byte)0x0D, mDeviceName);
        }
        data = temp_request.clone();
        return data;
    }

    //==========================================================================================//
    // message Close
    public String getMobileIP() {
        return mLocalIP;
    }

    /**
     * Same shape as parseRequest, but with tag 0x0E and the string stored as mLocalIP.
     */
    public int parseClose(byte[] data) {
        if (data.length < 3) {
            Log.e(TAG, "photo close data length error");
            return -1;
        }
        byte subcode = data[0];
        Log.d(TAG, "subcode:" + subcode);

        if (subcode == 0x0E) {
            byte[] temp = new byte[2];
            System.arraycopy(data, 1, temp, 0, 2);
            short slen = TypeConvertor.byteArrayToShort(temp);
            if (slen < 0 || slen + 3 > data.length) {
                Log.e(TAG, "data length error during parsing local ip");
                return -1;
            }
            byte[] temp2 = new byte[slen];
            System.arraycopy(data, 3, temp2, 0, slen);
            mLocalIP = new String(temp2);
            Log.i(TAG, "photo mobile ip: " + mLocalIP);
            return 0;
        } else {
            Log.e(TAG, "photo close subcode error");
            return -1;
        }
    }

    /**
     * With no local IP the payload is empty, which parseClose rejects.
     */
    public byte[] makeClose() {
        byte[] temp_clean = new byte[0];
        if(mLocalIP != null) {
            temp_clean = makeTypeString((byte)0x0E, mLocalIP);
        }
        data = temp_clean.clone();
        return data;
    }

    //==========================================================================================//
    // Photo Query
    public PhotoControlData(ParcelPhotoQueryData query_data, List<?> slider_type, boolean query, int version) {
        // One constructor serves both directions. The query flag chooses between makeQuery and
        // makeQueryResult, and both read the same query data and slider types.
        this.parcelPhotoQueryData = query_data;
        this.mRemoteVersion = version;

        // Each element is cast to ParcelSliderType, so a list holding any other type throws
        // ClassCastException here.
        parcelSliderType = ParcelSliderType.CREATOR.newArray(slider_type.size());
        for (int i = 0; i < slider_type.size(); i ++) {
            parcelSliderType[i] = (ParcelSliderType) slider_type.get(i);
        }
        if (query) {
            this.makeQuery();
        } else {
            this.makeQueryResult();
        }
    }

    public ParcelPhotoQueryData getParcelPhotoQueryData(){
        return parcelPhotoQueryData;
    }

    public ParcelSliderType[] getParcelSliderType(){
        return parcelSliderType;
    }

    /**
     * Reads one-byte codes. Code 1 asks for the shown photo; code 2 asks about availability and is
     * followed by 0x0A + short handle, 4 bytes in all; code 3 asks for slider types. A fresh
     * ParcelPhotoQueryData is made first so that flags from an earlier parse do not carry over.
     */
    public int parseQuery(byte[] data) {
        this.parcelPhotoQueryData  = new ParcelPhotoQueryData();

        int i = 0;
        while (i < data.length) {
            byte query_code = data[i];
            if (query_code == 1) {
                Log.d(TAG, "query show");
                parcelPhotoQueryData.queryshow = 1;
                i++;
            } else if (query_code == 2) {
                Log.d(TAG, "query availability");
                // Code 2 needs its whole 4-byte entry before the subcode and handle are read.
                if (i + 4 > data.length) {
                    Log.e(TAG, "query data length error");
                    return -1;
                }
                parcelPhotoQueryData.checkavailability = 1;

                byte subcode = data[i + 1];
                if (subcode == 10) {
                    byte[] temp = new byte[2];
                    System.arraycopy(data, i + 2, temp, 0, 2);
                    parcelPhotoQueryData.checkinghandle = TypeConvertor.byteArrayToShort(temp);
                    Log.d(TAG, "check handle:" + parcelPhotoQueryData.checkinghandle);
                } else {
                    Log.e(TAG, "not supported data type:" + subcode);
                    return -1;
                }

                // Skips the code byte plus the 3-byte handle entry.
                i = i + 1 + 3;
            } else if (query_code == 3) {
                Log.d(TAG, "query slide show type");
                parcelPhotoQueryData.queryslidertype = 1;
                i++;
            } else {
                Log.e(TAG, "subcode error");
                return -1;
            }
        }

        Log.d(TAG, "parse query success.");
        return 0;
    }

    /**
     * The scratch buffer of 6 bytes is the largest query possible: 1 + 4 + 1. Entries are written
     * in code order 1, 2, 3, which parseQuery accepts in any order.
     */
    public int makeQuery() {
        byte tmp[] = new byte[6];
        int datalen = 0;

        if (1 == parcelPhotoQueryData.queryshow) {
            tmp[datalen] = 1;
            datalen++;
            Log.d(TAG, "make query showing");
        }

        if (1 == parcelPhotoQueryData.checkavailability) {
            tmp[datalen] = 2;
            datalen++;

            byte[] temp_check = makeTypeShort((byte)0x0A, parcelPhotoQueryData.checkinghandle);

            System.arraycopy(temp_check, 0, tmp, datalen, temp_check.length);

            datalen += temp_check.length;
            Log.d(TAG, "make check availability");
        }

        if (1 == parcelPhotoQueryData.queryslidertype) {
            tmp[datalen] = 3;
            datalen ++;
            Log.d(TAG, "make query slider type");
        }

        // With no flag set, the method returns -1 and leaves data untouched.
        if (0 == datalen) {
            Log.e(TAG, "error of query data");
            return -1;
        }

        this.data = new byte[datalen];
        System.arraycopy(tmp, 0, this.data, 0, datalen);
        Log.d(TAG, "make photo query success.");

        return 0;
    }

    /**
     * Entry types are: 1, showing handle (4 bytes); 2, status byte (2 bytes); 3, slider type list;
     * 4, checked handle (4 bytes). A fresh ParcelPhotoQueryData is made so that earlier values do
     * not carry over.
     */
    public int parseQueryResult(byte[] data) {
        this.parcelPhotoQueryData  = new ParcelPhotoQueryData();

        int i = 0;

        while (i < data.length) {
            byte result_type = data[i];
            if (result_type == 1) {
                if (i + 4 > data.length) {
                    Log.e(TAG, "query result data length error");
                    return -1;
                }
                parcelPhotoQueryData.queryshow = 1;

                byte subcode = data[i + 1];
                if (subcode == 10) {
                    byte[] temp = new byte[2];
                    System.arraycopy(data, i + 2, temp, 0, 2);
                    parcelPhotoQueryData.showinghandle = TypeConvertor.byteArrayToShort(temp);
                    Log.d(TAG, "showing handle:" + parcelPhotoQueryData.showinghandle);
                } else {
                        Log.e(TAG, "not supported data type:" + subcode);
                        return -1;
                 }
                i = i + 1 + 3;
            } else if (result_type == 2) {
                if (i + 2 > data.length) {
                    Log.e(TAG, "query result data length error");
                    return -1;
                }
                parcelPhotoQueryData.checkavailability = 1;
                parcelPhotoQueryData.status = data[i + 1];
                // Reset because the handle may arrive separately in a type-4 entry.
                // makeQueryResult writes type 2 before type 4, so a following type 4 overwrites
                // this -1.
                parcelPhotoQueryData.checkinghandle = -1;
                Log.d(TAG, "status:" + parcelPhotoQueryData.status);
                i = i + 1 + 1;
            } else if (result_type == 3) {
                if (i + 2 > data.length) {
                    Log.e(TAG, "query result data length error");
                    return -1;
                }
                parcelPhotoQueryData.queryslidertype = 1;

                // The slider type count is a signed byte, so a negative count is rejected.
                byte len = data[i + 1];
                if (len < 0) {
                    Log.e(TAG, "query result data length error");
                    return -1;
                }

                parcelPhotoQueryData.slidertypecount = len;

                parcelSliderType = ParcelSliderType.CREATOR.newArray(len);

                i += 2;

                int counter = 0;
                // Each slider record is [record length][entries]. The entries are 0x0C + one
                // handle byte, or 0x0B + length byte + title.
                while (i < data.length && counter < len) {
                    byte abso_len = data[i];
                    i++;
                    // The whole record must fit in the payload, so the inner reads at i + j stay
                    // in bounds while j < abso_len.
                    if (abso_len < 0 || i + abso_len > data.length) {
                        Log.e(TAG, "query result data length error");
                        return -1;
                    }

                    int j = 0;
                    ParcelSliderType single = new ParcelSliderType();
                    while (j < abso_len) {
                        byte subcode = data[i + j];
                        Log.d(TAG, "photo ctrl data type:" + subcode);

                        if (subcode == 0x0C) {
                            // Checked against the record length rather than the payload, so an
                            // entry cannot spill into the next record.
                            if (j + 2 > abso_len) {
                                Log.e(TAG, "query result data length error");
                                return -1;
                            }
                            single.handle = data[ i + j + 1];
                            Log.d(TAG, "type handle:" + single.handle);
                            j += 2;
                        } else if (subcode == 11) {
                            if (j + 2 > abso_len) {
                                Log.e(TAG, "query result data length error");
                                return -1;
                            }
                            byte len2 = data[i + j + 1];
                            if (len2 < 0 || j + 2 + len2 > abso_len) {
                                Log.e(TAG, "query result data length error");
                                return -1;
                            }
                            byte[] temp = new byte[len2];
                            System.arraycopy(data, i + j + 2, temp, 0, len2);
                            single.title = new String(temp);
                            Log.d(TAG, "file title:" + single.title);
                            j += 2 + len2;
                        } else {
                            Log.e(TAG, "queyr result subcode error");
                            return -1;
                        }
                    }

                    parcelSliderType[counter] = single;
                    // Advances by the declared record length, not by j, to reach the next record's
                    // length byte.
                    i = i + abso_len;
                    Log.d(TAG, "k value:" + i);

                    counter ++;
                }
            } else if (result_type == 4) {
                // A type-4 entry has the same 4-byte shape as type 1, but fills checkinghandle.
                if (i + 4 > data.length) {
                    Log.e(TAG, "query result data length error");
                    return -1;
                }
                parcelPhotoQueryData.checkavailability = 1;

                byte subcode = data[i + 1];
                if (subcode == 10) {
                    byte[] temp = new byte[2];
                    System.arraycopy(data, i + 2, temp, 0, 2);
                    parcelPhotoQueryData.checkinghandle = TypeConvertor.byteArrayToShort(temp);
                    Log.d(TAG, "check availability handle:" + parcelPhotoQueryData.checkinghandle);
                } else {
                        Log.e(TAG, "not supported data type:" + subcode);
                        return -1;
                    }

                i = i + 1 + 3;
            }else {
                Log.e(TAG, "subcode error");
                return -1;
            }
        }

        Log.d(TAG, "parse query result success.");
        return 0;
    }

    /**
     * Builds into a fixed 1490-byte scratch buffer, then copies only the first datalen bytes into
     * data.
     */
    public int makeQueryResult() {
        byte tmp[] = new byte[1490];
        int datalen = 0;
        if (1 == parcelPhotoQueryData.queryshow) {
            // The show entry is always first, so it is written at index 0 and datalen becomes 4.
            tmp[0] = 1;

            byte[] temp_showinghandle = makeTypeShort((byte)0x0A, parcelPhotoQueryData.showinghandle);

            System.arraycopy(temp_showinghandle, 0, tmp, 1, temp_showinghandle.length);

            datalen += ( 1 + temp_showinghandle.length);

            Log.d(TAG, "add showing handle:" + parcelPhotoQueryData.showinghandle + " datalen:"+datalen);
        }

        if (1 == parcelPhotoQueryData.checkavailability) {

            tmp[datalen] = 2;
            datalen ++;
            tmp[datalen] = parcelPhotoQueryData.status;
            datalen ++;
            Log.d(TAG, "add check availability:" + parcelPhotoQueryData.status + " datalen:"+datalen);
        }


        Log.e(TAG, "add checked handle in query result: " + mRemoteVersion);
        // The type-4 entry is added only when mRemoteVersion is above 0x01000000. A peer at or
        // below that value receives the status without the handle, and parseQueryResult then
        // leaves checkinghandle at -1.
        if (0x01000000 < mRemoteVersion) {
            if (1 == parcelPhotoQueryData.checkavailability) {
                tmp[datalen] = 4;
                datalen++;

                byte[] temp_checkinghandle = makeTypeShort((byte) 0x0A, parcelPhotoQueryData.checkinghandle);

                System.arraycopy(temp_checkinghandle, 0, tmp, datalen, temp_checkinghandle.length);

                datalen += (temp_checkinghandle.length);

                Log.d(TAG, "add check availability handle:" + parcelPhotoQueryData.checkinghandle + " datalen:" + datalen);
            }
        }

        if (1 == parcelPhotoQueryData.queryslidertype) {
            // The count is narrowed to one byte, matching the count byte that parseQueryResult
            // reads.
            byte len = (byte)parcelSliderType.length;
            Log.d(TAG, "query result make, parcelSliderType length:" + len);

            tmp[datalen] = 3;
            datalen++;
            tmp[datalen] = len;
            datalen++;

            int i = 0;
            while (i < len) {

                Log.d(TAG, "query result make, parcelSliderType :" + i + "; Title: " + parcelSliderType[i].title);

                int total_len = 0;

                byte[] tmp2 = new byte[1];

                byte[] temp_handle = new byte[2];
                temp_handle[0] = 0x0C;
                // The slider handle is a single byte here, unlike the 2-byte photo handles in 0x0A
                // entries.
                temp_handle[1]= parcelSliderType[i].handle;

                total_len += temp_handle.length;

                if (parcelSliderType[i].title != null) {
                    byte len2 = (byte)parcelSliderType[i].title.getBytes().length;
                    byte[] temp_title = new byte[len2+2];
                    temp_title[0] = 0x0B;
                    temp_title[1] = len2;
                    System.arraycopy(parcelSliderType[i].title.getBytes(), 0, temp_title, 2, len2);

                    total_len +=  temp_title.length;

                    tmp2[0] = (byte) total_len;

                    byte[] tmp3 = ByteOp.concat(tmp2, temp_handle, temp_title);
                    // Copies the record length byte plus total_len bytes. A handle-only record is
                    // 02 0C h (3 bytes); with the title "ab", total_len is 2 + 4 = 6, so 7 bytes
                    // are copied.
                    System.arraycopy(tmp3, 0, tmp, datalen, tmp2[0] + 1);
                    datalen += (tmp2[0] + 1);
                } else {

                    tmp2[0] = (byte) total_len;

                    byte[] tmp3 = ByteOp.concat(tmp2, temp_handle);
                    System.arraycopy(tmp3, 0, tmp, datalen, tmp2[0] + 1);
                    datalen += (tmp2[0] + 1);
                }

                i++;
            }
        }

        // With nothing to report, the method returns -1 and leaves data untouched.
        if (0 == datalen) {
            Log.e(TAG, "no query result.");
            return -1;
        }

        this.data = new byte[datalen];
        System.arraycopy(tmp, 0, this.data, 0, datalen);
        Log.d(TAG, "make photo query result success. datalen:" + datalen);

        return 0;
    }



    //==========================================================================================//
    // Photo Show
    public int parseShow(byte[] data) {
        // Layout is [showTypeCode][isChangeShowType][tag][value]. Code 1 needs 5 bytes (0x0A +
        // short handle) and code 2 needs 4 bytes (0x0C + one slider type byte).
        if (data.length < 2) {
            Log.e(TAG, "show data length error");
            return -1;
        }
        showTypeCode = data[0];
        isChangeShowType = data[1];
        // Both fields are stored before the code is validated, so a rejected payload still leaves
        // them changed.
        byte subcode = showTypeCode;
        Log.d(TAG, "photo ctrl data type:" + subcode);

        if (subcode == 1) {
            if (data.length < 5) {
                Log.e(TAG, "show data length error");
                return -1;
            }
            // data[2] == 0x0A expected
            if(data[2] == 0x0A) {
                byte[] temp = new byte[2];
                System.arraycopy(data, 3, temp, 0, 2);
                this.handle = TypeConvertor.byteArrayToShort(temp);
                Log.d(TAG, "handle:" + this.handle);
            } else {
                Log.d(TAG, "show handle type error");
            }
        } else if (subcode == 2) {
            if (data.length < 4) {
                Log.e(TAG, "show data length error");
                return -1;
            }
            // data[2] == 0x0C expected
            if(data[2] == 0x0C) {
                this.SliderShowType = data[3];
                Log.d(TAG, "SliderShowType:" + this.SliderShowType);
            } else {
                Log.d(TAG, "show handle type error");
            }
        } else {
            Log.e(TAG, "subcode error");
            return -1;
        }

        Log.d(TAG, "parse photo show success.");
        return 0;
    }

    /**
     * One accessor for both show forms. It returns the handle for code 1, the slider type byte
     * widened to a short for code 2, and -1 for any other code.
     */
    public short getHandle(){
        byte type = showTypeCode;
        if (type == 1)
            return this.handle;
        else if (type ==2)
            return this.SliderShowType;
        else
            return -1;
    }
    public short getPhotoID() {
        return this.mPhotoID;
    }

    public boolean isRelativeRotate() {
        return mIsRelativeRotate;
    }

    public float getRotateDegree() {
        return mRotateDegree;
    }

    /**
     * Narrows the photo id to a short and builds the 8-byte rotate payload at once.
     */
    public PhotoControlData(int photoID, boolean isRelative, float rad) {
        this.mPhotoID = (short)photoID;
        this.mIsRelativeRotate = isRelative;
        this.mRotateDegree = rad;
        makeRotate();
    }

    /**
     * Layout is [photo id short][flag byte, bit 0x80 = relative][byte 3][float degree at 4..7].
     * Byte 3 is left zero by makeRotate and is not read here.
     */
    public int parseRotate(byte[] data) {
        if (8 > data.length) return -1;
        byte[] temp = new byte[2];
        byte[] temp2 = new byte[4];
        // photo id
        System.arraycopy(data, 0, temp, 0, 2);
        mPhotoID = TypeConvertor.byteArrayToShort(temp);
        // rotate mode
        mIsRelativeRotate = (0x80 & data[2])!= 0;
        // rotate degree
        System.arraycopy(data, 4, temp2, 0, 4);
        mRotateDegree = TypeConvertor.byteArrayToFloat(temp2);
        return 0;
    }

    public int makeRotate() {
        data = new byte[8];

        byte[] temp = TypeConvertor.shortToByteArray(mPhotoID);
        System.arraycopy(temp, 0, data, 0, 2);

        // The array is freshly zeroed, so the OR sets just bit 7 for a relative rotation and
        // leaves byte 2 as 0 otherwise.
        data[2] |= (byte)(mIsRelativeRotate?0x80:0);

        temp = TypeConvertor.floatToByteArray(mRotateDegree);
        System.arraycopy(temp, 0, data, 4, 4);

        Log.d(TAG, "make rotat success");

        return 0;
    }

    /**
     * The layout mirrors parseShow. Code 1 gives [1][change][0x0A hi lo], 5 bytes; code 2 gives
     * [2][change][0x0C][slider type], 4 bytes.
     */
    private byte[] makeShow() {
        Log.d(TAG, "show in PhotoControlData3");
        if (showTypeCode == 0x01) {
            byte[] temp_type = makeTypeShort((byte) 0x0A, this.handle);
            data = new byte[temp_type.length + 2];
            data[0] = this.showTypeCode;
            data[1] = this.isChangeShowType;
            System.arraycopy(temp_type, 0, data, 2, temp_type.length);
        }
        else if (showTypeCode == 0x02) {
            this.data = new byte[4];
            data[0] = this.showTypeCode;
            data[1] = this.isChangeShowType;
            data[2] = (byte) 0x0C;
            data[3] = this.SliderShowType;
        }
        Log.d(TAG, "make show data success. len:" + this.data.length+ data[0] + ", " + data[1]+ ", " + data[2]);

        return this.data;
    }

    //==========================================================================================//
    // Photo Clean
    // Clears every cached photo, or only the given handle, which is narrowed to a short.
    public PhotoControlData(boolean cleanAll, int handle) {
        // The handle goes into the shared handle field, which makeClean encodes, rather than into
        // cleanHandle.
        this.cleanAll = cleanAll;
        this.handle = (short) handle;
        makeClean();
    }

    public boolean getCleanAll() {
        return this.cleanAll;
    }

    public short getCleanHandle() {
        return this.cleanHandle;
    }

    /**
     * Subcode 1 means clean all, whatever follows. Subcode 0 is read only when the payload is
     * exactly 4 bytes, [0][0x0A][short], which sets cleanHandle. Any other tag in byte 1 returns
     * -2, and an empty payload returns -1.
     */
    public int parseClean(byte[] data) {
        byte subcode;
        Log.d(TAG, "parse clean data:" + data.length);
        if (data.length == 4) { Log.d(TAG, "parse clean data:" + data[0] + ", " + data[1]+ ", " + data[2]+ ", " + data[3]);}

        if (data.length > 0) {
            subcode = data[0];
            if (1 == subcode) {
                this.cleanAll = true;
            }
            else if (subcode == 0x00 && data.length == 4) {
                this.cleanAll = false;

                if (data[1] == 0x0A) {
                    byte[] temp1 = new byte[2];
                    temp1[0] = data[2];
                    temp1[1] = data[3];
                    this.cleanHandle = TypeConvertor.byteArrayToShort(temp1);
                }
                else {
                    return -2;
                }
            }
            Log.d(TAG, "parse clean data success.");
        }
        else {
            return -1;
        }

        return 0;
    }

    /**
     * Gives 01 to clean all, or 00 0A hi lo (4 bytes) for one handle, the exact length that
     * parseClean requires for a single handle.
     */
    public byte[] makeClean() {
        if (this.cleanAll) {
            data = new byte[1];
            data[0] = (byte)1;
        }
        else {
            data = new byte[1];
            data[0] = (byte)0;

            byte[] temp_handle = makeTypeShort((byte) 0x0A, this.handle);
            data = ByteOp.concat(data, temp_handle);
            Log.d(TAG, "make clean data success. len:" + this.data.length);
        }

        return this.data;
    }

    //==========================================================================================//
    public static byte getTypeFromTypeInt(byte[] data) {
        byte[] tmp = new byte[1];
        tmp[0] = data[0];

        return tmp[0];
    }

    /**
     * Reads the 4 value bytes after the tag, so the array must hold at least 5 bytes.
     */
    public static int getValueFromTypeInt(byte[] data) {
        byte[] tmp = new byte[4];
        System.arraycopy(data, 1, tmp, 0, 4);

        return TypeConvertor.byteArrayToInt(tmp);
    }

    /**
     * Builds a 5-byte entry: the tag, then the int in the byte order that
     * TypeConvertor.intToByteArray produces, which the decoders read back with byteArrayToInt.
     */
    public static byte[] makeTypeInt(byte type, int value) {
        byte[] t1 = TypeConvertor.intToByteArray(value);
        byte[] temp = new byte[1+4];
        temp[0] = type;
        System.arraycopy(t1, 0, temp, 1, 4);

        return temp;
    }

    //==========================================================================================//

    public static byte getTypeFromTypeString(byte[] data) {
        byte[] tmp = new byte[1];
        tmp[0] = data[0];

        return tmp[0];
    }

    /**
     * Reads the 2-byte length field that makeTypeString writes after the tag.
     */
    public static short getLengthFromTypeString(byte[] data) {
        byte[] temp = new byte[2];
        System.arraycopy(data, 1, temp, 0, 2);

        return TypeConvertor.byteArrayToShort(temp);
    }

    /**
     * Takes every byte after the 3-byte header and does not check the length field, so the array
     * must hold exactly one entry and at least 3 bytes.
     */
    public static String getStringFromTypeString(byte[] data) {
        byte[] temp = new byte[data.length - 3];
        System.arraycopy(data, 3, temp, 0, temp.length);

        return new String(temp);
    }

    /**
     * Layout is [tag][short length][bytes]. A null value gives a 3-byte entry with length 0, and
     * the length is narrowed to a short.
     */
    public static byte[] makeTypeString(byte type, String value) {
        byte temp[];
        if (value != null) {
            temp = value.getBytes();
        } else {
            temp = new byte[0];
        }

        byte[] length = TypeConvertor.shortToByteArray((short) temp.length);
        byte[] data = new byte[1+2+temp.length];
        data[0] = type;
        System.arraycopy(length, 0, data, 1, 2);
        System.arraycopy(temp, 0, data, 3, temp.length);

        return data;
    }

    /**
     * Builds the 3-byte tag + short entry used for handles throughout the push, pull, query, show
     * and clean payloads.
     */
    public static byte[] makeTypeShort(byte type, short value) {
        byte[] t1 = TypeConvertor.shortToByteArray(value);
        byte[] temp = new byte[1+2];
        temp[0] = type;
        System.arraycopy(t1, 0, temp, 1, 2);

        return temp;
    }

    //==========================================================================================//
    // Photo View Synchronize
    public int getShowTypeCode() {
        // Widens the stored show code byte to an int; it is 1 by default.
        return showTypeCode;
    }

    public int[] getViewParams() {
        return mViewParams;
    }

    public float getViewScale() {
        return mViewScale;
    }

    /**
     * Needs at least six view params. With fewer, the constructor returns before makeViewSync, so
     * it never builds a payload. The caller's array is kept, not copied.
     */
    public PhotoControlData(int photoID, int[] viewParams, float viewScale) {
        if (6 > viewParams.length) {
            Log.i(TAG, "Parameter number error!");
            return;
        }

        this.mPhotoID = (short)photoID;
        this.mViewParams = viewParams;
        this.mViewScale = viewScale;
        this.makeViewSync();
    }

    /**
     * Same as the constructor above, but it also sends a delta and marks the payload as version
     * 0x0101 so that the receiver reads it.
     */
    public PhotoControlData(int photoID, int[] viewParams, float viewScale, int delta) {
        Log.d(TAG, "PhotoControlData, delta" + delta);
        if (6 > viewParams.length) {
            Log.i(TAG, "Parameter number error!");
            return;
        }

        // Must be set before makeViewSyncWithTime, because it is written into the first two bytes
        // that parseViewSync checks.
        mVersion = 0x0101;
        this.mPhotoID = (short)photoID;
        this.mViewParams = viewParams;
        this.mViewScale = viewScale;
        this.mDelta = delta;
        this.makeViewSyncWithTime();
    }

    /**
     * The base layout is 20 bytes: version, photo id and six params as shorts at offsets 0 to 14,
     * then the float scale at 16. Versions at or above 0x0101 add an int delta at 20, so those
     * payloads need 24 bytes.
     */
    public int parseViewSync(byte[] data) {
        if (20 > data.length) return -1;
        mViewParams = new int[6];
        byte [] tmp = new byte[2];

        byte [] tmp2 = new byte[4];

        System.arraycopy(data, 0, tmp, 0, 2);
        mVersion = TypeConvertor.byteArrayToShort(tmp);

        System.arraycopy(data, 2, tmp, 0, 2);
        mPhotoID = TypeConvertor.byteArrayToShort(tmp);

        System.arraycopy(data, 4, tmp, 0, 2);
        // Each param travels as a signed short and is sign-extended back to int, so only values in
        // -32768..32767 return unchanged.
        mViewParams[0] =(int)TypeConvertor.byteArrayToShort(tmp);

        System.arraycopy(data, 6, tmp, 0, 2);
        mViewParams[1] =(int)TypeConvertor.byteArrayToShort(tmp);

        System.arraycopy(data, 8, tmp, 0, 2);
        mViewParams[2] =(int)TypeConvertor.byteArrayToShort(tmp);

        System.arraycopy(data, 10, tmp, 0, 2);
        mViewParams[3] =(int)TypeConvertor.byteArrayToShort(tmp);

        System.arraycopy(data, 12, tmp, 0, 2);
        mViewParams[4] =(int)TypeConvertor.byteArrayToShort(tmp);

        System.arraycopy(data, 14, tmp, 0, 2);
        mViewParams[5] =(int)TypeConvertor.byteArrayToShort(tmp);

        System.arraycopy(data, 16, tmp2, 0, 4);
        mViewScale = TypeConvertor.byteArrayToFloat(tmp2);

        // The version is compared as a signed short, so 0x0100 payloads stop at 20 bytes while
        // 0x0101 ones must carry the delta.
        if (mVersion >= 0x0101) {
            if (24 > data.length) return -1;
            System.arraycopy(data, 20, tmp2, 0, 4);
            mDelta = TypeConvertor.byteArrayToInt(tmp2);
        }

        return 0;
    }

    /**
     * Writes mVersion as currently stored, 0x0100 by default, so the receiver does not look for a
     * delta in this 20-byte payload.
     */
    public int makeViewSync() {
        data = new byte[20];

        byte[] temp = TypeConvertor.shortToByteArray(mVersion);
        System.arraycopy(temp, 0, data, 0, 2);
        temp = TypeConvertor.shortToByteArray(mPhotoID);
        System.arraycopy(temp, 0, data, 2, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[0]);
        System.arraycopy(temp, 0, data, 4, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[1]);
        System.arraycopy(temp, 0, data, 6, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[2]);
        System.arraycopy(temp, 0, data, 8, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[3]);
        System.arraycopy(temp, 0, data, 10, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[4]);
        System.arraycopy(temp, 0, data, 12, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[5]);
        System.arraycopy(temp, 0, data, 14, 2);

        temp = TypeConvertor.floatToByteArray(mViewScale);
        System.arraycopy(temp, 0, data, 16, 4);

        Log.d(TAG, "make view sync success");

        return 0;
    }

    /**
     * Same layout as makeViewSync, plus the delta at offset 20, giving 24 bytes. It pairs with
     * mVersion 0x0101 set by the delta constructor.
     */
    public int makeViewSyncWithTime() {
        data = new byte[24];

        byte[] temp = TypeConvertor.shortToByteArray(mVersion);
        System.arraycopy(temp, 0, data, 0, 2);
        temp = TypeConvertor.shortToByteArray(mPhotoID);
        System.arraycopy(temp, 0, data, 2, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[0]);
        System.arraycopy(temp, 0, data, 4, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[1]);
        System.arraycopy(temp, 0, data, 6, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[2]);
        System.arraycopy(temp, 0, data, 8, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[3]);
        System.arraycopy(temp, 0, data, 10, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[4]);
        System.arraycopy(temp, 0, data, 12, 2);
        temp = TypeConvertor.shortToByteArray((short)mViewParams[5]);
        System.arraycopy(temp, 0, data, 14, 2);

        temp = TypeConvertor.floatToByteArray(mViewScale);
        System.arraycopy(temp, 0, data, 16, 4);

        // The delta fills the last four bytes, which parseViewSync reads only when the version is
        // 0x0101 or higher.
        temp = TypeConvertor.intToByteArray(mDelta);
        System.arraycopy(temp, 0, data, 20, 4);

        Log.d(TAG, "make view sync with time success");
        return 0;
    }

}
