/*
 * Builds and parses the byte payloads of photo control messages. Every constructor except the
 * empty one stores its arguments in fields and then calls one make method, which writes the
 * encoded bytes into the inherited data field. The parse methods work the other way: they read a
 * received array back into the same fields, and the getters then return those fields. Most values
 * are type-tagged records: a one-byte code followed by a short (makeTypeShort), an int
 * (makeTypeInt), or a two-byte length plus string bytes (makeTypeString). The view-sync and rotate
 * layouts use fixed offsets instead. Each make method has a parse mirror that expects the same
 * codes (10 handle, 11 title, 12 slider type, 13 device name, 14 local IP), so a change to one
 * side must be made on the other too. Parse methods return 0 on success and a negative value on
 * malformed input, and fields set before a failure keep their new values.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;
import com.drariro.airkan.protocol.duokanpacket.parcel.photo.ParcelPhotoInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.photo.ParcelPhotoQueryData;
import com.drariro.airkan.protocol.duokanpacket.parcel.photo.ParcelSliderType;

import java.util.ArrayList;
import java.util.List;

public class PhotoControlData extends Packet {
    private String TAG = "PhotoCtrlData";
    /**
     * TCP port carried in an offer payload as the four-byte type-1 record; set by the offer
     * constructor or by parseOffer.
     */
    private int tcpport = 0;

    /**
     * Screen size sent in offers as the type-2 (width) and type-3 (height) short records.
     */
    private short screenWidth = 0;
    private short screenHeight = 0;
    /**
     * File handle used by show (when showTypeCode is 1) and by makeClean; parseShow fills it, but
     * parseClean writes cleanHandle instead.
     */
    private short handle = 0;
    private String message = null;
    private byte errorcode = 0;
    private ParcelPhotoQueryData parcelPhotoQueryData = null;
    private int[] pullList = null;
    private ParcelPhotoInfo[] parcelPhotoList = null;
    /**
     * Slider types listed in a query result; filled from the constructor's list or by
     * parseQueryResult.
     */
    private ParcelSliderType[] parcelSliderType = null;

    /**
     * Slider type byte, sent only when showTypeCode is 2.
     */
    private byte SliderShowType = 0;
    /**
     * Show mode: 1 sends a file handle record and 2 sends a slider-type record; any other value
     * makes makeShow write nothing.
     */
    private byte showTypeCode = 1;
    /**
     * One-byte flag sent second in a show payload; getIsChangeShowType treats only the value 1 as
     * true.
     */
    private byte isChangeShowType = 1;

    private boolean cleanAll = false;
    /**
     * Stays -1 unless parseClean reads a handle from a four-byte single-file clean payload.
     */
    private short cleanHandle = -1;

    private String mDeviceName = null;
    private int mRemoteVersion = 0;
    private String mLocalIP = null;

    /**
     * Written as the first two bytes of a view-sync payload and replaced by parseViewSync with the
     * received value.
     */
    private short mVersion = 0x100;
    private short mPhotoID = 0;
    private int[] mViewParams = null;
    private float mViewScale = 1.0f;
    private boolean mRotateFlag = false;
    /**
     * Stored and sent as given; no unit conversion happens here or in parseRotate.
     */
    private float mRotateDegree = 0;

    public PhotoControlData()
    {
    }

    /**
     * Builds a response payload: the error code byte, followed by the message bytes when message
     * is not null.
     */
    public PhotoControlData(byte code, String message)
    {
        errorcode = code;
        this.message = message;
        makeResp();
    }

    /**
     * The int handle is cast to short, so only its low 16 bits are kept; 70000 becomes 4464.
     */
    public PhotoControlData(boolean cleanAll, int handle)
    {
        this.cleanAll = cleanAll;
        this.handle = (short)handle;
        makeClean();
    }

    /**
     * The string becomes the device name (code 13, via makeRequest) when connect is true, and the
     * local IP (code 14, via makeClose) otherwise.
     */
    public PhotoControlData(String iP, boolean connect)
    {
        if(connect){
            mDeviceName = iP;
            Log.d(TAG, "device name:" + mDeviceName);
            makeRequest();
        }else{
            mLocalIP = iP;
            makeClose();
        }
    }

    /**
     * Stores the array itself, without a copy, so later changes to its entries change what
     * getPhotoList returns.
     */
    public PhotoControlData(ParcelPhotoInfo[] photoList)
    {
        parcelPhotoList = photoList;
        makePush();
    }

    /**
     * Builds a view sync packet.
     * @param viewParams needs at least six values
     * @param scale
     */
    public PhotoControlData(int photoID, int[] viewParams, float scale)
    {
        // With fewer than six view values the constructor logs and returns before makeViewSync, so
        // this class builds no payload and the photo ID and view fields keep their defaults.
        if(6 > viewParams.length) {
            Log.i(TAG, "Parameter number error!");
            return;
        }
        mPhotoID = (short)photoID;
        mViewParams = viewParams;
        mViewScale = scale;

        makeViewSync();
    }

    /**
     * Builds a rotate packet for the given photo.
     * @param photoID
     */
    public PhotoControlData(short photoID, boolean cw, float radian)
    {
        // Fields are stored as given and packed into an 8-byte rotate payload by makeRotate.
        mPhotoID = photoID;
        mRotateFlag = cw;
        mRotateDegree = radian;
        makeRotate();
    }

    /**
     * Builds the 11-byte offer payload from the port and screen size.
     */
    public PhotoControlData(int port, short width, short height)
    {
        tcpport = port;
        screenWidth = width;
        screenHeight = height;
        makeOffer();
    }

    public PhotoControlData(int[] list)
    {
        // The clone means later changes to the caller's array do not alter pullList.
        pullList = list.clone();
        makePull();
    }

    public PhotoControlData(short showingtype, short type, short handle, short isChangeShowType)
    {
        this.handle = handle;
        // Masking with 0xFF and casting keeps only the low byte, so 300 becomes 44; all three
        // values must fit in 0..255 to survive unchanged.
        this.SliderShowType = (byte) (type & 0xFF);
        this.showTypeCode = (byte) (showingtype & 0xFF);
        this.isChangeShowType = (byte) (isChangeShowType & 0xFF);
        makeShow();
    }


    /**
     * typeList must be non-null even for a query, because it is always copied into
     * parcelSliderType; the copy shares the element objects.
     */
    public PhotoControlData(ParcelPhotoQueryData queryData, List<ParcelSliderType> typeList, boolean isQuery, int remoteVersion)
    {
        this.parcelPhotoQueryData = queryData;
        this.mRemoteVersion = remoteVersion;

        parcelSliderType = (ParcelSliderType[]) ParcelSliderType.CREATOR
                .newArray(typeList.size());
        for (int i = 0; i < typeList.size(); i++) {
            parcelSliderType[i] = typeList.get(i);
        }

        // isQuery picks the short query form (makeQuery) or the full reply (makeQueryResult); both
        // read the same queryData flags.
        if(isQuery)
            makeQuery();
        else
            makeQueryResult();
    }

    /**
     * A non-null device name is encoded as one type-13 string record: for "TV" that is 5 bytes,
     * 13, a two-byte length of 2, then the two characters. A null name gives an empty payload.
     */
    public byte[] makeRequest()
    {
        byte []nameData = new byte[0];
        if(null != mDeviceName){
            nameData = makeTypeString((byte) 13, mDeviceName);
        }
        data = nameData.clone();
        return data;
    }

    /**
     * The same string encoding as makeRequest, with code 14 and the local IP; a null IP gives an
     * empty payload, which parseClose rejects as too short.
     */
    public byte[] makeClose()
    {
        byte []ipData = new byte[0];
        if(null != mLocalIP){
            ipData = makeTypeString((byte) 14, mLocalIP);
        }
        data = ipData.clone();
        return data;
    }

    /**
     * Output is always 11 bytes: a 5-byte type-1 port record, then 3-byte type-2 width and type-3
     * height records, in the order parseOffer walks them.
     */
    private byte[] makeOffer()
    {
        byte []portField, screenWidthField, screenHeightField;

        portField = makeTypeInt((byte) 1, tcpport);
        screenWidthField = makeTypeShort((byte) 2, screenWidth);
        screenHeightField = makeTypeShort((byte) 3, screenHeight);

        data = ByteOp.concat(portField, screenWidthField, screenHeightField);
        Log.d(TAG, "make offer data success. len:" + data.length);
        return data;
    }

    /**
     * Layout: one count byte, then for each photo a length byte giving how many bytes follow for
     * that photo, a 3-byte handle record (code 10) and, if there is a title, a title record (11,
     * length byte, bytes). For handle 5 and title "ab" the entry is 7, 10, two handle bytes, 11,
     * 2, 'a', 'b', so the whole payload is 9 bytes.
     */
    private byte[] makePush()
    {
        // The count is kept in one signed byte and also bounds the loop, so only lists of up to
        // 127 photos encode as given; parsePush rejects a negative count.
        byte num_of_parcelPhotoinfo = (byte) parcelPhotoList.length;
        int i = 0;

        List<byte[]> listOfFiles = new ArrayList<byte[]>(num_of_parcelPhotoinfo);
        for(i = 0; i < num_of_parcelPhotoinfo; i++){
            byte []len = new byte[1];
            byte []filehandle = makeTypeShort((byte) 10, parcelPhotoList[i].handle);
            if(parcelPhotoList[i].title != null){
                // The title length counts the encoded bytes, and must stay under 128 to fit the
                // byte.
                byte titlelen = (byte) parcelPhotoList[i].title.getBytes().length;
                byte []filetitle = new byte[titlelen+2];
                filetitle[0] = 11;
                filetitle[1] = titlelen;
                System.arraycopy(parcelPhotoList[i].title.getBytes(), 0, filetitle, 2, titlelen);
                // The entry length counts the bytes after the length byte itself, which is the
                // bound parsePush uses for its inner loop over records.
                len[0] = (byte) (filehandle.length + filetitle.length);
                listOfFiles.add(i, ByteOp.concat(len, filehandle, filetitle));
            }else{
                len[0] = (byte) filehandle.length;
                listOfFiles.add(i, ByteOp.concat(len, filehandle));
            }
        }

        // The count byte comes first; entries are then appended in list order.
        data = new byte[1];
        data[0] = num_of_parcelPhotoinfo;
        for(i = 0; i < listOfFiles.size(); i++){
            data = ByteOp.concat(data, listOfFiles.get(i));
        }

        Log.d(TAG, "make push data success. len:" + data.length);
        return data;
    }

    public byte[] makePull()
    {
        // Each handle is written as a 3-byte type-10 record cast to short, so the payload is
        // count*3+1 bytes; for [7, 9] it is 7 bytes.
        byte num_of_files = (byte) pullList.length;
        int i = 0;

        List<byte[]> listOfFiles = new ArrayList<byte[]>(num_of_files);
        for(i = 0; i < num_of_files; i++){
            listOfFiles.add(i, makeTypeShort((byte) 10, (short)pullList[i]));
        }

        data = new byte[num_of_files*3+1];
        data[0] = (byte)num_of_files;

        for(i = 0; i < num_of_files; i++){
            // Copies exactly three bytes per entry into its slot at i*3+1, right after the count
            // byte.
            System.arraycopy(listOfFiles.get(i), 0, data, i*3+1, 3);
        }

        Log.d(TAG, "make pull data success. len:" + data.length);
        return data;
    }

    /**
     * Mode 1 gives 5 bytes (mode, change flag, 10, two handle bytes); mode 2 gives 4 bytes (mode,
     * change flag, 12, slider type). These are the layouts parseShow checks.
     */
    private byte[] makeShow()
    {
        Log.d(TAG, "show in PhotoControlData3");
        if(showTypeCode == 1){
            byte []fileHandle = makeTypeShort((byte) 10, handle);
            data = new byte[2 + fileHandle.length];
            data[0] = showTypeCode;
            data[1] = isChangeShowType;
            System.arraycopy(fileHandle, 0, data, 2, fileHandle.length);
        }else if(showTypeCode == 2){
            data = new byte[4];
            data[0] = showTypeCode;
            data[1] = isChangeShowType;
            data[2] = 12;
            data[3] = SliderShowType;
        }

        Log.d(TAG, "make show data success. len:" + data.length + data[0] + ", " + data[1] + ", " + data[2]);
        return data;
    }

    /**
     * Clearing everything is the single byte 1; clearing one file is 0 followed by a type-10
     * handle record, 4 bytes in all, which is the only single-file length parseClean accepts.
     */
    public byte[] makeClean()
    {
        byte []tmp;

        if(cleanAll == true){
            data = new byte[1];
            data[0] = 1;
        }else{
            tmp = makeTypeShort((byte) 10, handle);
            data = new byte[1];
            data[0] = 0;

            data = ByteOp.concat(data, tmp);
            Log.d(TAG, "make clean data success. len:" + data.length);
        }

        return data;
    }

    /**
     * Fixed 20-byte layout: version at 0, photo ID at 2, the six view values as shorts at 4
     * through 14, and the scale float at 16. The view values are cut to 16 bits and the method
     * always returns 0; the result is in data.
     */
    public int makeViewSync()
    {
        data = new byte[20];

        System.arraycopy(TypeConvertor.shortToByteArray(mVersion), 0, data, 0, 2);
        System.arraycopy(TypeConvertor.shortToByteArray(mPhotoID), 0, data, 2, 2);
        System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[0]), 0, data, 4, 2);
        System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[1]), 0, data, 6, 2);
        System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[2]), 0, data, 8, 2);
        System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[3]), 0, data, 10, 2);
        System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[4]), 0, data, 12, 2);
        System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[5]), 0, data, 14, 2);

        System.arraycopy(TypeConvertor.floatToByteArray(mViewScale), 0, data, 16, 4);

        Log.d(TAG,"make view sync success");

        return 0;
    }

    /**
     * Fixed 8-byte layout: photo ID at 0, a flag short at 2, and the rotation float at 4. Always
     * returns 0.
     */
    public int makeRotate()
    {
        data = new byte[8];

        // Only the top bit of this short carries anything: 0x8000 when mRotateFlag is true and 0
        // otherwise. parseRotate tests bit 0x80 of byte 2.
        short version = (short)(mRotateFlag?(0x8000):0);
        System.arraycopy(TypeConvertor.shortToByteArray(mPhotoID), 0, data, 0, 2);
        System.arraycopy(TypeConvertor.shortToByteArray(version), 0, data, 2, 2);
        System.arraycopy(TypeConvertor.floatToByteArray(mRotateDegree), 0, data, 4, 4);

        Log.d(TAG,"make rotate success");

        return 0;
    }

    /**
     * The message has no length prefix; parseResp takes every byte after the error code as the
     * message. Strings use the platform default charset, here and in the other getBytes and new
     * String calls.
     */
    public int makeResp()
    {
        if(null != message){
            byte []messagebyte = message.getBytes();
            Log.d(TAG, "make: errorcode, message.");
            byte []tmp = new byte[1];
            tmp[0] = errorcode;
            data = ByteOp.concat(tmp, messagebyte);
        }else{
            data = new byte[1];
            data[0] = errorcode;
            Log.d(TAG, "make: errorcode.");
        }

        return 0;
    }

    /**
     * Sections are built in a 1490-byte scratch buffer and then trimmed to the k bytes used. They
     * come in this order: 1 with the showing handle, 2 with the status, 4 with the checking
     * handle, and 3 with the slider list. When no flag is set the method returns -1 and leaves
     * data unchanged. A show-only result for handle 5 is 4 bytes: 1, 10, two handle bytes.
     */
    public int makeQueryResult()
    {
        byte[] tmp = new byte[1490];
        int k = 0;
        // The show section is the tag followed by a whole type-10 record, which is why
        // parseQueryResult expects 4 bytes from tag 1.
        if(1 == parcelPhotoQueryData.queryshow){
            tmp[0] = 1;
            byte[] showhandle = makeTypeShort((byte) 10, parcelPhotoQueryData.showinghandle);
            System.arraycopy(showhandle, 0, tmp, 1, showhandle.length);
            k = k+1+showhandle.length;
            Log.d(TAG, "add showing handle:" + parcelPhotoQueryData.showinghandle + " datalen:" + k);
        }
        // The status is a single byte; parseQueryResult reads it and sets checkinghandle to -1
        // until a tag-4 section follows.
        if(1 == parcelPhotoQueryData.checkavailability){
            tmp[k] = 2;
            k++;
            tmp[k] = (byte) parcelPhotoQueryData.status;
            k++;
            Log.d(TAG, "add check availability:" + parcelPhotoQueryData.status + " datalen:" + k);
        }

        Log.e(TAG, "add checked handle in query result: " + mRemoteVersion);
        // The type-4 checking-handle section is added only when mRemoteVersion is above 0x01000000
        // and availability was checked; it follows section 2 so that the handle it carries is not
        // reset by parseQueryResult.
        if(mRemoteVersion > 0x01000000 && 1 == parcelPhotoQueryData.checkavailability) {
            tmp[k] = 4;
            k++;
            byte[] fileHandle = makeTypeShort((byte) 10, parcelPhotoQueryData.checkinghandle);
            System.arraycopy(fileHandle, 0, tmp, k, fileHandle.length);
            k = k + fileHandle.length;
            Log.d(TAG, "add check availability handle:" + parcelPhotoQueryData.checkinghandle + " datalen:" + k);
        }

        if(1 == parcelPhotoQueryData.queryslidertype){
            // Slider section: tag 3 and a count byte, then for each type a length byte, a 2-byte
            // type record (12 and the handle) and an optional title record (11, length byte,
            // bytes).
            byte length = (byte)parcelSliderType.length;
            Log.d(TAG, "query result make, parcelSliderType length:" + length);
            tmp[k] = 3;
            k++;
            tmp[k] = length;
            k++;
            for(byte i = 0; i < length; i++){
                Log.d(TAG, "query result make, parcelSliderType :"+i+"; Title: "+ parcelSliderType[i].title);
                byte []len = new byte[1];

                byte []typehandle = new byte[2];
                typehandle[0] = 12;
                // Only the low byte of each slider handle is sent.
                typehandle[1] = (byte)parcelSliderType[i].handle;

                if(parcelSliderType[i].title != null){
                    byte []titlelen = new byte[1];
                    titlelen[0] = (byte) parcelSliderType[i].title.getBytes().length;
                    byte []title = new byte[titlelen[0]+2];
                    title[0] = 11;
                    title[1] = titlelen[0];
                    System.arraycopy(parcelSliderType[i].title.getBytes(), 0, title, 2, title.length-2);

                    len[0] = (byte) (typehandle.length + title.length);
                    data = ByteOp.concat(len, typehandle);
                    data = ByteOp.concat(data, title);
                }else{
                    len[0] = (byte) typehandle.length;
                    data = ByteOp.concat(len, typehandle);
                }

                // Copies the length byte plus len[0] bytes. For title "ab" len is 2 + 4 = 6, so 7
                // bytes are copied and k grows by 7.
                System.arraycopy(data, 0, tmp, k, len[0]+1);
                k = k + len[0]+1;
            }
        }

        if(k == 0){
            Log.e(TAG, "no query result.");
            return -1;
        }
        data = new byte[k];
        System.arraycopy(tmp, 0, data, 0, k);
        Log.d(TAG, "make photo query result success. datalen:" + k);
        return 0;
    }

    /**
     * At most 6 bytes: tag 1, tag 2 with a 3-byte checking-handle record, and tag 3; that maximum
     * is the size of the scratch buffer. With no flag set it returns -1 and data is unchanged.
     */
    public int makeQuery()
    {
        byte[] tmp = new byte[6];
        int k = 0;

        if(1 == parcelPhotoQueryData.queryshow){
            tmp[k] = 1;
            k++;
            Log.d(TAG, "make query showing");
        }
        if(1 == parcelPhotoQueryData.checkavailability){
            tmp[k] = 2;
            k++;
            byte []fileHandle = makeTypeShort((byte) 10, parcelPhotoQueryData.checkinghandle);
            System.arraycopy(fileHandle, 0, tmp, k, fileHandle.length);
            k = k + fileHandle.length;
            Log.d(TAG, "make check availability");
        }
        if(1 == parcelPhotoQueryData.queryslidertype){
            tmp[k] = 3;
            k++;
            Log.d(TAG, "make query slider type");
        }

        if(k == 0){
            Log.e(TAG, "error of query data");
            return -1;
        }
        data = new byte[k];
        System.arraycopy(tmp, 0, data, 0, k);
        Log.d(TAG, "make photo query success.");

        return 0;
    }

    /**
     * Walks the records in any order and keeps the last value for a repeated code. A type-1 port
     * record takes 5 bytes; width (2) and height (3) take 3. For the 11-byte makeOffer output, i
     * goes 0, 5, 8, 11. An unknown code returns -1, but values parsed before it stay set.
     */
    public int parseOffer(byte[] data)
    {
        int i = 0;
        while(i < data.length)
        {
            byte subcode = data[i];
            Log.d(TAG, "photo ctrl data type:" + subcode);
            switch (subcode){
                case 1: {
                    if(i + 5 > data.length){
                        Log.e(TAG, "data length error during parsing port");
                        return -1;
                    }
                    byte[] port = new byte[4];
                    System.arraycopy(data, i + 1, port, 0, 4);
                    tcpport = TypeConvertor.byteArrayToInt(port);
                    Log.d(TAG, "tcp port:" + tcpport);
                    i += 5;
                    // continue skips the shared i += 3 below, since the port record is 5 bytes
                    // rather than 3.
                    continue;
                }
                case 2:{
                    if(i + 3 > data.length){
                        Log.e(TAG, "data length error during parsing width");
                        return -1;
                    }
                    byte[] widthfield = new byte[2];
                    System.arraycopy(data, i+1, widthfield, 0, 2);
                    screenWidth = TypeConvertor.byteArrayToShort(widthfield);
                    Log.d(TAG, "screen width:" + screenWidth);
                    break;
                }
                case 3:{
                    Log.d(TAG, "to parse height, i:" + i);
                    if(i + 3 > data.length){
                        Log.e(TAG, "data length error during parsing height");
                        return -1;
                    }
                    byte[] heightfield = new byte[2];
                    System.arraycopy(data, i+1, heightfield, 0, 2);
                    screenHeight = TypeConvertor.byteArrayToShort(heightfield);
                    Log.d(TAG, "screen height:" + screenHeight);
                    break;
                }
                default:
                    Log.e(TAG, String.format("subcode error: %d", subcode));
                    return -1;
            };
            // Shared step for the two 3-byte short records.
            i += 3;
        }

        Log.d(TAG, "parse offer data success.");
        return 0;
    }

    /**
     * Needs at least 20 bytes in the makeViewSync layout; later bytes are ignored. mViewParams is
     * replaced by a new array, and each short value is sign-extended into it.
     */
    public int parseViewSync(byte[] data)
    {
        if (20 > data.length) {
            return -1;
        }

        mViewParams = new int[6];

        byte tmp1[] = new byte[2];
        byte tmp2[] = new byte[4];

        int index = 0;
        System.arraycopy(data, index, tmp1, 0, 2);
        mVersion = TypeConvertor.byteArrayToShort(tmp1);
        index += 2;
        System.arraycopy(data, index, tmp1, 0, 2);
        mPhotoID = TypeConvertor.byteArrayToShort(tmp1);
        index += 2;
        System.arraycopy(data, index, tmp1, 0, 2);
        mViewParams[0] = TypeConvertor.byteArrayToShort(tmp1);
        index += 2;
        System.arraycopy(data, index, tmp1, 0, 2);
        mViewParams[1] = TypeConvertor.byteArrayToShort(tmp1);
        index += 2;
        System.arraycopy(data, index, tmp1, 0, 2);
        mViewParams[2] = TypeConvertor.byteArrayToShort(tmp1);
        index += 2;
        System.arraycopy(data, index, tmp1, 0, 2);
        mViewParams[3] = TypeConvertor.byteArrayToShort(tmp1);
        index += 2;
        System.arraycopy(data, index, tmp1, 0, 2);
        mViewParams[4] = TypeConvertor.byteArrayToShort(tmp1);
        index += 2;
        System.arraycopy(data, index, tmp1, 0, 2);
        mViewParams[5] = TypeConvertor.byteArrayToShort(tmp1);
        index += 2;
        System.arraycopy(data, index, tmp2, 0, 4);
        mViewScale = TypeConvertor.byteArrayToFloat(tmp2);

        return 0;
    }

    /**
     * Expects at least 8 bytes in the makeRotate layout. Shorter input returns -1 and leaves every
     * field unchanged.
     */
    public int parseRotate(byte[] data)
    {
        // An 8-byte minimum covers the photo ID, the flag short and the 4-byte float.
        if (8 > data.length) {
            return -1;
        }

        byte tmp1[] = new byte[2];
        byte tmp2[] = new byte[4];

        System.arraycopy(data, 0, tmp1, 0, 2);
        mPhotoID = TypeConvertor.byteArrayToShort(tmp1);
        // Only bit 0x80 of byte 2 sets the flag; byte 3 is never read.
        mRotateFlag = (0x80 & data[2]) != 0;
        System.arraycopy(data, 4, tmp2, 0, 4);
        mRotateDegree = TypeConvertor.byteArrayToFloat(tmp2);

        return 0;
    }

    /**
     * Accepts only a leading type-13 record: a two-byte length, then that many name bytes. Bytes
     * after the name are ignored. For 13, length 2, 'T', 'V' the name is "TV".
     */
    public int parseRequest(byte[] data)
    {
        int i = 0;
        if(data.length < 3){
            Log.e(TAG, "data length error during parsing device name");
            return -1;
        }
        byte subcode = (byte) data[i];
        Log.d(TAG, "subcode:" + subcode);
        switch(subcode){
            case 13:{
                byte[] namelenfield = new byte[2];
                System.arraycopy(data, 1, namelenfield, 0, 2);
                short namelen = TypeConvertor.byteArrayToShort(namelenfield);
                // Rejects a negative length and one that would run past the array; namelen is a
                // short, so namelen+3 is computed as an int and cannot wrap.
                if(namelen < 0 || namelen+3 > data.length){
                    Log.e(TAG, "data length error during parsing device name");
                    return -1;
                }
                byte[] name = new byte[namelen];
                System.arraycopy(data, 3, name, 0, namelen);
                mDeviceName = new String(name);
                Log.i(TAG, "photo deviceName: " + mDeviceName);
                break;
            }
            default:
                Log.e(TAG, "photo request subcode error");
                return -1;
        }
        return 0;
    }

    /**
     * Same structure as parseRequest, but it expects code 14 and stores the string as the local
     * IP.
     */
    public int parseClose(byte[] data)
    {
        int i = 0;
        if(data.length < 3){
            Log.e(TAG, "data length error during parsing local ip");
            return -1;
        }
        byte subcode = (byte) data[i];
        Log.d(TAG, "subcode:" + subcode);
        switch(subcode){
            case 14:{
                byte[] namelenfield = new byte[2];
                System.arraycopy(data, 1, namelenfield, 0, 2);
                short namelen = TypeConvertor.byteArrayToShort(namelenfield);
                if(namelen < 0 || namelen+3 > data.length){
                    Log.e(TAG, "data length error during parsing local ip");
                    return -1;
                }
                byte[] ip = new byte[namelen];
                System.arraycopy(data, 3, ip, 0, namelen);
                mLocalIP = new String(ip);
                Log.i(TAG, "photo mobile ip: " + mLocalIP);
                break;
            }
            default:
                Log.e(TAG, "photo close subcode error");
                return -1;
        }
        return 0;
    }

    /**
     * First byte 1 sets cleanAll. First byte 0 with exactly 4 bytes reads a type-10 handle into
     * cleanHandle, and returns -2 if the tag byte is not 10. Any other first byte, or 0 with
     * another length, returns 0 and changes nothing. Empty input returns -1.
     */
    public int parseClean(byte[] data)
    {
        Log.d(TAG, "parse clean data:" + data.length);
        if(4 == data.length){
            Log.d(TAG, "parse clean data:" + data[0] + ", " + data[1] + ", " + data[2] + ", " + data[3]);
        }
        if(data.length > 0){
            if(1 == data[0]){
                cleanAll = true;
            }else if(data[0] == 0 && data.length == 4){
                cleanAll = false;
                if(data[1] != 10){
                    return -2;
                }
                byte []port = new byte[2];
                port[0] = data[2];
                port[1] = data[3];
                cleanHandle = TypeConvertor.byteArrayToShort(port);
            }
        }else{
            return -1;
        }
        Log.d(TAG, "parse clean data success.");
        return 0;
    }

    /**
     * The first byte is the error code. The message is replaced only when more bytes follow, so a
     * one-byte response keeps any earlier message.
     */
    public int parseResp(byte[] data)
    {
        if(data.length < 1){
            return -1;
        }
        errorcode = (byte) data[0];
        if(data.length > 1){
            byte[] mess = new byte[data.length-1];
            System.arraycopy(data, 1, mess, 0, data.length-1);
            message = new String(mess);
        }

        return 0;
    }

    /**
     * Needs count*3+1 bytes; for two entries that is 7. Entries whose tag byte is not 10 are
     * skipped and stay 0 in the new pullList.
     */
    public int parsePull(byte[] data)
    {
        if(data.length < 1){
            return -1;
        }
        byte num_of_files = (byte)data[0];
        if(num_of_files < 0 || num_of_files*3+1 > data.length){
            Log.e(TAG, "data length error during parsing pull");
            return -1;
        }
        pullList = new int[num_of_files];
        for(int i = 0; i < num_of_files; i++){
            if(data[i*3+1] == 10){
                byte []fileinfo = new byte[2];
                fileinfo[0] = data[i*3+2];
                fileinfo[1] = data[i*3+3];
                int num = TypeConvertor.byteArrayToShort(fileinfo);
                pullList[i] = num;
            }
        }
        return 0;
    }

    /**
     * Returns 0 without reading or changing anything.
     */
    public int parsePull()
    {
        return 0;
    }

    /**
     * Mirror of makePush: a count byte, then for each photo a length byte and records totalling
     * that many bytes. The new array is sized by the count; if the data ends before every photo is
     * read, the remaining slots stay null and the method still returns 0.
     */
    public int parsePush(byte[] data)
    {
        if(data.length < 1){
            return -1;
        }
        byte num_of_files = data[0];
        if(num_of_files < 0){
            Log.e(TAG, "file number error");
            return -1;
        }
        parcelPhotoList = (ParcelPhotoInfo[]) ParcelPhotoInfo.CREATOR
                .newArray(num_of_files);
        int k = 1;
        int i = 0;
        byte []fileinfo;
        while((k < data.length) && (i < num_of_files)){//the first byte is the file number
            byte len = (byte) data[k];
            k++;
            parcelPhotoList[i] = new ParcelPhotoInfo();
            int j = 0;
            // j counts bytes consumed within this photo's entry; each record moves it by its full
            // size, 3 for a handle and 2 plus the title length for a title.
            while(j < len) {
                if(k+j >= data.length){
                    Log.e(TAG, "data length error during parsing push");
                    return -1;
                }
                byte subcode = data[k+j];
                Log.d(TAG, "photo ctrl data type:" + subcode);
                switch (subcode) {
                    case 10:
                        // handle
                        if(k+j+3 > data.length){
                            Log.e(TAG, "data length error during parsing push");
                            return -1;
                        }
                        fileinfo = new byte[2];
                        System.arraycopy(data, k+j+1, fileinfo, 0, 2);
                        parcelPhotoList[i].handle = TypeConvertor.byteArrayToShort(fileinfo);
                        Log.d(TAG, "file handle:" + parcelPhotoList[i].handle);
                        j = j+3;
                        break;
                    case 11:
                        // title
                        byte []titlelenfield = new byte[2];
                        byte []title;
                        if(k+j+2 > data.length){
                            Log.e(TAG, "data length error during parsing push");
                            return -1;
                        }
                        titlelenfield[0] = data[k+j+1];
                        // The title length is one signed byte, and the whole title must lie inside
                        // the array.
                        if(titlelenfield[0] < 0 || k+j+2+titlelenfield[0] > data.length){
                            Log.e(TAG, "data length error during parsing push");
                            return -1;
                        }
                        title = new byte[titlelenfield[0]];
                        System.arraycopy(data, k+j+1+1, title, 0, titlelenfield[0]);
                        parcelPhotoList[i].title = new String(title);
                        Log.d(TAG, "file title:" + parcelPhotoList[i].title);
                        j = j+ 1 + 1 + titlelenfield[0];
                        break;
                    default:
                        Log.e(TAG, "subcode error");
                        return -1;
                }
            }
            // Moves k past this entry by the bytes actually consumed, which can be more than len
            // if the last record ran past the declared length.
            k = k + j;
            i = i + 1;
        }

        Log.d(TAG, "parse photo push success.");
        return 0;
    }

    /**
     * At least 3 bytes are needed. Mode 1 then needs 5 bytes and tag 10 to read the handle; mode 2
     * needs 4 bytes and tag 12 to read the slider type. A wrong tag is only logged, and the method
     * still returns 0.
     */
    public int parseShow(byte[] data)
    {
        byte []fileHandle;
        if(data.length < 3){
            Log.e(TAG, "data length error during parsing show");
            return -1;
        }
        // Both bytes are stored before any further check, so they change even when parsing later
        // returns -1.
        showTypeCode = (byte) data[0];
        isChangeShowType = (byte) data[1];
        int i = 0;
        Log.d(TAG, "photo ctrl data type:" + showTypeCode);
        switch(showTypeCode){
            case 1:
                if(data[2] == 10){
                    if(data.length < 5){
                        Log.e(TAG, "data length error during parsing show");
                        return -1;
                    }
                    fileHandle = new byte[2];
                    System.arraycopy(data, i+3, fileHandle, 0, 2);
                    handle = TypeConvertor.byteArrayToShort(fileHandle);
                    Log.d(TAG, "handle:" + handle);
                }else{
                    Log.d(TAG, "show handle type error");
                }
                break;
            case 2:
                if(data[2] == 12){
                    if(data.length < 4){
                        Log.e(TAG, "data length error during parsing show");
                        return -1;
                    }
                    SliderShowType = (byte) data[3];
                    Log.d(TAG, "SliderShowType:" + SliderShowType);
                }else{
                    Log.d(TAG, "show handle type error");
                }

                break;
            default:
                Log.e(TAG, "subcode error");
                return -1;
        }

        Log.d(TAG, "parse photo show success.");
        return 0;
    }

    /**
     * Builds a fresh query object each call, dropping any earlier one. Tags 1 and 3 are single
     * bytes; tag 2 is followed by a 3-byte type-10 handle record. For the full 6-byte makeQuery
     * output, i goes 0, 1, 5, 6.
     */
    public int parseQuery(byte[] data)
    {
        byte[] tmp;
        int i = 0;
        parcelPhotoQueryData = new ParcelPhotoQueryData();
        while(i < data.length) {
            byte subcode = (byte) data[i];
            switch (subcode) {
                case 1:
                    Log.d(TAG, "query show");
                    parcelPhotoQueryData.queryshow = 1;
                    break;
                case 2:
                    Log.d(TAG, "query availability");
                    parcelPhotoQueryData.checkavailability = 1;
                    // Tag 2 needs its own byte plus the 3-byte handle record.
                    if (i + 4 > data.length) {
                        Log.e(TAG, "data length error during parsing query");
                        return -1;
                    }
                    byte subsubcode = (byte) data[i + 1];
                    if (subsubcode == 10) {
                        tmp = new byte[2];
                        System.arraycopy(data, i + 2, tmp, 0, 2);
                        parcelPhotoQueryData.checkinghandle = TypeConvertor.byteArrayToShort(tmp);
                        Log.d(TAG, "check handle:" + parcelPhotoQueryData.checkinghandle);
                        // Together with the i++ at the end of the loop this skips the tag and its
                        // 3-byte record.
                        i = i + 3;
                    } else {
                        Log.e(TAG, "not supported data type:" + subsubcode);
                        return -1;
                    }
                    break;
                case 3:
                    Log.d(TAG, "query slide show type");
                    parcelPhotoQueryData.queryslidertype = 1;
                    break;
                default:
                    Log.e(TAG, "subcode error");
                    return -1;
            }
            i++;
        }
        Log.d(TAG, "parse query success.");
        return 0;
    }

    /**
     * Mirror of makeQueryResult, with a fresh query object each call. Tag 1 takes 4 bytes, tag 2
     * takes 2, tag 3 takes a count and its entries, and tag 4 takes 4. Order matters for tags 2
     * and 4: tag 2 resets checkinghandle to -1, so a tag 4 read before it would lose its handle.
     */
    public int parseQueryResult(byte[] data)
    {
        byte[] tmp;
        int i = 0;
        byte[] len;
        parcelPhotoQueryData = new ParcelPhotoQueryData();
        while(i < data.length) {
            byte subcode = (byte) data[i];
            switch (subcode) {
                case 1:
                    parcelPhotoQueryData.queryshow = 1;
                    if (i + 4 > data.length) {
                        Log.e(TAG, "data length error during parsing query result");
                        return -1;
                    }
                    byte type = (byte) data[i + 1];
                    if (10 == type) {
                        tmp = new byte[2];
                        System.arraycopy(data, i + 2, tmp, 0, 2);
                        parcelPhotoQueryData.showinghandle = TypeConvertor.byteArrayToShort(tmp);
                        Log.d(TAG, "showing handle:" + parcelPhotoQueryData.showinghandle);
                    } else {
                        Log.e(TAG, "not supported data type:" + type);
                        return -1;
                    }
                    i = i + 3;
                    break;
                case 2:
                    parcelPhotoQueryData.checkavailability = 1;
                    if (i + 2 > data.length) {
                        Log.e(TAG, "data length error during parsing query result");
                        return -1;
                    }
                    parcelPhotoQueryData.status = (byte) data[i + 1];
                    // Cleared here so that a later tag-4 section supplies the handle, and
                    // checkinghandle stays -1 when there is none.
                    parcelPhotoQueryData.checkinghandle = -1;
                    Log.d(TAG, "status:" + parcelPhotoQueryData.status);
                    i = i + 1;
                    break;
                case 3:
                    parcelPhotoQueryData.queryslidertype = 1;
                    if (i + 2 > data.length) {
                        Log.e(TAG, "data length error during parsing query result");
                        return -1;
                    }
                    byte num = (byte) data[i + 1];
                    if (num < 0) {
                        Log.e(TAG, "slider type count error");
                        return -1;
                    }
                    parcelPhotoQueryData.slidertypecount = num;
                    parcelSliderType = (ParcelSliderType[]) ParcelSliderType.CREATOR.newArray(num);
                    int j = 0;
                    // k starts past the tag and count bytes, at the first entry's length byte.
                    int k = i + 1 + 1;
                    while ((k < data.length) && (j < num)) {//the first byte is the type count
                        len = new byte[1];
                        len[0] = (byte) data[k];
                        if (len[0] < 0) {
                            Log.e(TAG, "data length error during parsing query result");
                            return -1;
                        }
                        k++;
                        int p = 0;
                        ParcelSliderType tmptype = new ParcelSliderType();
                        while (p < len[0]) {
                            if (k + p >= data.length) {
                                Log.e(TAG, "data length error during parsing query result");
                                return -1;
                            }
                            subcode = (byte) data[k + p];
                            Log.d(TAG, "photo ctrl data type:" + subcode);
                            switch (subcode) {
                                case 12:
                                    if (k + p + 2 > data.length) {
                                        Log.e(TAG, "data length error during parsing query result");
                                        return -1;
                                    }
                                    // Slider handles are one byte on the wire, matching
                                    // makeQueryResult.
                                    tmptype.handle = (byte)data[k+p+1];
                                    Log.d(TAG, "type handle:" + tmptype.handle);
                                    p = p+1+1;
                                    break;
                                case 11:
                                    // title
                                    byte []titlelenfield = new byte[2];
                                    byte []title;
                                    if (k + p + 2 > data.length) {
                                        Log.e(TAG, "data length error during parsing query result");
                                        return -1;
                                    }
                                    titlelenfield[0] = data[k+p+1];
                                    if (titlelenfield[0] < 0 || k + p + 2 + titlelenfield[0] > data.length) {
                                        Log.e(TAG, "data length error during parsing query result");
                                        return -1;
                                    }
                                    title = new byte[titlelenfield[0]];
                                    System.arraycopy(data, k+p+1+1, title, 0, titlelenfield[0]);
                                    tmptype.title = new String(title);
                                    Log.d(TAG, "file title:" + tmptype.title);
                                    p = p+ 1 + 1 + titlelenfield[0];
                                    break;
                                default:
                                    Log.e(TAG, "queyr result subcode error");
                                    return -1;
                            }
                        }
                        parcelSliderType[j] = tmptype;
                        // Moves past the declared entry length, not the bytes consumed; the two
                        // differ only when a record crosses the declared length.
                        k = k + len[0];
                        Log.d(TAG, "k value:"+k);
                        j++;
                    }
                    // Set to k-1 because the loop's i++ then lands exactly on the first byte after
                    // the slider list.
                    i = k - 1;
                    break;
                case 4:
                    parcelPhotoQueryData.checkavailability = 1;
                    if (i + 4 > data.length) {
                        Log.e(TAG, "data length error during parsing query result");
                        return -1;
                    }
                    type = (byte) data[i + 1];
                    if (10 == type) {
                        tmp = new byte[2];
                        System.arraycopy(data, i + 2, tmp, 0, 2);
                        parcelPhotoQueryData.checkinghandle = TypeConvertor.byteArrayToShort(tmp);
                        Log.d(TAG, "check availability handle:" + parcelPhotoQueryData.checkinghandle);
                    } else {
                        Log.e(TAG, "not supported data type:" + type);
                        return -1;
                    }
                    i = i + 3;
                    break;
                default:
                    Log.e(TAG, "subcode error");
                    return -1;
            }
            i++;
        }
        Log.d(TAG, "parse query result success.");
        return 0;
    }

    public boolean getCleanAll()
    {
        return cleanAll;
    }

    public short getCleanHandle()
    {
        return cleanHandle;
    }

    public int getTcpport()
    {
        return tcpport;
    }

    public short getScreenWidth()
    {
        return screenWidth;
    }


    public short getScreenHeight()
    {
        return screenHeight;
    }

    public byte getErrorCode()
    {
        return errorcode;
    }

    public short getFileHandle()
    {
        return handle;
    }

    public String getDeviceName()
    {
        return mDeviceName;
    }

    public String getMobileIP()
    {
        return mLocalIP;
    }

    public String getMessage()
    {
        return message;
    }

    public ParcelPhotoInfo[] getPhotoList()
    {
        return parcelPhotoList;
    }

    public ParcelPhotoQueryData getParcelPhotoQueryData()
    {
        return parcelPhotoQueryData;
    }

    public ParcelSliderType[] getParcelSliderType()
    {
        return parcelSliderType;
    }

    public int getShowTypeCode()
    {
        return showTypeCode;
    }

    public boolean getIsChangeShowType()
    {
        // Only the byte value 1 counts as true; 0 and every other value give false.
        if(1 == isChangeShowType)
            return true;

        return false;
    }

    public short getHandle()
    {
        // The result depends on the show mode: the file handle for mode 1, the slider type
        // (widened to short) for mode 2, and -1 otherwise.
        if(showTypeCode == 1)
            return handle;
        else if(showTypeCode == 2)
            return SliderShowType;

        return -1;
    }

    public int[] getPullList()
    {
        return pullList;
    }

    public int[] getViewParams() {return mViewParams;}

    public float getViewScale() {return mViewScale;}

    public short getPhotoID() {return mPhotoID;}

    /**
     * Both helpers return the first byte, the type code of a record built by makeTypeInt or
     * makeTypeString.
     */
    public static byte getTypeFromTypeInt(byte[] in)
    {
        return in[0];
    }

    public static byte getTypeFromTypeString(byte[] in)
    {
        return in[0];
    }

    /**
     * Produces a 5-byte record: the type, then the four bytes from TypeConvertor.intToByteArray.
     */
    public static byte[] makeTypeInt(byte type, int value)
    {
        byte[] valuefield = TypeConvertor.intToByteArray(value);
        byte[] out = new byte[5];
        out[0] = type;
        System.arraycopy(valuefield, 0, out, 1, 4);
        return out;
    }

    /**
     * Produces a 3-byte record: the type, then the two short bytes. It is the building block for
     * every handle record above.
     */
    public static byte[] makeTypeShort(byte type, short value)
    {
        byte []valuefield = TypeConvertor.shortToByteArray(value);
        byte []out = new byte[3];
        out[0] = type;
        System.arraycopy(valuefield, 0, out, 1, 2);
        return out;
    }

    /**
     * Produces 3 + n bytes: the type, a two-byte length, then the string bytes. A null value is
     * encoded as an empty string, 3 bytes with length 0.
     */
    public static byte[] makeTypeString(byte type, String value)
    {
        byte []valuefield;
        if(value != null) {
            valuefield = value.getBytes();
        }else{
            valuefield = new byte[0];
        }
        byte[] len = TypeConvertor.shortToByteArray((short)valuefield.length);
        byte[] out = new byte[3+valuefield.length];
        out[0] = type;
        System.arraycopy(len, 0, out, 1, 2);
        System.arraycopy(valuefield, 0, out, 3, valuefield.length);
        return out;
    }

    /**
     * Reads the four value bytes after the type byte, so the input needs at least 5 bytes.
     */
    public static int getValueFromTypeInt(byte[] in)
    {
        byte[] valuefield = new byte[4];
        System.arraycopy(in, 1, valuefield, 0, 4);
        return TypeConvertor.byteArrayToInt(valuefield);
    }

    /**
     * Reads only the two-byte length field of a makeTypeString record.
     */
    public static short getLengthFromTypeString(byte[] in)
    {
        byte[] valuefield = new byte[2];
        System.arraycopy(in, 1, valuefield, 0, 2);
        return TypeConvertor.byteArrayToShort(valuefield);
    }

    /**
     * Takes every byte after the 3-byte header and ignores the length field; input shorter than 3
     * bytes throws NegativeArraySizeException.
     */
    public static String getStringFromTypeString(byte[] in)
    {
        byte[] valuefield = new byte[in.length-3];
        System.arraycopy(in, 3, valuefield, 0, valuefield.length);
        return new String(valuefield);
    }
}
