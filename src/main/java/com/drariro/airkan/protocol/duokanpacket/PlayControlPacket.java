/*
 * Builds and parses play-control messages. Each outgoing packet is an Airkan header of type 3,
 * then a play-control header holding a one-byte command code and the payload length, then the
 * optional payload from a PlayControlData. The public make methods differ only in the code they
 * pass to one of two private builders. The two reply kinds also pass a result value. The builders
 * store the bytes in the inherited data field and return 0, or -1 when any part yields null. parse
 * reads the same layout back, keeps the decoded header and payload in the two fields for the
 * getters, and returns the command code or -1.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;

public class PlayControlPacket extends Packet
{
    private String TAG = "PlayCtrlPkt";
    private PlayControlHeader mPlayCtrlHeader = null;
    private PlayControlData mPlayCtrlData = null;

    /**
     * Assembles the packet bytes into data; a null datat means a header-only command with length
     * 0. The Airkan header length counts the play-control header plus the payload, so a 7-byte
     * header with a 5-byte payload gives 12. On any -1 return, data keeps its previous contents,
     * though mPlayCtrlHeader may already have been replaced.
     */
    private int makePlayCtrlPacket(PlayControlData datat, byte code)
    {
        byte[] dt = null;
        short dataLen = 0;
        if (datat != null)
        {
            dt = datat.getData();
            if (dt == null)
            {
                Log.e(TAG, "data is null");
                return -1;
            }
            // Both headers carry this length as a 16-bit value.
            dataLen = (short)dt.length;
        }

        mPlayCtrlHeader = new PlayControlHeader(code, dataLen);
        byte[] hdr = mPlayCtrlHeader.getData();
        if (hdr == null)
        {
            Log.e(TAG, "play control header is null");
            return -1;
        }

        // Type 3 marks a play-control packet at the Airkan layer; ReleasePacket uses type 4 for
        // its own packets.
        AirkanHeader kanHdr = new AirkanHeader((byte) 3, (short)(hdr.length + dataLen));
        byte[] kanHdrBt = kanHdr.getData();
        if (kanHdrBt == null)
        {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        // A zero payload length, from either a null datat or an empty array, leaves the payload
        // out of the concatenation.
        if (dataLen == 0)
            data = ByteOp.concat(kanHdrBt, hdr);
        else
            data = ByteOp.concat(kanHdrBt, hdr, dt);

        Log.v(TAG, "make play control packet success");
        return 0;
    }

    /**
     * Same assembly as makePlayCtrlPacket, except the play-control header is also given the result
     * value res; makeResp (code 6) and makeReverseAck (code 10) build their packets through here.
     */
    private int makePlayCtrlResPacket(int res, PlayControlData datat, byte code)
    {
        byte[] dt = null;
        short dataLen = 0;
        if (datat != null)
        {
            dt = datat.getData();
            if (dt == null)
            {
                Log.e(TAG, "data is null");
                return -1;
            }
            dataLen = (short)dt.length;
        }

        mPlayCtrlHeader = new PlayControlHeader(res, code, dataLen);
        byte[] hdr = mPlayCtrlHeader.getData();
        if (hdr == null)
        {
            Log.e(TAG, "play control header is null");
            return -1;
        }

        AirkanHeader kanHdr = new AirkanHeader((byte) 3, (short)(hdr.length + dataLen));
        byte[] kanHdrBt = kanHdr.getData();
        if (kanHdrBt == null)
        {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        if (dataLen == 0)
            data = ByteOp.concat(kanHdrBt, hdr);
        else
            data = ByteOp.concat(kanHdrBt, hdr, dt);

        Log.v(TAG, "make play control packet success");
        return 0;
    }

    /**
     * Only parse sets this field, so after make calls it is still null or holds the result of an
     * earlier parse. Codes without a payload (2, 3, 4) and unknown codes leave it unchanged.
     */
    public PlayControlData getPlayCtrlData()
    {
        return mPlayCtrlData;
    }
    
    /**
     * Returns the header from whichever make or parse call ran last.
     */
    public PlayControlHeader getPlayCtrlHdr()
    {
        return mPlayCtrlHeader;
    }

    public int makeInform(PlayControlData datat)
    {
        byte code = 15;
        int ret = makePlayCtrlPacket(datat, code);
        if (ret == 0)
            Log.v(TAG, "make inform packet success");
        else
            Log.e(TAG, "make inform packet failed");
        return ret;
    }

    /**
     * Pause, stop (code 2) and resume (code 4) send no payload, so the packet is just the two
     * headers.
     */
    public int makePause()
    {
        byte code = 3;
        int ret = makePlayCtrlPacket(null, code);

        Log.v(TAG, "make pause packet success");

        return ret;
    }

    /**
     * Video and music play share one payload builder and differ only in the code, 1 or 16. parse
     * maps them back through the boolean passed to parsePlay.
     */
    public int makePlay(PlayControlData datat, boolean isMusic)
    {
        byte code = 1;
        if (isMusic)
            code = 16;
        int ret = makePlayCtrlPacket(datat, code);
        Log.d(TAG, "make play packet success");
        return ret;
    }

    public int makePreferSource(PlayControlData datat)
    {
        byte code = 13;
        int ret = makePlayCtrlPacket(datat, code);
        if (ret == 0)
            Log.v(TAG, "make source packet success");
        else
            Log.d(TAG, "make source packet failed");
        return ret;
    }

    public int makeQuery(PlayControlData datat)
    {
        byte code = 7;
        int ret = makePlayCtrlPacket(datat, code);
        Log.v(TAG, "make query packet success");
        return ret;
    }

    public int makeQueryResult(PlayControlData datat)
    {
        byte code = 8;
        int ret = makePlayCtrlPacket(datat, code);
        Log.v(TAG, "make query result packet success");
        return ret;
    }

    public int makeResolution(PlayControlData datat)
    {
        byte code = 12;
        int ret = makePlayCtrlPacket(datat, code);
        if (ret == 0)
            Log.v(TAG, "make resolution packet success");
        else
            Log.d(TAG, "make resolution packet failed");
        return ret;
    }

    /**
     * Code 6 replies carry a result value in the header, so they go through makePlayCtrlResPacket
     * rather than makePlayCtrlPacket.
     */
    public int makeResp(int res, PlayControlData datat)
    {
        byte code = 6;
        int ret = makePlayCtrlResPacket(res, datat, code);
        Log.v(TAG, "make response packet success");
        return ret;
    }

    public int makeResume()
    {
        byte code = 4;
        int ret = makePlayCtrlPacket(null, code);

        Log.v(TAG, "make resume packet success");

        return ret;
    }

    public int makeReverseAck(int res, PlayControlData datat)
    {
        byte code = 10;
        int ret = makePlayCtrlResPacket(res, datat, code);
        Log.v(TAG, "make reverse packet success");
        return ret;
    }

    /**
     * Code 9 request; the matching code 10 packet is built by makeReverseAck.
     */
    public int makeReverseReq(PlayControlData datat)
    {
        byte code = 9;
        int ret = makePlayCtrlPacket(datat, code);
        Log.d(TAG, "make reverse packet success");
        return ret;
    }

    public int makeSeek(PlayControlData datat)
    {
        byte code = 5;
        int ret = makePlayCtrlPacket(datat, code);
        if (ret == 0)
            Log.v(TAG, "make seek packet success");
        else
            Log.d(TAG, "make seek packet failed");
        return ret;
    }

    public int makeStop()
    {
        byte code = 2;
        int ret = makePlayCtrlPacket(null, code);

        Log.v(TAG, "make stop packet success");

        return ret;
    }

    public int makeVolume(PlayControlData datat)
    {
        byte code = 14;
        int ret = makePlayCtrlPacket(datat, code);

        if (ret == 0)
            Log.v(TAG, "make volume packet success");
        else
            Log.d(TAG, "make volume packet failed");
        return ret;
    }

    /**
     * Decodes a received packet whose play-control header starts at offset 3 and whose payload
     * starts at offset 10. Returns the command code on success. Returns -1 for a short packet, a
     * bad length, a payload rejected by the matching PlayControlData parser, or an unknown code.
     * The three Airkan header bytes are not examined here.
     */
    public int parse(byte[] pkt)
    {
        int ret = -1;
        // 3-byte airkan header followed by the 7-byte play control header
        byte[] hdr = new byte[7];
        try
        {
            // A packet shorter than 10 bytes makes this copy throw; the catch turns that into -1
            // before either field is touched.
            System.arraycopy(pkt, 3, hdr, 0, 7);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return -1;
        }

        mPlayCtrlHeader = new PlayControlHeader(hdr);
        Log.v(TAG, "play control header parsed");
        short dlen = mPlayCtrlHeader.getLength();
        byte[] dt = null;

        // Rejects a negative length and a declared payload longer than what follows the 10 header
        // bytes; for example dlen 5 needs pkt.length of at least 15. Bytes beyond the declared
        // payload are ignored.
        if (dlen < 0 || 3 + 7 + dlen > pkt.length)
        {
            Log.d(TAG, "paly data length is not correct");
            return -1;
        }

        String parsingInfo = "to parse ";
        switch (mPlayCtrlHeader.getCode())
        {
        // Each payload-bearing case copies exactly dlen bytes from offset 10, which the length
        // check keeps in range, and hands them to a fresh PlayControlData.
        case 15:
            Log.d(TAG, parsingInfo+"inform");
            dt = new byte[dlen];
            System.arraycopy(pkt, 10, dt, 0, dlen);
            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parseInform(dt) < 0)
            {
                Log.d(TAG, "parse inform data failed.");
                return -1;
            }
            ret = 15;
            break;
        case 3:
            Log.d(TAG, parsingInfo+"pause");
            ret = 3;
            break;
        case 1:
            Log.d(TAG, parsingInfo+"play");
            dt = new byte[dlen];
            System.arraycopy(pkt, 10, dt, 0, dlen);
            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parsePlay(dt, false) < 0)
            {
                Log.d(TAG, "parse play data control data failed.");
                return -1;
            }
            ret = 1;
            break;
        // Resolution, volume and source each take a single byte at offset 10 regardless of dlen,
        // so only the packet size is checked.
        case 12:
            Log.d(TAG, parsingInfo+"set resolution");
            if (pkt.length < 11)
            {
                Log.d(TAG, "parse set resolution control data failed.");
                return -1;
            }
            byte res2 = pkt[10];
            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parseResolution(new byte[]{res2}) < 0)
            {
                Log.d(TAG, "parse set resolution control data failed.");
                return -1;
            }
            ret = 12;
            break;
        case 14:
            Log.d(TAG, parsingInfo+"set volume");
            if (pkt.length < 11)
            {
                Log.d(TAG, "parse set volume control data failed.");
                return -1;
            }
            byte vol = pkt[10];
            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parseVolume(new byte[]{vol}) < 0)
            {
                Log.d(TAG, "parse set volume control data failed.");
                return -1;
            }
            ret = 14;
            break;
        case 13:
            Log.d(TAG, parsingInfo+"set source");
            if (pkt.length < 11)
            {
                Log.d(TAG, "parse set source control data failed.");
                return -1;
            }
            byte src = pkt[10];
            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parsePreferSource(new byte[]{src}) < 0)
            {
                Log.d(TAG, "parse set source control data failed.");
                return -1;
            }
            ret = 13;
            break;
        case 7:
            Log.v(TAG, parsingInfo+"query");
            dt = new byte[dlen];
            System.arraycopy(pkt, 10, dt, 0, dlen);
            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parseQuery(dt) < 0)
            {
                Log.d(TAG, "parse query data control data failed.");
                return -1;
            }
            ret = 7;
            break;
        case 8:
            Log.v(TAG, parsingInfo+"query result");
            dt = new byte[dlen];
            System.arraycopy(pkt, 10, dt, 0, dlen);

            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parseQueryResult(dt) < 0)
            {
                Log.e(TAG, "parse query result data control data failed.");
                return -1;
            }
            ret = 8;
            break;
        case 9:
            Log.d(TAG, parsingInfo+"reverse request");
            dt = new byte[dlen];
            System.arraycopy(pkt, 10, dt, 0, dlen);

            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parseReverse(dt) < 0)
            {
                Log.e(TAG, "parse reverse data control data failed.");
                return -1;
            }
            ret = 9;
            break;
        case 10:
            Log.d(TAG, parsingInfo+"reverse request ack");
            dt = new byte[dlen];
            System.arraycopy(pkt, 10, dt, 0, dlen);

            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parseReverseAck(dt) < 0)
            {
                Log.e(TAG, "parse reverse ack data control data failed.");
                return -1;
            }
            ret = 10;
            break;
        // Seek always reads a fixed 5-byte payload from offset 10, checked against the packet size
        // rather than dlen; a 14-byte packet is rejected.
        case 5:
            Log.d(TAG, parsingInfo+"seek");
            if (pkt.length < 10 + 5)
            {
                Log.d(TAG, "parse seek data control data failed.");
                return -1;
            }
            dt = new byte[5];
            System.arraycopy(pkt, 10, dt, 0, 5);
            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parseSeek(dt) < 0)
            {
                Log.d(TAG, "parse seek data control data failed.");
                return -1;
            }
            ret = 5;
            break;
        case 2:
            Log.d(TAG, parsingInfo+"stop");
            ret = 2;
            break;
        case 4:
            Log.d(TAG, parsingInfo+"resume");
            ret = 4;
            break;
        case 6:
            Log.d(TAG, parsingInfo+"response");
            dt = new byte[dlen];
            System.arraycopy(pkt, 10, dt, 0, dlen);
            mPlayCtrlData = new PlayControlData();
            if(mPlayCtrlData.parseResp(dt) < 0)
            {
                Log.d(TAG, "parse response data control data failed.");
                return -1;
            }
            ret = 6;
            break;
        case 16:
            Log.d(TAG, parsingInfo+"music play");
            dt = new byte[dlen];
            System.arraycopy(pkt, 10, dt, 0, dlen);
            mPlayCtrlData = new PlayControlData();
            if (mPlayCtrlData.parsePlay(dt, true) < 0)
            {
                Log.d(TAG, "parse play data control data failed.");
                return -1;
            }
            ret = 16;
            break;
        // Unknown codes fall through with ret still -1, leaving mPlayCtrlData untouched while
        // mPlayCtrlHeader has already been replaced.
        default:
            Log.d(TAG, "invalid code");
            break;
        }
        return ret;
    }
}
