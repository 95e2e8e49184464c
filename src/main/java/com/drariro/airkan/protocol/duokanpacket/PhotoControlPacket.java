/*
 * Builds and parses photo-control packets, each an airkan header, then a photo-control header,
 * then an optional payload taken from PhotoControlData. The public make* methods only choose a
 * code and delegate to one of two private builders, which store the bytes in the inherited data
 * field. parse reads the same layout back, keeps the header and decoded payload in this object's
 * fields, and returns the code it found. Codes 1 to 12 mean the same operation in both directions,
 * so a packet built by makeShow (code 4) parses back to 4.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;

public class PhotoControlPacket extends Packet {
    /**
     * Set only by parse; the make* methods read their payload from the argument and never store it
     * here, so after a build this still holds whatever the last parse left.
     */
    private PhotoControlData photoCtrlData = null;
    /**
     * Shared by the builders and parse: every build replaces it with the header just made, and
     * every parse replaces it with the header just read.
     */
    private PhotoControlHeader photoCtrlHeader = null;
    private String TAG = "PhotoCtrlPkt";

    /**
     * Builds a packet whose header gets a generated id from PhotoControlHeader's two-argument
     * constructor. It returns 0 on success, and -1 if the payload or either header yields no
     * bytes, in which case data keeps its old value. A null data argument is allowed and produces
     * a header-only packet.
     */
    private int makePhotoCtrlPacket(PhotoControlData data, byte code) {
        byte[] dataBuf = null;
        short dataLen = 0;

        if (data != null) {
            dataBuf = data.getData();

            if (dataBuf == null) {
                Log.e(TAG, "data is null");
                return -1;
            }

            // Narrowed to a short to fit the header length field, so it equals the array length
            // only for payloads up to 32767 bytes.
            dataLen = (short) dataBuf.length;
        }

        photoCtrlHeader = new PhotoControlHeader(code, dataLen);
        byte[] photoCtrlHeaderBuf = photoCtrlHeader.getData();
        
        if (photoCtrlHeaderBuf == null) {
            Log.e(TAG, "photo control header is null");
            return -1;
        }

        // The airkan length covers everything after the airkan header: with a 7-byte photo-control
        // header and a 20-byte payload it is 7 + 20 = 27. The type byte is the constant 9 in both
        // builders.
        AirkanHeader airkanHeader = new AirkanHeader((byte) 9, 
            (short) (dataLen + photoCtrlHeaderBuf.length));
        byte[] airkanHeaderBuf = airkanHeader.getData();

        if (airkanHeaderBuf == null) {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        // With no payload only the two headers are joined; a non-null PhotoControlData whose
        // getData returns an empty array also takes this branch.
        if (dataLen == 0)
            this.data = ByteOp.concat(airkanHeaderBuf, photoCtrlHeaderBuf);
        else 
            this.data = ByteOp.concat(airkanHeaderBuf, photoCtrlHeaderBuf, dataBuf);
            
        Log.d(TAG, "make photo control packet success");

        return 0;
    }

    /**
     * Same steps as makePhotoCtrlPacket, except the header is built from a caller-supplied id
     * instead of a generated one.
     */
    private int makePhotoCtrlResPacket(int id, PhotoControlData data, byte code) {
        byte[] dataBuf = null;
        short dataLen = 0;

        if (data != null) {
            dataBuf = data.getData();

            if (dataBuf == null) {
                Log.e(TAG, "data is null");
                return -1;
            }

            dataLen = (short) dataBuf.length;
        }


        photoCtrlHeader = new PhotoControlHeader(id, code, dataLen);
        byte[] photoCtrlHeaderBuf = photoCtrlHeader.getData();
        
        if (photoCtrlHeaderBuf == null) {
            Log.e(TAG, "photo control header is null");
            return -1;
        }

        AirkanHeader airkanHeader = new AirkanHeader((byte) 9, 
            (short) (dataLen + photoCtrlHeaderBuf.length));
        byte[] airkanHeaderBuf = airkanHeader.getData();

        if (airkanHeaderBuf == null) {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        if (dataLen == 0)
            this.data = ByteOp.concat(airkanHeaderBuf, photoCtrlHeaderBuf);
        else 
            this.data = ByteOp.concat(airkanHeaderBuf, photoCtrlHeaderBuf, dataBuf);
            
        Log.d(TAG, "make photo control packet success");

        return 0;
    }

    public PhotoControlPacket() {
        photoCtrlData = null;
    }

    public PhotoControlData getPhotoCtrlData() {
        return photoCtrlData;
    }

    public PhotoControlHeader getPhotoCtrlHdr() {
        return photoCtrlHeader;
    }

    /**
     * Each make* method passes the builder's 0 or -1 straight back, so callers must check it
     * before using the built bytes.
     */
    public int makeClean(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 5);

        Log.d(TAG, "make clean list packet success");

        return ret;
    }

    public int makeClose(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 9);

        Log.d(TAG, "make close packet success");

        return ret;
    }

    /**
     * A null data builds a header-only packet; parse later accepts code 2 with zero length and
     * hands parseOffer an empty array.
     */
    public int makeOffer(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 2);

        Log.d(TAG, "make offer packet success");

        return ret;
    }

    public int makePull(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 10);

        Log.d(TAG, "make query packet success");

        return ret;
    }


    public int makePush(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 3);

        Log.d(TAG, "make push list packet success");

        return ret;
    }

    public int makeQuery(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 7);

        Log.d(TAG, "make query packet success");

        return ret;
    }

    public int makeQueryResult(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 8);

        Log.d(TAG, "make query result packet success");

        return ret;
    }

    public int makeReq(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 1);

        Log.d(TAG, "make request packet success");

        return ret;
    }

    /**
     * The only builder that takes an id: code 6 goes through makePhotoCtrlResPacket, so its header
     * carries the given id rather than a newly generated one.
     */
    public int makeResp(int id, PhotoControlData data) {
        int ret = makePhotoCtrlResPacket(id, data, (byte) 6);

        Log.d(TAG, "make response packet success");

        return ret;
    }

    public int makeRotate(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 12);

        Log.d(TAG, "make photo rotate packet success");

        return ret;
    }

    public int makeShow(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 4);

        Log.d(TAG, "make show packet success");

        return ret;
    }

    public int makeViewSync(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 11);

        Log.d(TAG, "make photo view reset packet success");

        return ret;
    }

    /**
     * Returns the parsed code (1 to 12) on success and -1 on a short packet, a bad length, an
     * unknown code or a payload parse failure. On success the header and payload are kept for the
     * getters.
     */
    public int parse(byte[] data) {
        // Exactly the 7 header bytes, the size handed to the PhotoControlHeader(byte[])
        // constructor below.
        byte[] photoCtrlData_ = new byte[7];

        // 3 + 7 = 10 bytes is the minimum, meaning both headers with an empty payload; shorter or
        // null input returns -1 before any field is changed.
        if (data == null || data.length < 3 + 7) {
            Log.d(TAG, "photo control packet is too short");
            return -1;
        }

        // the photo control header (7 bytes) follows the airkan header (3 bytes)
        System.arraycopy(data, 3, photoCtrlData_, 0, 
            7);

        // Stored before the length and code checks, so getPhotoCtrlHdr reflects this input even
        // when parse then returns -1.
        photoCtrlHeader = new PhotoControlHeader(photoCtrlData_);

        Log.d(TAG, "photo control header parsed");

        short dataLen = photoCtrlHeader.getLength();

        Log.d(TAG, "data length:" + dataLen);

        // The declared payload must fit inside the input: for a 30-byte input a length of 20
        // passes (3 + 7 + 20 = 30) and 21 fails. Rejecting negative lengths keeps the array
        // allocations below from getting a negative size, and bytes past the declared payload are
        // ignored.
        if (dataLen < 0 || 3 + 
            7 + dataLen > data.length) {
            Log.d(TAG, "photo data length is not correct");
            return -1;
        }

        // Each case copies the payload starting at offset 10 into its own array and hands it to
        // the matching PhotoControlData parser. photoCtrlData is replaced before that parser runs,
        // so after a payload failure it holds the new object the parser rejected, while an unknown
        // code leaves the previous value.
        switch (photoCtrlHeader.getCode()){
            case 1:
                
                Log.d(TAG, "to parse request, "
                    + "len: " + dataLen);

                photoCtrlData = new PhotoControlData(); 

                // A request may carry no payload, leaving photoCtrlData as an empty object; the
                // result of parseRequest is not examined, so code 1 returns 1 once the length
                // check passes.
                if (dataLen == 0)
                    ;
                else {
                    byte[] temp = new byte[dataLen];
       
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData.parseRequest(temp);
                }

                return 1;

            case 2:
                {   
                    Log.d(TAG, "to parse offer");

                    // Codes 2, 3, 4, 6, 7, 8, 10, 11 and 12 accept a zero length and pass an empty
                    // array, leaving it to their parser to accept or reject it.
                    byte[] temp = new byte[dataLen];
       
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parseOffer(temp);
                    
                    if (ret < 0) {
                        Log.d(TAG, "parse photo offer data failed.");
                        return -1;
                    }
                    
                    return 2;
                }
                
            case 3:
                {
                    Log.d(TAG, "to parse push list");

                    byte[] temp = new byte[dataLen];
       
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parsePush(temp);
                    
                    if (ret < 0) {
                        Log.d(TAG, "parse photo show data failed.");
                        return -1;
                    }
                    
                    return 3;
                }
                
            case 4:
                {
                    Log.d(TAG, "to parse show");

                    byte[] temp = new byte[dataLen];
       
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parseShow(temp);
                    
                    if (ret < 0) {
                        Log.d(TAG, "parse photo show data failed.");
                        return -1;
                    }
                    
                    return 4;
                }
                
            case 5:
                Log.d(TAG, "to parse clean list");

                // Unlike the other codes, a clean packet must carry a payload; zero length returns
                // -1 and leaves photoCtrlData unchanged.
                if (dataLen <= 0)
                    return -1;

                {
                    byte[] temp = new byte[dataLen];
                    
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parseClean(temp);

                    if (ret < 0) {
                        Log.d(TAG, "parse clean data failed.");
                        return -1;
                    }

                    return 5;
                }
                
            case 6:
                Log.d(TAG, "to parse response");
                {
                    byte[] temp = new byte[dataLen];
                    
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parseResp(temp);
                    
                    if (ret < 0) {
                        Log.d(TAG, "parse response data failed.");
                        return -1;
                    }
                    
                    return 6;
                }
                
            case 7:
                Log.d(TAG, "to parse query");
                {
                    byte[] temp = new byte[dataLen];
                    
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parseQuery(temp);
                    
                    if (ret < 0) {
                        Log.d(TAG, "parse query data control data failed.");
                        return -1;
                    }
                    
                    return 7;
                }
            case 8:
                Log.d(TAG, "to parse query result");
                {
                    byte[] temp = new byte[dataLen];
                    
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parseQueryResult(temp);
                    
                    if (ret < 0) {
                        Log.e(TAG, "parse query result data control data failed.");
                        return -1;
                    }
                    
                    return 8;
                }
            case 9:
                Log.d(TAG, "to parse close");

                // A close may have no payload; it returns 9 either way, since the result of
                // parseClose is not examined.
                photoCtrlData = new PhotoControlData();

                if (dataLen == 0)
                    return 9;

                {
                    byte[] temp = new byte[dataLen];
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);
                    
                    photoCtrlData.parseClose(temp);
                }

                return 9;

            case 10:
                Log.d(TAG, "to parse photo pull");
                {
                    byte[] temp = new byte[dataLen];
                    
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parsePull(temp);
                    
                    if (ret < 0) {
                        Log.e(TAG, "parse query result data control data failed.");
                        return -1;
                    }
                    
                    return 10;
                }

            case 11:
                Log.d(TAG, "to parse photo view sync data");
                {
                    byte[] temp = new byte[dataLen];
                    
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parseViewSync(temp);
                    
                    if (ret < 0) {
                        Log.e(TAG, "parse photo view reset control data failed.");
                        return -1;
                    }
                    
                    return 11;
                }

            case 12:
                Log.d(TAG, "to parse photo rotate data");
                {
                    byte[] temp = new byte[dataLen];
                    
                    System.arraycopy(data, 3 + 
                        7, 
                        temp, 0, dataLen);

                    photoCtrlData = new PhotoControlData();

                    int ret = photoCtrlData.parseRotate(temp);
                    
                    if (ret < 0) {
                        Log.e(TAG, "parse photo rotate data failed.");
                        return -1;
                    }
                    
                    return 12;
                }
                
            // Codes outside 1 to 12 return -1 with the newly read header already stored.
            default:
                Log.d(TAG, "invalid code");
                return -1;
        }
    }
}
