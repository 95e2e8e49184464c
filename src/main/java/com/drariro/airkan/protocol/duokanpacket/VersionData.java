/*
 * Encodes and decodes version payloads as a run of items: a one-byte sub-code followed by either a
 * fixed-width value or a 2-byte big-endian length and its text. Sub-code 1 carries the version
 * number, 2 the version text, 3 a one-byte result and 4 an extra text. Constructed from a Version,
 * the object writes item 1, plus item 2 when text is present, into the inherited data field;
 * constructed from a result byte, it writes items 1, 3 and 4. parseVersion and parseRes read items
 * back in any order into the fields, stopping with -1 on an unknown sub-code or a truncated item.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;
import com.drariro.airkan.protocol.duokanpacket.common.Version;

public class VersionData extends Packet
{
    private String TAG = "VersionData";
    /**
     * Values for the one-byte result item, sub-code 3.
     */
    public final static byte VER_SUPPORT = 0x01;
    public final static byte VER_NOT_SUPPORT = 0x02;
    
    /**
     * makeRes always encodes mVersion, so the result-byte constructors send whatever this default
     * Version reports.
     */
    private Version mVersion = new Version();
    private byte mRes = VER_SUPPORT;
    private String mExtraText = "";

    /**
     * Does not build data; this form is used before parseVersion or parseRes fills the fields.
     */
    public VersionData()
    {
        super();
    }

    public VersionData(Version ver)
    {
        mVersion = ver;
        makeVersion();
    }

    public VersionData(byte res)
    {
        mRes = res;
        makeRes();
    }

    public VersionData(byte res, String extTxt)
    {
        mRes = res;
        mExtraText = extTxt;
        makeRes();
    }

    /**
     * Reads the 2-byte big-endian length after the type byte of a string item; {4, 0, 5, ...}
     * gives 5. ts needs at least 3 bytes.
     */
    public static short getLengthFromTypeString(byte[] ts)
    {
        byte[] len = new byte[2];
        System.arraycopy(ts, 1, len, 0, len.length);
        return TypeConvertor.byteArrayToShort(len);
    }

    /**
     * Takes every byte after the 3-byte type and length prefix as text, decoded with the platform
     * default charset. The length field is not consulted.
     */
    public static String getStringFromTypeString(byte[] ts)
    {
        byte[] txt = new byte[ts.length - 3];
        System.arraycopy(ts, 3, txt, 0, txt.length);
        return new String(txt);
    }

    public static byte getTypeFromTypeInt(byte[] ti)
    {
        return ti[0];
    }

    public static byte getTypeFromTypeString(byte[] ts)
    {
        return ts[0];
    }

    /**
     * Reads the 4 bytes after the type byte as a big-endian int, so ti needs at least 5 bytes.
     */
    public static int getValueFromTypeInt(byte[] ti)
    {
        byte[] i = new byte[4];
        System.arraycopy(ti, 1, i, 0, i.length);
        return TypeConvertor.byteArrayToInt(i);
    }

    /**
     * Emits version, result and extra text items in that order; an empty extra text is still sent,
     * with a length of 0.
     */
    private byte[] makeRes()
    {
        data = ByteOp.concat(makeTypeInt((byte) 1, mVersion.getVersion()), makeTypeByte((byte) 3, mRes),
                makeTypeString((byte) 4, mExtraText));
        Log.d(TAG, "make version res success. len:" + data.length);
        return data;
    }

    public static byte[] makeTypeByte(byte Type, byte Value)
    {
        byte[] b = new byte[2];
        b[0] = Type;
        b[1] = Value;
        return b;
    }

    public static byte[] makeTypeInt(byte Type, int Value)
    {
        byte[] i = TypeConvertor.intToByteArray(Value);
        byte[] ti = new byte[1 + i.length];
        ti[0] = Type;
        System.arraycopy(i, 0, ti, 1, i.length);
        return ti;
    }

    public static byte[] makeTypeLong(byte Type, long Value)
    {
        byte[] l = TypeConvertor.longToByteArray(Value);
        byte[] tl = new byte[1 + l.length];
        tl[0] = Type;
        System.arraycopy(l, 0, tl, 1, l.length);
        return tl;
    }

    /**
     * A null string is encoded as a zero-length item. The bytes come from the platform default
     * charset, and the length is their count, not the character count; "abc" gives {Type, 0, 3,
     * 'a', 'b', 'c'}.
     */
    public static byte[] makeTypeString(byte Type, String Str)
    {
        byte[] tsb = null;
        if (Str != null)
            tsb = Str.getBytes();
        else
            tsb = new byte[0];
        byte[] tsl = TypeConvertor.shortToByteArray((short) tsb.length);

        byte[] ts = new byte[1 + tsl.length + tsb.length];
        ts[0] = Type;
        System.arraycopy(tsl, 0, ts, 1, tsl.length);
        System.arraycopy(tsb, 0, ts, 1 + tsl.length, tsb.length);
        return ts;
    }

    /**
     * The text item is added only when the Version has non-null text, so a bare version yields
     * just the 5-byte item.
     */
    private byte[] makeVersion()
    {
        byte[] ver = VersionData.makeTypeInt((byte) 1, mVersion.getVersion());
        byte[] str = null;
        if (mVersion.getText() != null)
        {
            str = VersionData.makeTypeString((byte) 2, mVersion.getText());
        }
        
        if (str != null)
        {
            Log.d(TAG, "make: ver and text.");
            data = ByteOp.concat(ver, str);
        }
        else
        {
            Log.d(TAG, "make: version.");
            data = ver.clone();
        }

        Log.d(TAG, "make version data success. len:" + data.length);

        return data;
    }

    public byte getRes()
    {
        return mRes;
    }

    /**
     * Extra text of sub-code 4, set by the result constructor or by parseRes.
     */
    public String getTextJson()
    {
        return mExtraText;
    }

    public Version getVersion()
    {
        return mVersion;
    }

    /**
     * Walks d item by item, advancing i by each item's full size, so a later duplicate overwrites
     * an earlier value. Sub-code 2 is rejected here. An empty array succeeds without changing any
     * field. On failure, items read before the bad one have already been stored.
     */
    public int parseRes(byte[] d)
    {
        int i = 0;
        while(i < d.length)
        {
            byte subCode = d[i];
            Log.d(TAG, "subcode:" + subCode);
            switch(subCode)
            {
            case 1:
                Log.d(TAG, "to parse version, i:"+i);
                // Each bound check runs before its copy so reads stay inside d; a version item at
                // i = 3 needs d.length of at least 8.
                if (i + 1 + 4 > d.length)
                {
                    Log.e(TAG, "data length error during parsing version");
                    return -1;
                }
                byte[] vByte = new byte[4];
                System.arraycopy(d, i+1, vByte, 0, 4);
                int ver = TypeConvertor.byteArrayToInt(vByte);
                Log.d(TAG, "version:"+ver);
                mVersion.setVersion(ver);
                i += (1+4);
                break;
    
            case 3:
                Log.d(TAG, "to parse version res, i:"+i);
                if (i + 1 + 1 > d.length)
                {
                    Log.e(TAG, "data length error during parsing version res");
                    return -1;
                }
                byte[] resByte = new byte[1];
                System.arraycopy(d, i+1, resByte, 0, 1);
                byte res = resByte[0];
                Log.d(TAG, "res:"+res);
                mRes = res;
                i += (1+1);
                break;
    
            case 4:
                Log.d(TAG, "to parse extra text, i:"+i);                
                if (i + 1 + 2 > d.length)
                {
                    Log.e(TAG, "data length error during parsing extra text");
                    return -1;
                }
                byte[] lenByte = new byte[2];
                System.arraycopy(d, i+1, lenByte, 0, 2);
                short len = TypeConvertor.byteArrayToShort(lenByte);
                // A length with its top bit set decodes as negative and is rejected before the
                // array is allocated.
                if (len < 0)
                {
                    Log.e(TAG, "invalid data length error during parsing extra text");
                    return -1;
                }
                if (i + 1 + 2 + len > d.length)
                {
                    Log.e(TAG, "data length error during parsing extra text");
                    return -1;
                }
                byte[] etByte = new byte[len];
                System.arraycopy(d, i+1+2, etByte, 0, len);
                String etStr = new String(etByte);
                mExtraText = etStr;
                i += (1 + 2 + len);
                break;
    
            default:
                Log.e(TAG, "subcode error");
                return -1;
            }
        }
        
        Log.d(TAG, "parse version data success.");
        return 0;
    }

    /**
     * Follows the same walk as parseRes but accepts only sub-codes 1 and 2, writing both into
     * mVersion. Earlier items stay stored when a later one fails.
     */
    public int parseVersion(byte[] d)
    {
        int i = 0;
        while(i < d.length)
        {
            byte subCode = d[i];
            Log.d(TAG, "subcode:" + subCode);
            switch(subCode)
            {
            case 1:
                Log.d(TAG, "to parse version, i:"+i);
                if (i + 1 + 4 > d.length)
                {
                    Log.e(TAG, "data length error during parsing version");
                    return -1;
                }
                byte[] verByte = new byte[4];
                System.arraycopy(d, i+1, verByte, 0, 4);
                int ver = TypeConvertor.byteArrayToInt(verByte);
                Log.d(TAG, "version:"+ver);

                mVersion.setVersion(ver);
                i += (1 + 4);
                break;
    
            case 2:
                Log.d(TAG, "to parse version text, i:"+i);
                if (i + 1 + 2 > d.length)
                {
                    Log.e(TAG, "data length error during parsing version text");
                    return -1;
                }
                byte[] lenByte = new byte[2];
                System.arraycopy(d, i+1, lenByte, 0, 2);
                short len = TypeConvertor.byteArrayToShort(lenByte);
                Log.d(TAG, "ver text len:"+len);
                i += (3); // subcode and length is three byte together.
                if(len < 0)
                {
                    Log.e(TAG, "invalid data length error during parsing version text");
                    return -1;
                }
                // i already points past the 3-byte prefix here, so the check is i + len; for
                // example i = 8 with len 4 needs 12 bytes.
                if(i+len > d.length)
                {
                    Log.e(TAG, "data length error during parsing version text");
                    return -1;
                }
                byte[] txtByte = new byte[len];
                System.arraycopy(d, i, txtByte, 0, len);
                String txtStr = new String(txtByte);
                mVersion.setText(txtStr);
                i += len;
                break;
    
            default:
                Log.e(TAG, "subcode error");
                return -1;
            }
        }
        
        Log.d(TAG, "parse version data success.");
        return 0;
    }
}
