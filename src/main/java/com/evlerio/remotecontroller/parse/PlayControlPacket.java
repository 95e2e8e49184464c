/*
 * Builds and parses play-control packets laid out as a 3-byte RCHeader of type 3, then a
 * PlayControlHeader holding a code and payload length, then an optional PlayControlData payload.
 * makePlay, makeResp and makeInform choose codes 1, 2 and 3 and delegate to one of two private
 * builders, which differ only in whether the header also carries a status. parse reads the header
 * at offset 3, checks its length against the buffer and passes the payload to the PlayControlData
 * parser for that code. The last header built or parsed is kept for getPlayCtrlHdr; only parse
 * sets what getPlayCtrlData returns.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlHeader;

public class PlayControlPacket extends Packet {

    private String TAG = "PlayCtrlPkt";

    private PlayControlHeader mPlayCtrlHeader = null;

    private PlayControlData mPlayCtrlData = null;

    public PlayControlPacket ( )
    {
        mPlayCtrlData = null;
    }

    /**
     * A null data argument is allowed and produces a header-only packet with length 0. A non-null
     * data whose bytes are null fails with -1.
     */
    private int makePlayCtrlPacket(PlayControlData data, byte code){

        short length = 0;
        byte[] dataByte = null;

        if (data != null) {
            dataByte = data.getData();
            if (dataByte == null) {
                Log.e(TAG, "data is null");
                return -1;
            }

            // The short cast wraps payloads longer than 32767 bytes into a negative header length.
            length = (short) dataByte.length;
        }

        mPlayCtrlHeader = new PlayControlHeader(code, length);

        // get header
        byte[] headerArray = mPlayCtrlHeader.getData();
        if (null == headerArray) {
            Log.e(TAG, "play control header is null");
            return -1;
        }

        // make packet with RC header
        RCHeader currHeader = new RCHeader((byte) 3, (short) (length + headerArray.length));
        byte[] rcHeaderArray = currHeader.getData();
        if (null == rcHeaderArray) {
            Log.e(TAG,"rc header is null");
            return -1;
        }

        // packet
        if ( length == 0 ){
            this.data = ByteOp.concat(rcHeaderArray, headerArray);
        } else {
            this.data = ByteOp.concat(rcHeaderArray, headerArray, dataByte);
        }

        Log.d(TAG, "make play control packet success");
        return 0;
    }

    /**
     * Uses the same layout as makePlayCtrlPacket, except that the PlayControlHeader constructor
     * also receives the status value.
     */
    private int makePlayCtrlResPacket(int status, PlayControlData data, byte code){

        short length = 0;
        byte[] dataByte = null;

        if (data != null) {
            dataByte = data.getData();
            if (dataByte == null) {
                Log.e(TAG, "data is null");
                return -1;
            }

            length = (short) dataByte.length;
        }

        mPlayCtrlHeader = new PlayControlHeader(status, code, length);

        // get header
        byte[] headerArray = mPlayCtrlHeader.getData();
        if (null == headerArray) {
            Log.e(TAG, "play control header is null");
            return -1;
        }

        // make packet with RC header
        RCHeader currHeader = new RCHeader((byte) 3, (short) (length + headerArray.length));
        byte[] rcHeaderArray = currHeader.getData();
        if (null == rcHeaderArray) {
            Log.e(TAG,"rc header is null");
            return -1;
        }

        // packet
        if ( length == 0 ){
            this.data = ByteOp.concat(rcHeaderArray, headerArray);
        } else {
            this.data = ByteOp.concat(rcHeaderArray, headerArray, dataByte);
        }

        Log.d(TAG, "make play control response packet success");
        return 0;
    }
    public PlayControlData getPlayCtrlData() {
        return mPlayCtrlData;
    }

    public PlayControlHeader getPlayCtrlHdr() {
        return mPlayCtrlHeader;
    }

    /**
     * Returns the builder's 0 or -1 unchanged.
     */
    public int makeInform(PlayControlData data) {
        int ret = -1;

        ret = makePlayCtrlPacket(data, (byte) 3);

        if ( ret != 0 )
        {
            Log.e(TAG,"make inform packet failed");
        } else {
            Log.d(TAG, "make inform packet success");
        }

        return ret;
    }

    /**
     * Uses code 1 with the given payload; the result is the builder's 0 or -1.
     */
    public int makePlay(PlayControlData data) {
        int ret = -1;

        ret = makePlayCtrlPacket(data, (byte) 1);

        Log.d(TAG, "make play packet success");
        return ret;
    }

    /**
     * Uses code 2; status goes into the play control header, and the result is the builder's 0 or
     * -1.
     */
    public int makeResp(int status, PlayControlData data) {
        int ret = -1;

        ret = makePlayCtrlResPacket(status, data, (byte) 2);
        Log.d(TAG, "make response packet success");

        return ret;
    }

    /**
     * Returns the header code 1, 2 or 3 when the matching payload parser succeeds, otherwise -1.
     * The RC header bytes at offsets 0 to 2 are skipped without checking their type or length.
     */
    public int parse(byte[] data) {
        int ret = -1;
        // 3-byte RC header followed by 7-byte play control header
        int dataPos = 3 + 7;

        if (null == data || data.length < dataPos) {
            Log.d(TAG, "play control packet is too short");
            return ret;
        }

        byte[] hdr = new byte[7];
        System.arraycopy(data, 3, hdr, 0, 7);

        mPlayCtrlHeader = new PlayControlHeader(hdr);
        Log.d(TAG, "play control header parsed");

        short length = mPlayCtrlHeader.getLength();
        Log.d(TAG, "data length:" + length);

        // Example: a 20-byte packet whose header declares 10 bytes passes, since 3 + 7 + 10 = 20,
        // and its payload is bytes 10 to 19. Bytes beyond the declared length are ignored.
        if ( length < 0 || ( 3 + 7 + length ) > data.length)
        {
            Log.d(TAG,"paly data length is not correct");
            return ret;
        }

        byte code = mPlayCtrlHeader.getCode();
        switch ( code )
        {
            case 1:
                //parse play data
                Log.d(TAG, "to parse play");
                byte[] byteArray = new byte[length];
                System.arraycopy(data, dataPos, byteArray, 0, length);

                // A new PlayControlData replaces the old one before parsing, so after a failed
                // parse getPlayCtrlData returns the partly parsed object.
                mPlayCtrlData = new PlayControlData();
                if (mPlayCtrlData.parsePlay(byteArray, false) < 0) {
                    Log.d(TAG, "parse play data control data failed.");
                    return ret;
                }

                ret = code;
                break;
            case 2:
                //parse response
                Log.d(TAG, "to parse response");
                // byteArray was declared under case 1; all cases share the switch's scope, so here
                // it is only assigned.
                byteArray = new byte[length];
                System.arraycopy(data, dataPos, byteArray, 0, length);

                mPlayCtrlData = new PlayControlData();
                if (mPlayCtrlData.parseResp(byteArray) < 0) {
                    Log.d(TAG, "parse response data control data failed.");
                    return ret;
                }

                ret = code;
                break;
            case 3:
                Log.d(TAG, "to parse inform");
                byteArray = new byte[length];
                System.arraycopy(data, dataPos, byteArray, 0, length);

                mPlayCtrlData = new PlayControlData();
                if (mPlayCtrlData.parseInform(byteArray) < 0) {
                    Log.d(TAG, "parse inform data failed.");
                    return ret;
                }

                ret = code;
                break;
            // An unknown code leaves ret at -1, even though mPlayCtrlHeader already holds the
            // parsed header.
            default:{
                Log.d(TAG, "invalid code");
                break;
            }

        }

        return ret;
    }
}
