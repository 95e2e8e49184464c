/*
 * Holds the byte codes, lengths and JSON key strings of a framed TCP/UDP message protocol, and has
 * no logic of its own. Each message starts with a 3-byte header that gives a root message type and
 * the body length. The root type then selects which family of command, type and result codes
 * applies to the body. Values are unique only inside their own family, so 0x04, for example, is a
 * root type, an auth result and a photo show code, and a reader must know the family before
 * reading the byte.
 */
package com.evlerio.airkan.common;

public class AirkanDef
{
    /**
     * TCP/UDP protocol:
     * header + body
     * Header
     * 1 byte: body's payload type
     * 2 byte: body's payload length
     */

    // constant values
    public static final short AIRKAN_HDR_LEN = 3;
    /**
     * Declared as a short, and 1500 is far below the 65535 that the 2-byte length field can carry.
     */
    public static final short AIRKAN_MAX_LEN = 1500;

    // general message root type value
    public static final byte AIRKAN_MSG_TYPE_LOCAL = (byte)0xFE;       // local service command
    /**
     * These root types are positive bytes, unlike the 0xFE above, which the cast turns into -2. An
     * int of 254 read from a stream only equals AIRKAN_MSG_TYPE_LOCAL after it is cast to byte or
     * the constant is masked with 0xFF.
     */
    public static final byte AIRKAN_MSG_TYPE_AUTH = (byte)0x01;
    public static final byte AIRKAN_MSG_TYPE_HEARTBEAT = (byte)0x02;
    public static final byte AIRKAN_MSG_TYPE_PLAYCTRL = (byte)0x03;
    public static final byte AIRKAN_MSG_TYPE_RELEASE= (byte)0x04;
    public static final byte AIRKAN_MSG_TYPE_PHOTOCTRL= (byte)0x09;
    public static final byte AIRKAN_MSG_TYPE_VERSION= (byte)0x0a;

    // authentication result value
    public static final byte AIRKAN_AUTH_SUCCESS = (byte)0x04;
    /**
     * 0x04 and 0x05 have this meaning only inside an auth message, because 0x04 is also a root
     * type elsewhere.
     */
    public static final byte AIRKAN_AUTH_FAIL = (byte)0x05;

    // 0xFE : local service command type value
    public static final short LOCALCMD_HDR_LEN = 7;
    /**
     * LOCALCMD_HDR_LEN is 7, the same as PHOTOCTRL_HDR_LEN and PLAYCTRL_HDR_LEN, so the three
     * command families share one header size.
     */
    public static final byte LOCALCMD_CODE_SETNAME = (byte)0x01;
    public static final byte LOCALCMD_CODE_DISCONNECTED = (byte)0x02;
    public static final byte LOCALCMD_CODE_CLOSE = (byte)0x03;
    public static final byte LOCALCMD_CODE_DISCONNECTED_POST = (byte)0x04;

    // 0x04 : release message command type value
    public static final byte RELEASE_CODE_VIDEO = (byte)0x01;
    public static final byte RELEASE_CODE_PHOTO = (byte)0x02;

    // 0x09 : photo control message command type value
    public static final short PHOTOCTRL_HDR_LEN = 7;
    /**
     * Photo codes run from 0x01 to 0x0E with no gaps. PHOTOCTRL_CODE_MAX repeats the last code,
     * NEW_SHOW, so a code added after it needs MAX raised to match.
     */
    public static final byte   PHOTOCTRL_CODE_REQ                   = (byte)0x01;
    public static final byte   PHOTOCTRL_CODE_OFFER                 = (byte)0x02;
    public static final byte   PHOTOCTRL_CODE_PUSH_LIST             = (byte)0x03;
    public static final byte   PHOTOCTRL_CODE_SHOW                  = (byte)0x04;
    public static final byte   PHOTOCTRL_CODE_CLEAN_LIST            = (byte)0x05;
    public static final byte   PHOTOCTRL_CODE_RES                   = (byte)0x06;
    public static final byte   PHOTOCTRL_CODE_QUERY                 = (byte)0x07;
    public static final byte   PHOTOCTRL_CODE_QUERY_RESULT          = (byte)0x08;
    public static final byte   PHOTOCTRL_CODE_CLOSE                 = (byte)0x09;
    public static final byte   PHOTOCTRL_CODE_PULL                  = (byte)0x0A;
    public static final byte   PHOTOCTRL_CODE_VIEW_SYNC             = (byte)0x0B;
    public static final byte   PHOTOCTRL_CODE_ROTATE                = (byte)0x0C;
    public static final byte   PHOTOCTRL_CODE_BUILDHANDLEMAP        = (byte)0x0D;
    public static final byte   PHOTOCTRL_CODE_NEW_SHOW              = (byte)0x0E;
    public static final byte   PHOTOCTRL_CODE_MAX                   = (byte)0x0E;

    //show params type
    public static final byte   PHOTOCTRL_SHOW_MANUAL = (byte)0x01;
    public static final byte   PHOTOCTRL_SHOW_SLIDER = (byte)0x02;

    /* 
    *  json string key values
    */

