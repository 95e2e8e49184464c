/*
 * Builds and parses the byte payloads of play-control messages: play requests, seeks, status
 * queries and their answers, reverse control requests and acks, responses, volume, resolution,
 * preferred source and free-form information. Most payloads are runs of records that start with a
 * one-byte tag, followed by a four-byte int, one byte, a long, or a two-byte length and that many
 * string bytes. Each constructor stores its inputs and calls one make method, which leaves the
 * encoded bytes in the inherited data field. The parse methods go the other way, filling the
 * fields or a ParcelQueryData from received bytes, and most of them return 0 on success and -1 on
 * an unknown tag or a length that runs past the buffer. The getters report whatever the last make
 * or parse left, so one object carries one message.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelEvlerioVideoInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelQueryData;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelReverseRequest;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoBasicInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoURL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Every make method overwrites the inherited data field, and parseInform sets it too, so data
 * always reflects the last make or parseInform call on this object.
 */
public class PlayControlData extends Packet {

    private String TAG = "PlayCtrlData";

    /**
     * Play length and position, written as tags 1 and 2 by makePlay and read by parsePlay; the
     * seek methods reuse mPosition with tag 2.
     */
    private int mPlayLength = 0;
    private int mPosition = 0;
    private String mTitle = null;
    private String mUrl = null;
    /**
     * Text that follows the error code in a response; parseResp leaves it unchanged when its input
     * holds only the code byte.
     */
    private String mMessage = null;
    private String mDeviceName;
    private byte mErrorCode = 0;
    /**
     * The next three single-byte values are set by their make and parse methods, and the parse
     * methods use 0 for null or empty input.
     */
    private byte mPreferSource;
    private byte mResolution;
    private byte mvolume;
    /**
     * Shared by the query methods: parseQuery and parseQueryResult replace it with a new object,
     * while makeQuery and makeQueryResult read its flags and values, so it must be set before
     * either make method runs.
     */
    private ParcelQueryData mParcelQueryData = null;
    /**
     * Video URL entries for the play packet; the full constructor clears and refills it, while
     * parsePlay appends each parsed entry to whatever it already holds.
     */
    private ArrayList<VideoURL> mUrlList = new ArrayList<VideoURL>();
    /**
     * Ack byte from parseReverseAck, widened to int with its sign.
     */
    private int mReverseAckResult;

    /**
     * Optional extra video info, encoded after the URL list; null means makePlay writes no such
     * section.
     */
    private EvlerioVideoInfo mEvlerioVideoInfo = null;
    /**
     * String of the tag-13 record built by makePlaySp and read by parsePlay.
     */
    private String mSpParameters = null;

    private String mInformation = null;
    /**
     * Reverse control request; only its musicControl byte is encoded and parsed.
     */
    private ParcelReverseRequest mParcelReverseRequest = null;

    /**
     * Tag-18 string; the full constructor fills it from the basic info's header field, and
     * makePlay writes it only in JSON mode.
     */
    private String mMusicJsonMetadata = null;

    /**
     * Tag-19 string, written by makePlay only in non-JSON mode.
     */
    private String mPlayExtra = null;

    /**
     * No payload is built here, so this object is meant for a parse method or for a make method
     * that takes its value as an argument.
     */
    public PlayControlData() {
    }

    /**
     * Response packet: the error code byte followed by the message bytes, encoded at once by
     * makeResp.
     */
    public PlayControlData(byte errorCode, String message) {

        mErrorCode = errorCode;
        mMessage = message;

        makeResp();
    }

    /**
     * Minimal play packet in the non-JSON layout; with no device name, URL list, Evlerio info or
     * extra, only tags 1 to 4 can be written, and a null url or title drops its record.
     */
    public PlayControlData(int playLength, int pos, String url, String title) {

        mPlayLength = playLength;
        mPosition = pos;
        mUrl = url;
        mTitle = title;

        makePlay(false);
    }

    /**
     * Subcode 1 encodes the request flags with makeQuery, and any other value encodes the answer
     * with makeQueryResult. QueryData must not be null, because the log line reads its fields
     * before anything else.
     */
    public PlayControlData(ParcelQueryData QueryData, byte subcode) {
        mParcelQueryData = QueryData;
        Log.d(TAG,
                "len:" + mParcelQueryData.playlength + " pos:" + mParcelQueryData.position
                        + " title:" + mParcelQueryData.title + " url:" + mParcelQueryData.url);
        if (1 == subcode) {
            makeQuery();
        } else {
            makeQueryResult();
        }

    }

    /**
     * Seek packet: tag 2 with the position, the five-byte shape parseSeek demands.
     */
    public PlayControlData(int pos) {
        mPosition = pos;
        makeSeek();
    }

    /**
     * isAck chooses between a reverse request, which stores mcontrol and encodes its control byte,
     * and an ack, which encodes only mAck and ignores mcontrol.
     */
    public PlayControlData(ParcelReverseRequest mcontrol, int mAck, boolean isAck) {
        if (!isAck) {
            mParcelReverseRequest = mcontrol;
            makeReverse();
        } else {
            makeReverseAck(mAck);
        }
    }

    /**
     * Full play packet: copies the basic info fields, rebuilds mUrlList from urlArray, wraps
     * evlerioInfo, then encodes with makePlay. jsonType picks the URL list layout and whether tag
     * 18 or tag 19 can be written; videoInfo must not be null.
     */
    public PlayControlData(ParcelVideoBasicInfo videoInfo,
            List<ParcelVideoURL> urlArray, ParcelEvlerioVideoInfo evlerioInfo,
            boolean jsonType) {

        mPlayLength = videoInfo.playlength;
        mPosition = videoInfo.position;
        mUrl = videoInfo.url;
        mTitle = videoInfo.title;
        mDeviceName = videoInfo.deviceName;
        mMusicJsonMetadata = videoInfo.header;

        // Clearing first keeps entries from an earlier fill out of the list; a null urlArray
        // leaves it empty, and makePlay then writes no tag-5 section.
        mUrlList.clear();
        if (urlArray != null) {
            for (int i = 0; i < urlArray.size(); ++i) {
                // Each parcel entry is copied field by field into a VideoURL, whose make or
                // make4Music later produces its bytes.
                VideoURL url = new VideoURL(urlArray.get(i).resolution,
                        urlArray.get(i).title, urlArray.get(i).url,
                        urlArray.get(i).index, urlArray.get(i).state);
                mUrlList.add(url);
            }
        }

        // Reset so that a missing evlerioInfo means makePlay skips the Evlerio section.
        mEvlerioVideoInfo = null;
        if (evlerioInfo != null) {
            mEvlerioVideoInfo = new EvlerioVideoInfo(evlerioInfo.mediaID, evlerioInfo.ci, evlerioInfo.preferSource);
        }

        makePlay(jsonType);

    }

