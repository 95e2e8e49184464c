/*
 * Builds and parses photo control messages: an outer header of type 0x9, a 7-byte photo control
 * header carrying a command code and payload length, then the payload. Each public make method
 * picks a command code and hands off to one of two private builders. The builders serialize the
 * payload, build both headers, store the joined bytes in the inherited data field and return 0 or
 * -1. parse expects the outer header to take 3 bytes, reads the control header at offset 3 and
 * checks the declared length against the buffer. It then dispatches on the code to a
 * PhotoControlData parser and returns the code on success or -1. The getters expose whatever the
 * last make or parse call left behind.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

import java.util.ArrayList;
import java.util.List;

public class PhotoControlPacket extends Packet {
    /**
     * Replaced by every make call that reaches header construction, and by every parse call that
     * gets past the minimum-length check.
     */
    private PhotoControlHeader photoCtrlHeader = null;
    /**
     * Set only by parse; it is null after construction and the make methods never touch it.
     */
    private PhotoControlData photoCtrlData = null;
    /**
     * Filled only by parse for view-sync messages with command version 0x0101 or later; entries
     * pile up over successive parse calls on the same instance because nothing here clears the
     * list.
     */
    private List<PhotoControlData> mViewSyncControlData = null;
    private String TAG = "PhotoCtrlPkt";

    public PhotoControlPacket() {
        super();
        photoCtrlData = null;
        mViewSyncControlData = new ArrayList<PhotoControlData>();
    }

    /**
     * Serializes data first so the control header can record its byte length. A null data gives a
     * header-only message with length 0, while data whose bytes come back null makes this return
     * -1. On success this.data holds outer header, control header and payload in that order, and 0
     * is returned.
     */
    private int makePhotoCtrlPacket(PhotoControlData data, byte code) {
        byte[] dataByte = null;
        short data_len = 0;
        if (data != null) {
            dataByte = data.getData();
            if (dataByte == null) {
                Log.e(TAG, "data is null");
                return -1;
            }
            data_len = (short) dataByte.length;
        }

        photoCtrlHeader = new PhotoControlHeader(code, data_len);
        byte[] photoCtrlHdr = photoCtrlHeader.getData();
        if (photoCtrlHdr == null) {
            Log.e(TAG, "photo control header is null");
            return -1;
        }

        // The outer length counts the control header plus payload but not the outer header itself;
        // for example, a 7-byte control header and a 20-byte payload give 27.
        short packetLength = (short) (photoCtrlHdr.length + data_len);
        Packet packet = new AirkanHeader((byte) 0x9, packetLength);
        byte[] airKanHdr = packet.getData();
        if (airKanHdr == null) {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        // A zero length covers both null data and data that serializes to an empty array; either
        // way only the two headers are joined.
        if (data_len == 0) {
            this.data = ByteOp.concat(airKanHdr, photoCtrlHdr);
        } else {
            this.data = ByteOp.concat(airKanHdr, photoCtrlHdr, dataByte);
        }

        Log.d(TAG, "make photo control packet success");

        return 0;
    }

    /**
     * Same framing as makePhotoCtrlPacket, except that the control header is built with the
     * caller-supplied id instead of through the two-argument header constructor.
     */
    private int makePhotoCtrlResPacket(int id, PhotoControlData data, byte code) {
        byte[] dataByte = null;
        short data_len = 0;
        if (data != null) {
            dataByte = data.getData();
            if (dataByte == null) {
                Log.e(TAG, "data is null");
                return -1;
            }
            data_len = (short) dataByte.length;
        }

        photoCtrlHeader = new PhotoControlHeader(id, code, data_len);
        byte[] photoCtrlHdr = photoCtrlHeader.getData();
        if (photoCtrlHdr == null) {
            Log.e(TAG, "photo control header is null");
            return -1;
        }

        short packetLength = (short) (photoCtrlHdr.length + data_len);
        Packet packet = new AirkanHeader((byte) 0x9, packetLength);
        byte[] airKanHdr = packet.getData();
        if (airKanHdr == null) {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        if (data_len == 0) {
            this.data = ByteOp.concat(airKanHdr, photoCtrlHdr);
        } else {
            this.data = ByteOp.concat(airKanHdr, photoCtrlHdr, dataByte);
        }

        Log.d(TAG, "make photo control packet success");

        return 0;
    }

    /**
     * Data decoded by the most recent parse; for view-sync messages of version 0x0101 or later it
     * is the last 24-byte record.
     */
    public PhotoControlData getPhotoCtrlData() {
        return photoCtrlData;
    }

    public PhotoControlHeader getPhotoCtrlHdr() {
        return photoCtrlHeader;
    }

    public List<PhotoControlData> getViewSyncCtrlData() {
        return mViewSyncControlData;
    }

    /**
     * Each make method only picks a command code (13 here) and returns the builder's 0 or -1
     * unchanged; the codes match the cases in parse, so a packet made here parses back to the same
     * return value.
     */
    public int makeBuildHandleMap(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 13);
        Log.d(TAG, "make Build Handle Map success");
        return ret;
    }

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

    public int makeOffer(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 2);
        Log.d(TAG, "make offer packet success");
        return ret;
    }

    public int makePull(PhotoControlData data) {
        // 0xA is code 10, which parse handles as a pull.
        int ret = makePhotoCtrlPacket(data, (byte) 0xA);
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
     * The only make method that passes an id through; it uses the response builder with code 6.
     */
    public int makeResp(int id, PhotoControlData data) {
        int ret = makePhotoCtrlResPacket(id, data, (byte) 6);
        Log.d(TAG, "make response packet success");
        return ret;
    }

    public int makeRotate(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 12);
        Log.d(TAG, "make rotate packet success");
        return ret;
    }

    public int makeShow(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 4);
        Log.d(TAG, "make show packet success");
        return ret;
    }

    public int makeShowNew(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 14);
        Log.d(TAG, "make show with new way success");
        return ret;
    }

    public int makeViewSync(PhotoControlData data) {
        int ret = makePhotoCtrlPacket(data, (byte) 11);
        Log.d(TAG, "make photo view reset packet success");
        return ret;
    }

    /**
     * Takes the full framed message: bytes 0-2 are the outer header, which is not inspected, bytes
     * 3-9 are the control header, and the payload starts at 10. Returns the command code for codes
     * 1-14 when decoding succeeds. Returns -1 for a short buffer, a bad length, an unknown code or
     * a payload parse failure.
     */
    public int parse(byte[] packet) {
        byte[] dataTmp = new byte[7];
        byte[] dataTmp2 = null;

        // Ten bytes is the two headers with no payload; anything shorter cannot hold the 7
        // control-header bytes copied next.
        if (packet.length < 10) {
            Log.e(TAG, "packet parse length exception: " + packet.length);
            return -1;
        }

        System.arraycopy(packet, 3, dataTmp, 0, 7);
        photoCtrlHeader = new PhotoControlHeader(dataTmp);
        Log.d(TAG, "photo control header parsed");

        // Because it is a short, the declared length can be negative. The check below rejects that
        // and any length that runs past the buffer; for example, length 20 needs at least 30
        // bytes.
        short length = photoCtrlHeader.getLength();
        Log.d(TAG, "data length:" + length);

        // airkan header (3) + photo control header (7) + payload
        if (length < 0 || (3 + 7 + length) > packet.length) {
            Log.d(TAG, "photo data length is not correct");
            return -1;
        }

        // Every case copies exactly length bytes from offset 10, so any bytes after the declared
        // payload are ignored.
        byte code = photoCtrlHeader.getCode();
        switch (code) {
            case 1: {
                Log.d(TAG, "to parse request, len: " + length);
                photoCtrlData = new PhotoControlData();
                // A request may carry no payload, in which case photoCtrlData stays empty. The
                // parseRequest result is not checked, so this case returns 1 whenever the header
                // passed the checks.
                if (length != 0) {
                    dataTmp2 = new byte[length];
                    System.arraycopy(packet, 10, dataTmp2, 0, length);
                    photoCtrlData.parseRequest(dataTmp2);
                }
                return 1;
            }

            case 2: {
                Log.d(TAG, "to parse offer");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseOffer(dataTmp2) < 0) {
                    Log.d(TAG, "parse photo offer data failed.");
                    return -1;
                }
                return 2;
            }

            case 3: {
                Log.d(TAG, "to parse push list");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parsePush(dataTmp2) < 0) {
                    Log.d(TAG, "parse photo show data failed.");
                    return -1;
                }
                return 3;
            }

            case 4: {
                Log.d(TAG, "to parse show");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseShow(dataTmp2) < 0) {
                    Log.d(TAG, "parse photo show data failed.");
                    return -1;
                }
                return 4;
            }

            case 5: {
                Log.d(TAG, "to parse clean list");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseClean(dataTmp2) < 0) {
                    Log.d(TAG, "parse clean data failed.");
                    return -1;
                }
                return 5;
            }

            case 6: {
                Log.d(TAG, "to parse response");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseResp(dataTmp2) < 0) {
                    Log.d(TAG, "parse response data failed.");
                    return -1;
                }
                return 6;
            }

            case 7: {
                Log.d(TAG, "to parse query");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseQuery(dataTmp2) < 0) {
                    Log.d(TAG, "parse query data control data failed.");
                    return -1;
                }
                return 7;
            }

            case 8: {
                Log.d(TAG, "to parse query result");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseQueryResult(dataTmp2) < 0) {
                    Log.e(TAG, "parse query result data control data failed.");
                    return -1;
                }
                return 8;
            }

            // Like a request, a close needs no payload and does not check the parseClose result.
            case 9: {
                Log.d(TAG, "to parse close");
                photoCtrlData = new PhotoControlData();
                if (length != 0) {
                    dataTmp2 = new byte[length];
                    System.arraycopy(packet, 10, dataTmp2, 0, length);
                    photoCtrlData.parseClose(dataTmp2);
                }
                return 9;
            }

            case 10: {
                Log.d(TAG, "to parse photo pull");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parsePull(dataTmp2) < 0) {
                    Log.e(TAG, "parse query result data control data failed.");
                    return -1;
                }
                return 10;
            }

            // View-sync is parsed twice: first over the whole payload to learn the command
            // version, then, for version 0x0101 or later, again as a run of fixed 24-byte records.
            case 11: {
                Log.d(TAG, "to parse photo view sync data");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseViewSync(dataTmp2) < 0) {
                    Log.e(TAG, "parse photo view reset control data failed.");
                    return -1;
                }

                Log.d(TAG, "photoCtrlData.getCommandVersion()" + photoCtrlData.getCommandVersion());
                if (photoCtrlData.getCommandVersion() >= 0x01_01) {
                    // A payload that is not a whole number of records rejects the message, even
                    // though photoCtrlData already holds the first-pass result.
                    if ((length % 24) != 0) {
                        return -1;
                    }

                    int count = length / 24;
                    Log.d(TAG, "count = " + count);

                    // Record i starts at 10 + 24 * i; for length 72 the three records start at 10,
                    // 34 and 58. Each record gets its own PhotoControlData, which is added to the
                    // list, and photoCtrlData ends up as the last one. A failure partway returns
                    // -1 with the earlier records already added.
                    for (int i = 0; i < count; i++) {
                        dataTmp2 = new byte[24];
                        System.arraycopy(packet, 10 + 24 * i, dataTmp2, 0, 24);
                        photoCtrlData = new PhotoControlData();
                        if (photoCtrlData.parseViewSync(dataTmp2) < 0) {
                            Log.e(TAG, "parse photo view reset control data failed.");
                            return -1;
                        }
                        mViewSyncControlData.add(photoCtrlData);
                    }
                    return 11;
                } else {
                    // Older versions leave the list untouched and keep only the single decoded
                    // photoCtrlData.
                    return 11;
                }
            }

            case 12: {
                Log.d(TAG, "to parse photo rotate data");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseRotate(dataTmp2) < 0) {
                    Log.e(TAG, "parse photo rotate data failed.");
                    return -1;
                }
                return 12;
            }

            // Codes 13 and 14 wrap the raw payload without a typed parser, so once the length
            // check passes they cannot fail.
            case 13: {
                Log.d(TAG, "to build handle map");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData(dataTmp2);
                return 13;
            }

            case 14: {
                Log.d(TAG, "to show with new way");
                dataTmp2 = new byte[length];
                System.arraycopy(packet, 10, dataTmp2, 0, length);
                photoCtrlData = new PhotoControlData(dataTmp2);
                return 14;
            }

            // Unknown codes fall out of the switch to the -1 below.
            default:
                Log.d(TAG, "invalid code, code = " + code);
        }
        return -1;
    }
}