    public static final String JSON_KEY_PHOTO_ID            ="Id";
    /**
     * These keys are case-sensitive JSON member names, and their casing varies ("Id",
     * "isLargePhoto", "MD5", "ALPHA"), so each one must be used exactly as written.
     */
    public static final String JSON_KEY_IS_LARGE            ="isLargePhoto";
    public static final String JSON_KEY_MD5                 ="MD5";
    public static final String JSON_KEY_X                   ="X";
    public static final String JSON_KEY_Y                   ="Y";
    public static final String JSON_KEY_W                   ="W";
    public static final String JSON_KEY_H                   ="H";
    public static final String JSON_KEY_ALPHA               = "ALPHA";
    public static final String JSON_KEY_ROTATION            = "ROTATION";
    public static final String JSON_KEY_FORMAT              = "format";
    public static final String JSON_KEY_IS_EXISTING         = "isExisting";
    public static final String JSON_KEY_HANDLE              = "Handle";
    public static final String JSON_KEY_DEVICEID            = "DeviceID";
    public static final String JSON_KEY_VERSION             = "Version";
    /**
     * This is the text "true", not a JSON boolean.
     */
    public static final String JSON_VALUE_TRUE              = "true";


    // 0x09 : photo control message command Query type value
    public static final byte   PHOTOCTRL_QUERY_HANDLE_HAS_FILE   = (byte)0x00;
    /**
     * Here 0x00 is the has-file case, so a zero byte is the positive outcome, as it is for
     * PHOTOCTRL_RES_SUCCESS.
     */
    public static final byte   PHOTOCTRL_QUERY_HANDLE_NO_FILE    = (byte)0x01;
    public static final byte   PHOTOCTRL_QUERY_HANDLE_ERROR      = (byte)0x02;

    // 0x09 : photo control message command Query type value
    public static final byte   PHOTOCTRL_QUERY_SHOW             = (byte)0x01;
    /**
     * QUERY_SHOW (0x01) and QUERY_SLIDERTYPE (0x03) interleave with the availability values 0x02
     * and 0x04 below, so none of these four bytes collide.
     */
    public static final byte   PHOTOCTRL_QUERY_SLIDERTYPE       = (byte)0x03;

    // 0x09 : photo control message availability check value
    public static final byte   PHOTOCTRL_CHECK_AVAILABILITY        = (byte)0x02;
    public static final byte   PHOTOCTRL_CHECK_AVAILABILITY_HANDLE = (byte)0x04;

    // 0x09 : photo control message show type change value
    public static final byte   PHOTOCTRL_SHOW_TYPE_CHANGED      = (byte)0x01;
    public static final byte   PHOTOCTRL_SHOW_TYPE_NOT_CHANGED  = (byte)0x02;

    // 0x09 : photo control message command RES type value
    public static final byte   PHOTOCTRL_RES_SUCCESS           = (byte)0x00;
    public static final byte   PHOTOCTRL_RES_ERROR             = (byte)0x01;
    public static final byte   PHOTOCTRL_RES_NO_FILE           = (byte)0x02;
    
    // 0x09 : photo control message command type value
    public static final byte   PHOTOCTRL_TYPE_HANDLE                 = (byte)0x0A;
    /**
     * These types start at 0x0A, while the group below uses 0x01 to 0x04, so the two groups never
     * overlap even though they share a comment.
     */
    public static final byte   PHOTOCTRL_TYPE_TITLE                  = (byte)0x0B;
    public static final byte   PHOTOCTRL_TYPE_SSTID                  = (byte)0x0C;
    public static final byte   PHOTOCTRL_TYPE_DEVICENAME             = (byte)0x0D;
    public static final byte   PHOTOCTRL_TYPE_IP                     = (byte)0x0E;

    // 0x09 : photo control message command type value
    public static final byte   PHOTOCTRL_TYPE_PORT                 = (byte)0x01;
    public static final byte   PHOTOCTRL_TYPE_SCREEN_WIDTH         = (byte)0x02;
    public static final byte   PHOTOCTRL_TYPE_SCREEN_HEIGHT        = (byte)0x03;
    public static final byte   PHOTOCTRL_TYPE_SDK_VERSION          = (byte)0x04;

    // 0x0A : GENERAL message command type value
    public static final byte   VERSION_CODE_VER  = (byte)0x01;
    /**
     * The code values and the type values below both start at 0x01, so the two groups can be told
     * apart only by where the byte sits.
     */
    public static final byte   VERSION_CODE_RES  = (byte)0x02;

    // 0x0A : GENERAL message COMMAND's TYPE
    public static final byte   VERSION_TYPE_VER          = (byte)0x01;
    public static final byte   VERSION_TYPE_TEXT         = (byte)0x02;
    public static final byte   VERSION_TYPE_RES		  = (byte)0x03;
    public static final byte   VERSION_TYPE_EXTRATEXT	  = (byte)0x04;