    // Same as above, with the extra string (tag 19) that non-JSON packets carry.
    public PlayControlData(ParcelVideoBasicInfo videoInfo,
            List<ParcelVideoURL> urlArray, ParcelEvlerioVideoInfo evlerioInfo,
            boolean jsonType, String playExtra) {
        // The delegated constructor has already run makePlay without the extra; the second call
        // rebuilds data now that mPlayExtra is set, so tag 19 appears in non-JSON packets. In JSON
        // mode both builds give the same bytes, because mPlayExtra is ignored there.
        this(videoInfo, urlArray, evlerioInfo, jsonType);
        mPlayExtra = playExtra;
        makePlay(jsonType);
    }

    /**
     * SP packet: a single tag-13 string record and nothing else.
     */
    public PlayControlData(String spParameters) {
        mSpParameters = spParameters;
        makePlaySp();
    }

    public ParcelQueryData getParcelQueryData() {
        return mParcelQueryData;
    }

    public ParcelReverseRequest getReverseRequest() {
       return mParcelReverseRequest;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getPlaylength() {
        return mPlayLength;
    }

    public byte getErrorCode() {
        return mErrorCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Returns the tag-19 string from construction, setPlayExtra or parsePlay, whichever ran last.
     */
    public String getPlayExtra() { return mPlayExtra; }

    public byte getPreferSource() {
        return mPreferSource;
    }

    public byte getVolume() {
        return mvolume;
    }

    public byte getResolution() {
        return mResolution;
    }

    /**
     * Returns the list held by this object itself, so a caller's changes show up in later reads
     * and in any later parsePlay appends.
     */
    public ArrayList<VideoURL> getUrlList() {
        return mUrlList;
    }

    public EvlerioVideoInfo getEvlerioVideoInfo() {
        return mEvlerioVideoInfo;
    }

    public String getSpParameters() {
        return mSpParameters;
    }

    public String getInformation() {
        return mInformation;
    }

    public int getReverseAckResult() {
        return mReverseAckResult;
    }

    public String getMusicMetadata() {
        return mMusicJsonMetadata;
    }

    /**
     * Builds the play packet in this order: length (1), position (2), then url (3) and title (4)
     * if not null, device name (14), extra (19, non-JSON only), the URL list (5), music metadata
     * (18, JSON only) and Evlerio info. Null strings are left out rather than sent empty.
     */
    private byte[] makePlay(boolean jsonType) {
        // Tags 1 and 2 are written unconditionally, so even a packet with no url or title starts
        // with both int records.
        byte[] len = makeTypeInt((byte) 1, mPlayLength);

        byte[] pos = makeTypeInt((byte) 2, mPosition);

        // A null url or title produces no record at all; makeTypeString would have encoded null as
        // a zero-length string instead.
        byte[] bUrl = null;
        if (mUrl != null) {
            bUrl = makeTypeString((byte) 3, mUrl);
        }

        byte[] title = null;
        if (mTitle != null) {
            title = makeTypeString((byte) 4, mTitle);
        }

        byte[] devicename = null;
        if (mDeviceName != null) {
            devicename = makeTypeString((byte) 14,
                    mDeviceName);
        }

        // The four branches differ only in which of url and title are present; the order stays
        // length, position, url, title.
        if (bUrl != null) {
            if (title != null) {
                Log.d(TAG, "make: len, pos, url and title.");
                data = ByteOp.concat(len, pos, bUrl, title);
            } else {
                Log.d(TAG, "make: len, pos, url.");
                data = ByteOp.concat(len, pos, bUrl);
            }
        } else {
            if (title != null) {
                Log.d(TAG, "make: len, pos and title.");
                data = ByteOp.concat(len, pos, title);
            } else {
                Log.d(TAG, "make: len, pos.");
                data = ByteOp.concat(len, pos);
            }
        }

        // Device name, when set, follows the first four records.
        if (devicename != null) {
            data = ByteOp.concat(data, devicename);
            Log.d(TAG, "make: add devicename.");
        }

        // The extra goes before the URL list and only in non-JSON mode; in JSON mode a set
        // mPlayExtra does not reach the bytes.
        if (mPlayExtra != null && !jsonType) {
            data = ByteOp.concat(data, makeTypeString((byte) 19, mPlayExtra));
        }

        // Video URL List
        byte[] bvues = new byte[0];
        byte[] bvuAll = new byte[0];
        // Both layouts open the list section with tag 5, but JSON mode follows it with a two-byte
        // count and non-JSON mode with a one-byte count, matching the two branches of parsePlay
        // case 5.
        byte[] bvuSubCode = new byte[1];
        bvuSubCode[0] = (byte) 5;
        if (jsonType) {
            int nIndex = 0;
            Iterator<VideoURL> itr = mUrlList.iterator();
            while (itr.hasNext()) {
                VideoURL vu = itr.next();
                byte[] bvu = vu.make4Music();
                // Entries whose make4Music returns null are skipped and not counted, so the count
                // matches the entries written. Example: three entries with one null give count 2
                // and two entries' bytes.
                if (bvu != null) {
                    ++nIndex;
                    bvuAll = ByteOp.concat(bvuAll, bvu);
                }

                Log.d(TAG, "bvus len:" + bvuAll.length);
            }
            // With no usable entries the tag and count are left out entirely instead of sending a
            // count of zero.
            if (nIndex > 0){
                byte[] bvuCount = TypeConvertor.shortToByteArray((short)nIndex);
                bvues = ByteOp.concat(bvuSubCode, bvuCount, bvuAll);
            }

            // Music metadata is appended to the list section even when that section is empty, so
            // bvues can hold only the tag-18 record.
            if (mMusicJsonMetadata != null) {
                byte[] bmusicInfoString = makeTypeString((byte) 18, mMusicJsonMetadata);
                bvues = ByteOp.concat(bvues, bmusicInfoString);
            }

        } else {
            // The count lives in a one-element byte array so it can be passed straight to concat
            // as the count byte.
            byte[] bvuCount = new byte[1];
            bvuCount[0] = 0;
            Iterator<VideoURL> itr = mUrlList.iterator();
            while (itr.hasNext()) {
                VideoURL vu = itr.next();
                byte[] bvu = vu.make();
                if (bvu != null) {
                    ++bvuCount[0];
                    bvuAll = ByteOp.concat(bvuAll, bvu);
                }

                Log.d(TAG, "bvus len:" + bvuAll.length);
            }
            // Same rule as JSON mode: no counted entries, no tag-5 section.
            if (bvuCount[0] > 0){
                bvues = ByteOp.concat(bvuSubCode, bvuCount, bvuAll);
            }
        }

        // Evlerio Video Infomation
        byte[] bdvi = new byte[0];
        // The whole Evlerio section comes from EvlerioVideoInfo.make; parsePlay reads it back as
        // tag 6, a one-byte length and the payload.
        if (mEvlerioVideoInfo != null) {
            bdvi = mEvlerioVideoInfo.make();
            Log.d(TAG, "bdvi len:" + bdvi.length);
        }

        // Appends the list section and then the Evlerio info, each only if non-empty.
        if (bvues.length == 0) {
            if (bdvi.length != 0){
                data = ByteOp.concat(data, bdvi);
            }
        } else if (bdvi.length == 0) {
            data = ByteOp.concat(data, bvues);
        } else {
            data = ByteOp.concat(data, bvues, bdvi);
        }

        Log.d(TAG, "parse paly data success. len:" + data.length);
        return data;
    }

    /**
     * Replaces data with the single tag-13 record; no other field is encoded.
     */
    private byte[] makePlaySp() {

        byte[] sparameters = makeTypeString((byte) 13, mSpParameters);
        Log.d(TAG, "make sp parameters.");

        data = sparameters;

        Log.d(TAG, "parse paly data success. len:" + data.length);
        return data;
    }

    /**
     * Walks playData record by record: the tag at i selects how many bytes follow, the field is
     * filled, and i jumps past the record. It returns 0 once i reaches the end and -1 on an
     * unknown tag or a record that would read past the end; fields set before a failure keep their
     * new values. Example: tag 1 with four bytes, then tag 2 with four bytes, moves i from 0 to 5
     * to 10 and returns 0 for a ten-byte array.
     */
    public int parsePlay(byte[] playData, boolean jsonType) {
        int i = 0;
        while (i < playData.length) {
            switch (playData[i]) {
            case 1: { // play length
                // Rejects a truncated int; for example, tag 1 at index 7 of a ten-byte array
                // leaves only two value bytes, since 8 is greater than 10 minus 4.
                if (!inBounds(playData, i + 1, 4)) {
                    Log.e(TAG, "data length error during parsing play length");
                    return -1;
                }
                byte[] tmp = new byte[4];
                System.arraycopy(playData, i + 1, tmp, 0, 4);
                mPlayLength = TypeConvertor.byteArrayToInt(tmp);
                Log.v(TAG, "len:" + mPlayLength);
                // One tag byte plus four value bytes.
                i += 5;
                break;
            }
            case 2: { // position
                if (!inBounds(playData, i + 1, 4)) {
                    Log.e(TAG, "data length error during parsing position");
                    return -1;
                }
                byte[] tmp = new byte[4];
                System.arraycopy(playData, i + 1, tmp, 0, 4);
                mPosition = TypeConvertor.byteArrayToInt(tmp);
                Log.d(TAG, "pos:" + mPosition);
                i += 5;
                break;
            }
            case 3: { // url
                Log.d(TAG, "to parse url, i:" + i);
                if (!inBounds(playData, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing url");
                    return -1;
                }
                byte[] lenByte = new byte[2];
                System.arraycopy(playData, i + 1, lenByte, 0, 2);
                // The length is a signed two-byte value, and i then skips the tag and the two
                // length bytes.
                short len = TypeConvertor.byteArrayToShort(lenByte);
                Log.d(TAG, "url len:" + len);
                i = i + 3;
                // These two checks do the same job as inBounds in the title case: a non-negative
                // length whose end does not pass the array end.
                if (len >= 0) {
                    if ((i + len) <= playData.length) {
                        byte[] urlByte = new byte[len];
                        System.arraycopy(playData, i, urlByte, 0, len);
                        // Decoded with the platform default charset, the same one getBytes uses in
                        // makeTypeString.
                        mUrl = new String(urlByte);
                        i = i +len;
                    } else {
                        Log.e(TAG, "data length error during parsing url");
                        return -1;
                    }
                } else {
                    Log.e(TAG, "invalid data length error during parsing url");
                    return -1;
                }
                break;
            }
            case 4: { // title
                if (!inBounds(playData, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing title");
                    return -1;
                }
                byte[] lenByte = new byte[2];
                System.arraycopy(playData, i + 1, lenByte, 0, 2);
                short len = TypeConvertor.byteArrayToShort(lenByte);
                i = i + 3;
                // inBounds also rejects a negative len, so the allocation below never gets a
                // negative size.
                if (inBounds(playData, i, len)) {
                    byte[] titleByte = new byte[len];
                    System.arraycopy(playData, i, titleByte, 0, len);
                    mTitle = new String(titleByte);
                } else {
                    Log.e(TAG, "data length error during parsing title");
                    return -1;
                }
                i += len;
                break;
            }
            case 14: { // device name
                if (!inBounds(playData, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing device name");
                    return -1;
                }
                byte[] lenByte = new byte[2];
                System.arraycopy(playData, i + 1, lenByte, 0, 2);
                short len = TypeConvertor.byteArrayToShort(lenByte);
                i = i + 3;
                if (inBounds(playData, i, len)) {
                    byte[] deviceNameByte = new byte[len];
                    System.arraycopy(playData, i, deviceNameByte, 0, len);
                    mDeviceName = new String(deviceNameByte);
                } else {
                    Log.e(TAG, "data length error during parsing device name");
                    return -1;
                }
                i += len;
                break;
            }
            case 5:{ // video url list

                // JSON layout: a two-byte count after the tag, then that many entries.
                if (jsonType) {
                    if (!inBounds(playData, i + 1, 2)) {
                        Log.e(TAG, "data length error during parsing url list");
                        return -1;
                    }
                    byte[] countByte = new byte[2];
                    System.arraycopy(playData, i + 1, countByte, 0, 2);
                    short count = TypeConvertor.byteArrayToShort(countByte);
                    i = i + 3;
                    int bvustartPos = i;

                    // Each entry is a two-byte length followed by that many bytes, handed to
                    // parse4Music; bvustartPos advances by the length plus two. Example: entries
                    // of 10 and 6 bytes starting at 3 end at 3 + 12 + 8 = 23, where i resumes.
                    for (short s = 0; s < count; ++s) {
                        VideoURL urlInfo = new VideoURL();
                        if (!inBounds(playData, bvustartPos, 2)) {
                            Log.e(TAG, "data length error during parsing url list");
                            return -1;
                        }
                        byte[] vuLen = new byte[2];
                        System.arraycopy(playData, bvustartPos, vuLen, 0, 2);
                        short vuLength = TypeConvertor.byteArrayToShort(vuLen);
                        if (!inBounds(playData, bvustartPos + 2, vuLength)) {
                            Log.e(TAG, "data length error during parsing url list");
                            return -1;
                        }
                        byte[] vu = new byte[vuLength];
                        System.arraycopy(playData, bvustartPos + 2, vu, 0, vuLength);
                        if (0 != urlInfo.parse4Music(vu)) {
                            Log.e(TAG, "parse Video URL failed");
                            return -1;
                        }
                        // Entries are appended, never replacing earlier contents of mUrlList.
                        mUrlList.add(urlInfo);
                        bvustartPos = bvustartPos + vuLength + 2;
                    }

                    Log.d(TAG, "parse urls success:" + count);
                    i = bvustartPos;
                } else {
                    // Non-JSON layout: one count byte instead of two, then the same
                    // length-prefixed entries, decoded with parse.
                    int bvustartPos = i + 1;
                    if (!inBounds(playData, bvustartPos, 1)) {
                        Log.e(TAG, "data length error during parsing url list");
                        return -1;
                    }
                    byte count = playData[bvustartPos];
                    ++bvustartPos;

                    for (byte b = 0; b < count; ++b) {
                        VideoURL urlInfo = new VideoURL();
                        if (!inBounds(playData, bvustartPos, 2)) {
                            Log.e(TAG, "data length error during parsing url list");
                            return -1;
                        }
                        byte[] vuLen = new byte[2];
                        System.arraycopy(playData, bvustartPos, vuLen, 0, 2);
                        short vuLength = TypeConvertor.byteArrayToShort(vuLen);
                        if (!inBounds(playData, bvustartPos + 2, vuLength)) {
                            Log.e(TAG, "data length error during parsing url list");
                            return -1;
                        }
                        byte[] vu = new byte[vuLength];
                        System.arraycopy(playData, bvustartPos + 2, vu, 0, vuLength);
                        if (0 != urlInfo.parse(vu)) {
                            Log.e(TAG, "parse Video URL failed");
                            return -1;
                        }
                        mUrlList.add(urlInfo);
                        bvustartPos = bvustartPos + vuLength + 2;
                    }

                    Log.d(TAG, "parse urls success:" + count);
                    i = bvustartPos;
                }
                break;
            }
            case 6:{ // evlerio video info
                // The object is replaced before validation, so a failed parse leaves an empty
                // EvlerioVideoInfo in place of the old one.
                mEvlerioVideoInfo = new EvlerioVideoInfo();
                if (!inBounds(playData, i + 1, 1)) {
                    Log.e(TAG, "data length error during parsing Evlerio Video Info");
                    return -1;
                }
                // The length is one signed byte, so only payloads of 0 to 127 bytes pass the
                // bounds check below.
                byte len = playData[i + 1];
                if (!inBounds(playData, i + 1 + 1, len)) {
                    Log.e(TAG, "data length error during parsing Evlerio Video Info");
                    return -1;
                }
                byte[] duokanvideoInfo = new byte[len];
                System.arraycopy(playData, i + 1 + 1, duokanvideoInfo, 0, len);
                if (0 != mEvlerioVideoInfo.parse(duokanvideoInfo)) {
                    Log.e(TAG, "parse Evlerio Video Info failed");
                    return -1;
                }
                Log.d(TAG, "parse Evlerio Video Info success.");
                // Skips the tag, the length byte and the payload.
                i = i + 1 + 1 + len;
                break;
            }
            case 13: { // sp parameters
                Log.d(TAG, "to parse sp parameters, i:" + i);
                if (!inBounds(playData, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing sp parameters");
                    return -1;
                }
                byte[] lenByte = new byte[2];
                System.arraycopy(playData, i + 1, lenByte, 0, 2);
                short len = TypeConvertor.byteArrayToShort(lenByte);
                Log.d(TAG, "sp parameters:" + len);
                i = i + 3;
                // Same string layout and checks as the url record.
                if (len >= 0) {
                    if ((i + len) <= playData.length) {
                        byte[] spParametersByte = new byte[len];
                        System.arraycopy(playData, i, spParametersByte, 0, len);
                        mSpParameters = new String(spParametersByte);
                        i = i + len;
                    } else {
                        Log.e(TAG, "data length error during parsing sp parameters");
                        return -1;
                    }
                } else {
                    Log.e(TAG, "invalid data length error during parsing sp parameters");
                    return -1;
                }
                break;
            }
            case 18: { // music metadata
                // The field is read the same way with or without jsonType, though only JSON
                // packets are built with it.
                if (!inBounds(playData, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing music meta data");
                    return -1;
                }
                byte[] lenByte = new byte[2];
                System.arraycopy(playData, i + 1, lenByte, 0, 2);
                short len = TypeConvertor.byteArrayToShort(lenByte);
                Log.d(TAG, "metadata len:" + len);
                i = i + 3;
                if (len >= 0) {
                    if ((i + len) <= playData.length) {
                        byte[] musicMetaData = new byte[len];
                        System.arraycopy(playData, i, musicMetaData, 0, len);
                        mMusicJsonMetadata = new String(musicMetaData);
                        i = i + len;
                        Log.d(TAG, "mMusicJsonMetadata: " + mMusicJsonMetadata);
                    } else {
                        Log.e(TAG, "data length error during parsing music meta data");
                        return -1;
                    }
                } else {
                    Log.e(TAG, "invalid data length error during parsing music meta data");
                    return -1;
                }
                break;
            }
            case 19: { // play extra
                Log.d(TAG, "to parse url, i:" + i);
                if (!inBounds(playData, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing ua");
                    return -1;
                }
                byte[] lenByte = new byte[2];
                System.arraycopy(playData, i + 1, lenByte, 0, 2);
                // Same string layout as tag 3: a two-byte length, then the bytes, which fill
                // mPlayExtra.
                short len = TypeConvertor.byteArrayToShort(lenByte);
                Log.d(TAG, "ua len:" + len);
                i = i + 3;
                if (len >= 0) {
                    if ((i + len) <= playData.length) {
                        byte[] playExtraByte = new byte[len];
                        System.arraycopy(playData, i, playExtraByte, 0, len);
                        mPlayExtra = new String(playExtraByte);
                        i = i + len;
                    } else {
                        Log.e(TAG, "data length error during parsing url");
                        return -1;
                    }
                } else {
                    Log.e(TAG, "invalid data length error during parsing ua");
                    return -1;
                }
                break;
            }
            // Any other tag, including the query tags 7 to 12, stops parsing with -1.
            default:
                Log.e(TAG, "subcode error");
                return -1;
            }
        }

        Log.d(TAG, "parse paly data success.");
        return 0;
    }

    /**
     * Reads a query request in which each byte is a bare tag with no value, and each known tag
     * sets its flag to 1 in a fresh ParcelQueryData. A repeated tag just sets the flag again, an
     * empty array returns 0 without setting any flag, and an unknown tag returns -1 with the flags
     * set so far kept.
     */
    public int parseQuery(byte[] queryData) {
        mParcelQueryData = new ParcelQueryData();
        int i = 0;
        while (i < queryData.length) {
            switch (queryData[i]) {
            case 1: {
                Log.d(TAG, "query length");
                mParcelQueryData.querylen = 1;
                break;
            }
            case 2: {
                Log.d(TAG, "query position");
                mParcelQueryData.querypos = 1;
                break;
            }
            case 3: {
                Log.d(TAG, "query url");
                mParcelQueryData.queryurl = 1;
                break;
            }
            case 4: {
                Log.d(TAG, "query title");
                mParcelQueryData.querytitle = 1;
                break;
            }
            case 7: {
                Log.d(TAG, "query play status");
                mParcelQueryData.queryplaystatus = 1;
                break;
            }
            case 8: {
                Log.d(TAG, "query resolution");
                mParcelQueryData.queryresolution = 1;
                break;
            }
            case 9: {
                Log.d(TAG, "query source");
                mParcelQueryData.querysource = 1;
                break;
            }
            case 10: {
                Log.d(TAG, "query mediaid");
                mParcelQueryData.querymediaid = 1;
                break;
            }
            case 11: {
                Log.d(TAG, "query ci");
                mParcelQueryData.queryci = 1;
                break;
            }
            case 12: {
                Log.d(TAG, "query volume");
                mParcelQueryData.queryvolume = 1;
                break;
            }
            default:
                Log.e(TAG, "subcode error");
                return -1;
            }
            // Advance by one, because query tags carry no payload.
            ++i;
        }

        Log.d(TAG, "parse query success.");
        return 0;
    }

    /**
     * Writes one tag byte for each flag equal to 1, in the fixed order 1, 2, 3, 4, then 7 to 12,
     * whatever order the request arrived in. Returns -1 without touching data when no flag is set.
     */
    public int makeQuery() {
        int i = 0;
        // Ten slots, one for each of the ten flags checked below, so the buffer cannot overflow.
        byte[] c = new byte[10];

        if (1 == mParcelQueryData.querylen) {
            c[i] = 1;
            ++i;
            Log.d(TAG, "make query length");
        }

        if (1 == mParcelQueryData.querypos) {
            c[i] = 2;
            ++i;
            Log.d(TAG, "make query position");
        }

        if (1 == mParcelQueryData.queryurl) {
            c[i] = 3;
            ++i;
            Log.d(TAG, "make query url");
        }

        if (1 == mParcelQueryData.querytitle) {
            c[i] = 4;
            ++i;
            Log.d(TAG, "make query title");
        }

        if (1 == mParcelQueryData.queryplaystatus) {
            c[i] = 7;
            ++i;
            Log.d(TAG, "make query play status");
        }

        if (1 == mParcelQueryData.queryresolution) {
            c[i] = 8;
            ++i;
            Log.d(TAG, "make query resolution");
        }

        if (1 == mParcelQueryData.querysource) {
            c[i] = 9;
            ++i;
            Log.d(TAG, "make query source");
        }

        if (1 == mParcelQueryData.querymediaid) {
            c[i] = 10;
            ++i;
            Log.d(TAG, "make query mediaid");
        }

        if (1 == mParcelQueryData.queryci) {
            c[i] = 11;
            ++i;
            Log.d(TAG, "make query ci");
        }

        if (1 == mParcelQueryData.queryvolume) {
            c[i] = 12;
            ++i;
            Log.d(TAG, "make query volume");
        }

        if (i == 0) {
            Log.e(TAG, "error of query data");
            return -1;
        }
        // Copies the first i bytes of c into a new data array; the loop ends only through the
        // return once j reaches i. Example: the length and volume flags give data of {1, 12}.
        int j = 0;
        data = new byte[i];
        do {
            if (j >= i) {
                Log.d(TAG, "make query success.");
                return 0;
            }
            data[j] = c[j];
            ++j;
        } while (true);
    }

    /**
     * Serializes the requested fields into a scratch buffer of 1490 bytes, grown by the url and
     * title it holds, then trims it. Example: length, position and volume only give 5 + 5 + 2 =
     * 12 bytes.
     */
    public int makeQueryResult() {
        int i = 0;
        byte[] tmp = new byte[1490];
        byte[] queryLen = null;
        byte[] cache = null;

        // Fixed-size records are copied into the room tmp already has; url and title first grow
        // tmp by their own size, since that size depends on the strings.
        if (1 == mParcelQueryData.querylen) {
            queryLen = makeTypeInt((byte) 1,
                    mParcelQueryData.playlength);
            System.arraycopy(queryLen, 0, tmp, i, queryLen.length);
            i += queryLen.length;
            Log.v(TAG, "add query length:" + mParcelQueryData.playlength
                    + " datalen:" + i);
        }

        if (1 == mParcelQueryData.querypos) {
            queryLen = makeTypeInt((byte) 2,
                    mParcelQueryData.position);
            System.arraycopy(queryLen, 0, tmp, i, queryLen.length);
            i += queryLen.length;
            Log.v(TAG, "add query position:" + mParcelQueryData.position
                    + " datalen:" + i);
        }

        // makeTypeString turns a null url into a zero-length record, so the flag alone decides
        // whether tag 3 is written.
        if (1 == mParcelQueryData.queryurl) {
            queryLen = makeTypeString((byte) 3,
                    mParcelQueryData.url);
            tmp = Arrays.copyOf(tmp, tmp.length + queryLen.length);
            System.arraycopy(queryLen, 0, tmp, i, queryLen.length);
            i += queryLen.length;
            Log.v(TAG, "add query url:" + mParcelQueryData.url + " datalen:"
                    + i);
        }

        if (1 == mParcelQueryData.querytitle) {
            queryLen = makeTypeString((byte) 4,
                    mParcelQueryData.title);
            tmp = Arrays.copyOf(tmp, tmp.length + queryLen.length);
            System.arraycopy(queryLen, 0, tmp, i, queryLen.length);
            i += queryLen.length;
            Log.v(TAG, "add query title:" + mParcelQueryData.title
                    + " datalen:" + i);
        }

        if (1 == mParcelQueryData.queryplaystatus) {
            // Play status has no helper: tag 7, then 1 or 0 for playing, then 1 or 0 for pausing.
            cache = new byte[3];
            cache[0] = 7;
            cache[1] = (byte) (mParcelQueryData.playing ? 1 : 0);
            cache[2] = (byte) (mParcelQueryData.pausing ? 1 : 0);
            System.arraycopy(cache, 0, tmp, i, cache.length);
            i += cache.length;
            Log.v(TAG, "add query play status:" + mParcelQueryData.playing
                    + mParcelQueryData.pausing + " datalen:" + i);
        }

        if (1 == mParcelQueryData.queryresolution) {
            cache = makeTypeByte((byte) 8,
                    mParcelQueryData.resolution);
            System.arraycopy(cache, 0, tmp, i, cache.length);
            i += cache.length;
            Log.v(TAG, "add query resolution:" + mParcelQueryData.resolution
                    + " datalen:" + i);
        }

        if (1 == mParcelQueryData.querysource) {
            cache = makeTypeByte((byte) 9,
                    mParcelQueryData.playsource);
            System.arraycopy(cache, 0, tmp, i, cache.length);
            i += cache.length;
            Log.v(TAG,
                    "add query playsource:" + mParcelQueryData.playsource
                            + " datalen:" + i);
        }

        // mediaid uses the long form, tag 10 and the long's bytes, which parseQueryResult reads as
        // eight.
        if (1 == mParcelQueryData.querymediaid) {
            cache = makeTypeLong((byte) 10,
                    mParcelQueryData.mediaid);
            System.arraycopy(cache, 0, tmp, i, cache.length);
            i += cache.length;
            Log.v(TAG, "add query mediaid:" + mParcelQueryData.mediaid
                    + " datalen:" + i);
        }

        if (1 == mParcelQueryData.queryci) {
            cache = makeTypeInt((byte) 11, mParcelQueryData.ci);
            System.arraycopy(cache, 0, tmp, i, cache.length);
            i += cache.length;
            Log.v(TAG, "add query ci:" + mParcelQueryData.ci + " datalen:" + i);
        }

        if (1 == mParcelQueryData.queryvolume) {
            cache = makeTypeByte((byte) 12,
                    mParcelQueryData.volume);
            System.arraycopy(cache, 0, tmp, i, cache.length);
            i += cache.length;
            Log.v(TAG, "add query volume:" + mParcelQueryData.volume
                    + " datalen:" + i);
        }

        // With no flag set there is no record; data is left unchanged and -1 is returned.
        if (i == 0) {
            Log.e(TAG, "no query result.");
            return -1;
        }

        // Trims to the i bytes actually written; the rest of tmp is unused padding.
        data = new byte[i];
        System.arraycopy(tmp, 0, data, 0, i);

        Log.v(TAG, "make query result success. datalen:" + i);
        return 0;
    }

    /**
     * Reads a query answer into a new ParcelQueryData: each tag sets its query flag and value,
     * then i moves past the record. Returns 0 at the end of the array and -1 on an unknown tag or
     * a truncated record; because each flag is set before its bounds check, a failed record still
     * leaves its flag at 1.
     */
    public int parseQueryResult(byte[] queryResult) {
        this.mParcelQueryData = new ParcelQueryData();
        int i = 0;
        byte[] length = null;
        byte[] playInfo = null;
        short infoLen = 0;
        while (i < queryResult.length) {
            switch (queryResult[i]) {
            case 1: {
                this.mParcelQueryData.querylen = 1;
                if (!inBounds(queryResult, i + 1, 4)) {
                    Log.e(TAG, "data length error during parsing length");
                    return -1;
                }
                length = new byte[4];
                System.arraycopy(queryResult, i + 1, length, 0, 4);
                this.mParcelQueryData.playlength = TypeConvertor
                        .byteArrayToInt(length);
                Log.d(TAG, "len:" + this.mParcelQueryData.playlength);
                i += 5;
                break;
            }
            case 2: {
                this.mParcelQueryData.querypos = 1;
                if (!inBounds(queryResult, i + 1, 4)) {
                    Log.e(TAG, "data length error during parsing position");
                    return -1;
                }
                length = new byte[4];
                System.arraycopy(queryResult, i + 1, length, 0, 4);
                this.mParcelQueryData.position = TypeConvertor
                        .byteArrayToInt(length);
                Log.d(TAG, "pos:" + this.mParcelQueryData.position);
                i += 5;
                break;
            }
            case 3: {
                this.mParcelQueryData.queryurl = 1;
                if (!inBounds(queryResult, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing url");
                    return -1;
                }
                length = new byte[2];
                System.arraycopy(queryResult, i + 1, length, 0, 2);
                infoLen = TypeConvertor.byteArrayToShort(length);
                i = i + 3;
                // inBounds also rejects a negative infoLen read from the two length bytes.
                if (inBounds(queryResult, i, infoLen)) {
                    playInfo = new byte[infoLen];
                    System.arraycopy(queryResult, i, playInfo, 0, infoLen);
                    this.mParcelQueryData.url = new String(playInfo);
                    Log.d(TAG, "url:" + this.mParcelQueryData.url);
                } else {
                    Log.e(TAG, "data length error during parsing url");
                    return -1;
                }
                i += infoLen;
                break;
            }
            case 4: {
                this.mParcelQueryData.querytitle = 1;
                if (!inBounds(queryResult, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing url");
                    return -1;
                }
                length = new byte[2];
                System.arraycopy(queryResult, i + 1, length, 0, 2);
                infoLen = TypeConvertor.byteArrayToShort(length);
                i = i + 3;
                if (inBounds(queryResult, i, infoLen)) {
                    playInfo = new byte[infoLen];
                    System.arraycopy(queryResult, i, playInfo, 0, infoLen);
                    this.mParcelQueryData.title = new String(playInfo);
                    Log.d(TAG, "title:" + this.mParcelQueryData.title);
                } else {
                    Log.e(TAG, "data length error during parsing url");
                    return -1;
                }
                i += infoLen;
                break;
            }
            case 7: {
                this.mParcelQueryData.queryplaystatus = 1;
                // Needs two bytes after the tag, playing then pausing; only the value 1 counts as
                // true, and any other byte counts as false.
                if (!inBounds(queryResult, i + 1, 2)) {
                    Log.e(TAG, "data length error during parsing play status");
                    return -1;
                }
                this.mParcelQueryData.playing = (queryResult[i + 1] == 1) ? true
                        : false;
                this.mParcelQueryData.pausing = (queryResult[i + 2] == 1) ? true
                        : false;
                Log.d(TAG, "playing:" + this.mParcelQueryData.playing
                        + " pausing:" + this.mParcelQueryData.pausing);
                // The tag plus the two status bytes.
                i = i + 1 + 1 + 1;
                break;
            }
            case 8: {
                this.mParcelQueryData.queryresolution = 1;
                if (!inBounds(queryResult, i + 1, 1)) {
                    Log.e(TAG, "data length error during parsing resolution");
                    return -1;
                }
                this.mParcelQueryData.resolution = queryResult[i + 1];
                Log.d(TAG, "resolution:" + this.mParcelQueryData.resolution);
                i = i + 1 + 1;
                break;
            }
            case 9: {
                this.mParcelQueryData.querysource = 1;
                if (!inBounds(queryResult, i + 1, 1)) {
                    Log.e(TAG, "data length error during parsing source");
                    return -1;
                }
                this.mParcelQueryData.playsource = queryResult[i + 1];
                Log.d(TAG, "source:" + this.mParcelQueryData.playsource);
                i = i + 1 + 1;
                break;
            }
            case 10: {
                this.mParcelQueryData.querymediaid = 1;
                // Eight bytes after the tag for the long mediaid.
                if (!inBounds(queryResult, i + 1, 8)) {
                    Log.e(TAG, "data length error during parsing mediaid");
                    return -1;
                }
                length = new byte[8];
                System.arraycopy(queryResult, i + 1, length, 0, 8);
                this.mParcelQueryData.mediaid = TypeConvertor
                        .byteArrayToLong(length);
                Log.d(TAG, "mediaid:" + this.mParcelQueryData.mediaid);
                i = i + 1 + 8;
                break;
            }
            case 11: {
                this.mParcelQueryData.queryci = 1;
                // ci is a four-byte int, as makeQueryResult and EvlerioVideoInfo write it.
                if (!inBounds(queryResult, i + 1, 4)) {
                    Log.e(TAG, "data length error during parsing ci");
                    return -1;
                }
                length = new byte[4];
                System.arraycopy(queryResult, i + 1, length, 0, 4);
                this.mParcelQueryData.ci = TypeConvertor.byteArrayToInt(length);
                Log.d(TAG, "ci:" + this.mParcelQueryData.ci);
                i = i + 1 + 4;
                break;
            }
            case 12: {
                this.mParcelQueryData.queryvolume = 1;
                if (!inBounds(queryResult, i + 1, 1)) {
                    Log.e(TAG, "data length error during parsing volume");
                    return -1;
                }
                this.mParcelQueryData.volume = queryResult[i + 1];
                Log.d(TAG, "volume:" + this.mParcelQueryData.volume);
                i = i + 1 + 1;
                break;
            }
            default:
                Log.e(TAG, "subcode error");
                return -1;
            }
        }
        return 0;
    }

    /**
     * Sets data to the tag-2 record and returns that same array.
     */
    public byte[] makeSeek() {
        byte[] pos = makeTypeInt((byte) 2, mPosition);
        data = pos;
        return pos;
    }

    /**
     * Accepts exactly five bytes only; the first byte is skipped without being compared to tag 2,
     * and the position comes from bytes 1 to 4.
     */
    public int parseSeek(byte[] seekData) {
        if (seekData.length != 5) {
            Log.e(TAG, "seek data length is not correct");
            return -1;
        }

        mPosition = getValueFromTypeInt(seekData);
        return 0;
    }

    /**
     * A volume payload is one raw byte with no tag; null or empty input yields 0, and bytes after
     * the first are ignored.
     */
    public byte parseVolume(byte[] volumeData) {
        if (volumeData == null || volumeData.length == 0)
            mvolume = 0;
        else {
            mvolume = volumeData[0];
        }
        return mvolume;
    }

    /**
     * Stores the volume and makes it the one-byte payload; data and the caller get the same array.
     */
    public byte[] makeVolume(byte volume) {
        mvolume = volume;
        byte[] vol = new byte[1];
        vol[0] = volume;
        data = vol;
        return vol;
    }

    /**
     * Same one-byte pattern as makeVolume, for the resolution.
     */
    public byte[] makeResolution(byte resolution) {
        mResolution = resolution;
        byte[] res = new byte[1];
        res[0] = resolution;
        data = res;
        return res;
    }

    /**
     * Two bytes, tag 2 and musicControl, the exact shape parseReverse checks for;
     * mParcelReverseRequest must be set first.
     */
    public byte[] makeReverse() {
        byte[] reverse = null;

        reverse = makeTypeByte((byte) 2,
                mParcelReverseRequest.musicControl);

        data = reverse;

        return reverse;
    }

    /**
     * The cast keeps only the low eight bits of mAck, so values 0 to 127 pass through
     * parseReverseAck unchanged.
     */
    public byte[] makeReverseAck(int mAck) {
        byte[] a = new byte[1];
        a[0] = (byte) mAck;
        data = a;
        return a;
    }

    /**
     * Accepts only two bytes with a first byte of 2 and keeps the second as musicControl in a new
     * request; anything else returns -1 and leaves the previous request in place.
     */
    public int parseReverse(byte[] mReverseData) {
        if (mReverseData.length != 2
                || 2 != (short) mReverseData[0]) {
            return -1;
        }
        mParcelReverseRequest = new ParcelReverseRequest();
        mParcelReverseRequest.musicControl = mReverseData[1];
        return 0;
    }

    /**
     * Exactly one byte; it is sign-extended into the int field.
     */
    public int parseReverseAck(byte[] mReverseData) {
        if (mReverseData.length != 1) {
           return -1;
        }
        mReverseAckResult = (int) mReverseData[0];
        return 0;
    }

    /**
     * Splits a response into the error code byte and the rest as message text, which has no length
     * field and runs to the end. A one-byte input sets only the code and leaves mMessage as it
     * was.
     */
    public int parseResp(byte[] stringData) {
        if (stringData == null || stringData.length == 0) {
            Log.e(TAG, "response data length error");
            return -1;
        }
        mErrorCode = stringData[0];
        if (stringData.length > 1) {
            byte[] messageData = new byte[stringData.length - 1];
            System.arraycopy(stringData, 1, messageData, 0,
                    stringData.length - 1);
            mMessage = new String(messageData);
        }
        return 0;
    }

    /**
     * Inverse of parseResp: the code byte, then the message's default-charset bytes; a null
     * message sends the code alone.
     */
    public int makeResp() {
        byte[] code = new byte[1];
        code[0] = mErrorCode;
        if (mMessage != null) {
            byte[] message = mMessage.getBytes();
            data = ByteOp.concat(code, message);
            Log.d(TAG, "make: errorcode, message.");
        } else {
            data = code.clone();
            Log.d(TAG, "make: errorcode.");
        }
        return 0;
    }

    /**
     * Encodes a string record: tag, two-byte length from TypeConvertor, then the bytes in the
     * platform charset. A null string becomes a zero-length record three bytes long. Example: tag
     * 4 with a five-byte title gives an eight-byte array.
     */
    public static byte[] makeTypeString(byte type, String stringPaly) {
        byte[] playinfoLen = null;
        byte[] playinfo = null;

        if (stringPaly != null) {
            playinfo = stringPaly.getBytes();
        } else {
            playinfo = new byte[0];
        }

        // The byte count is cast to short to fit the two-byte length field.
        short palyinfoLenInt = (short) playinfo.length;
        playinfoLen = TypeConvertor.shortToByteArray(palyinfoLenInt);

        int playinfoLenNew = playinfo.length + 1 + 2;
        byte[] bplayinfo = new byte[playinfoLenNew];
        bplayinfo[0] = type;
        System.arraycopy(playinfoLen, 0, bplayinfo, 1, 2);
        System.arraycopy(playinfo, 0, bplayinfo, 3, playinfo.length);

        return bplayinfo;
    }

    public static byte getTypeFromTypeString(byte[] bplayinfo) {
        return bplayinfo[0];
    }

    /**
     * Reads the two bytes after the tag as a signed short.
     */
    public static short getLengthFromTypeString(byte[] bplayinfo) {
        byte[] playinfoLen = new byte[2];
        System.arraycopy(bplayinfo, 1, playinfoLen, 0, 2);
        return TypeConvertor.byteArrayToShort(playinfoLen);
    }

    /**
     * Takes everything after the three-byte header as the payload, not the stored length, so the
     * array must hold exactly one record.
     */
    public static String getStringFromTypeString(byte[] bplayinfo) {
        byte[] bstringPaly = new byte[bplayinfo.length - 1 - 2];
        System.arraycopy(bplayinfo, 3, bstringPaly, 0, bstringPaly.length);
        return new String(bstringPaly);
    }

    /**
     * Tag byte followed by TypeConvertor's bytes for the int; parsePlay and parseQueryResult read
     * four of them.
     */
    public static byte[] makeTypeInt(byte type, int value) {

        byte[] bDate = TypeConvertor.intToByteArray(value);
        byte[] total = new byte[1 + bDate.length];
        total[0] = type;
        System.arraycopy(bDate, 0, total, 1, bDate.length);
        return total;
    }

    public static byte getTypeFromTypeInt(byte[] total) {
        return total[0];
    }

    /**
     * Reads the four bytes after the tag, so bValue needs at least five bytes.
     */
    public static int getValueFromTypeInt(byte[] bValue) {
        byte[] bDate = new byte[4];
        System.arraycopy(bValue, 1, bDate, 0, 4);
        return TypeConvertor.byteArrayToInt(bDate);
    }

    /**
     * Same as makeTypeInt for a long; parseQueryResult reads eight value bytes.
     */
    public static byte[] makeTypeLong(byte type, long value) {

        byte[] bDate = TypeConvertor.longToByteArray(value);
        byte[] total = new byte[1 + bDate.length];
        total[0] = type;
        System.arraycopy(bDate, 0, total, 1, bDate.length);
        return total;
    }

    /**
     * Two bytes: the tag, then the value.
     */
    public static byte[] makeTypeByte(byte type, byte value) {
        byte[] bDate = new byte[2];
        bDate[0] = type;
        bDate[1] = value;

        return bDate;
    }

    /**
     * Same one-byte pattern as makeVolume, for the preferred source.
     */
    public byte[] makePreferSource(byte preferSource){
        mPreferSource = preferSource;

        byte[] va = new byte[1];
        va[0] = preferSource;

        data = va;
        return va;
    }

    /**
     * One raw byte with no tag; null or empty input yields 0, and extra bytes are ignored.
     */
    public byte parsePreferSource(byte[] stringData) {
        if (stringData == null || stringData.length == 0)
            mPreferSource=0;
        else
        {
            mPreferSource = stringData[0];
        }

        return mPreferSource;
    }

    /**
     * Same rule as parsePreferSource, for the resolution.
     */
    public byte parseResolution(byte[] resolution) {
        if (resolution == null || resolution.length == 0)
            mResolution=0;
        else
        {
            mResolution = resolution[0];
        }

        return mResolution;
    }

    /**
     * The information payload is the raw default-charset bytes with no tag or length; a null
     * string gives an empty array while mInformation stays null.
     */
    public int makeInfrom(String information) {
        mInformation = information;
        if (mInformation == null) {
            data =  new byte[0];
        } else {
            data = mInformation.getBytes();
        }
        return 0;
    }

    /**
     * Keeps the received array itself as data and decodes it into mInformation; null clears both,
     * and it never returns -1.
     */
    public int parseInform(byte[] information) {
        if (information == null) {
            data = null;
            mInformation = null;
        }
        else {
            data = information;
            mInformation = new String(data);
        }
        return 0;
    }

    /**
     * Only the field changes; data is not rebuilt, because makePlay runs only from the
     * constructors.
     */
    public void setPlayExtra(String playExtra) { mPlayExtra = playExtra; }

    /**
     * Tests that length bytes starting at offset fit in buf. Writing it as offset <= buf.length -
     * length, not offset + length <= buf.length, keeps the sum from overflowing int. Example: for
     * a ten-byte array, offset 8 with length 2 passes and length 3 fails; a negative offset or
     * length always fails.
     */
    private static boolean inBounds(byte[] buf, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= buf.length - length;
    }

}