    // 0x03 : play control message command type value
    public static final short PLAYCTRL_HDR_LEN = 7;
    public static final short PLAYCTRL_TYPEINT_LEN = 5;
    /**
     * Play codes run from 0x01 to 0x10 with no gaps. PLAYCTRL_CODE_MAX repeats the last code,
     * MUSIC_PLAY, so MAX must move with any code added after it.
     */
    public static final byte PLAYCTRL_CODE_PLAY= (byte)0x01;
    public static final byte PLAYCTRL_CODE_STOP= (byte)0x02;
    public static final byte PLAYCTRL_CODE_PAUSE= (byte)0x03;
    public static final byte PLAYCTRL_CODE_RESUME = (byte)0x04;
    public static final byte PLAYCTRL_CODE_SEEK = (byte)0x05;
    public static final byte PLAYCTRL_CODE_RESP = (byte)0x06;
    public static final byte PLAYCTRL_CODE_QUERY = (byte)0x07;
    public static final byte PLAYCTRL_CODE_QUERY_RESULT = (byte)0x08;
    public static final byte PLAYCTRL_CODE_REV_REQ = (byte)0x09;
    public static final byte PLAYCTRL_CODE_REV_REQ_ACK = (byte)0x0A;
    public static final byte PLAYCTRL_CODE_MULTI_PARA_URLS = (byte)0x0B;
    public static final byte PLAYCTRL_CODE_SET_RESOLUTION = (byte)0x0C;
    public static final byte PLAYCTRL_CODE_SET_PREFER_SOURCE = (byte)0x0D;
    public static final byte PLAYCTRL_CODE_SET_VOLUME = (byte)0x0E;
    public static final byte PLAYCTRL_CODE_INFORM = (byte)0x0F;
    public static final byte PLAYCTRL_CODE_MUSIC_PLAY = (byte)0x10;
    public static final byte PLAYCTRL_CODE_MAX = (byte)0x10;

    // 0x10 : music play order and play type value
    public static final byte PLAYCTRL_TYPE_MUSIC_PLAY_TYPE = (byte)0x0F;
	/**
	 * This is the same byte, 0x10, as PLAYCTRL_CODE_MUSIC_PLAY, but here it is a type value, not a
	 * command code.
	 */
	public static final byte PLAYCTRL_TYPE_MUSIC_PLAY_ORDER = (byte)0x10;
    // 0x10 : 传递歌曲播放所需参数
    public static final byte PLAYCTRL_TYPE_EXTRA_FOR_PLAY = (byte)0x13;

    // 0x03 : play control message STATUS command type value
    public static final byte PLAYCTRL_RES_SUCCESS = (byte)0x00;
    /**
     * 0x00 and 0x01 match PHOTOCTRL_RES_SUCCESS and PHOTOCTRL_RES_ERROR. From 0x02 on, the two
     * families differ: 0x02 is an invalid URL here but a missing file for photos.
     */
    public static final byte PLAYCTRL_RES_ERROR = (byte)0x01;
    public static final byte PLAYCTRL_RES_INVALIDURL = (byte)0x02;
    public static final byte PLAYCTRL_RES_INVALIDPOS= (byte)0x03;
	public static final byte PLAYCTRL_RES_NOPERMISSION= (byte)0x04;

    // 0x03 : play control message REV_REQ control item value
    public static final byte PLAYCTRL_REV_REQ_RESOLUTION = (byte)0x01;
    public static final byte PLAYCTRL_REV_REQ_MUSICCONTROL = (byte)0x02;
    
    // 0x03 : play control message command PLAY type value
    public static final byte PLAYCTRL_TYPE_LENGTH = (byte)0x01;
    /**
     * Play type values form one sequence: 0x01 to 0x0E in this group, then 0x0F to 0x13 for the
     * music entries above and below. No value is used twice, and the next free value is 0x14.
     */
    public static final byte PLAYCTRL_TYPE_POSITION = (byte)0x02;
    public static final byte PLAYCTRL_TYPE_URL = (byte)0x03;
    public static final byte PLAYCTRL_TYPE_TITLE = (byte)0x04;
    public static final byte PLAYCTRL_TYPE_RES_URLS = (byte)0x05;
    public static final byte PLAYCTRL_TYPE_EVLERIO_VIDEO_INFO = (byte)0x06;
	public static final byte PLAYCTRL_TYPE_PLAYSTATUS = (byte)0x07;
    public static final byte PLAYCTRL_TYPE_RESOLUTION = (byte)0x08;
    public static final byte PLAYCTRL_TYPE_SOURCE = (byte)0x09;
    public static final byte PLAYCTRL_TYPE_MEDIAID= (byte)0x0A;
    public static final byte PLAYCTRL_TYPE_CI = (byte)0x0B;
    public static final byte PLAYCTRL_TYPE_VOLUME = (byte)0x0C;
	public static final byte PLAYCTRL_TYPE_SP_PARAMETERS= (byte)0x0D;
	public static final byte PLAYCTRL_TYPE_DEVICENAME = (byte)0x0E;
    // 0x10 : music metadata type value
    public static final byte PLAYCTRL_TYPE_MUSIC_METADATA = (byte)0x12;

    // 0x10 : 歌曲编辑类型
    public static final byte PLAYCTRL_TYPE_MUSIC_EDIT = (byte)0x11;
    
}
