/*
 * Holds the shared values of the airkan code: TCP and UDP port numbers, mDNS service types, the
 * keys of key=value text fields, broadcast action strings, and small numeric codes for playback,
 * volume, video, photo and statistics. Every member is a public static final compile-time
 * constant, so code that uses one has its value built in, and a change here needs those users
 * recompiled. MdnsExtraData matches its text fields against these keys ignoring case. Where two
 * keys share a string, such as "mac" or "protver", the branch its parse checks first is the one
 * that reads the field.
 */
package com.evlerio.airkan.common;

public class Constant {

    /**
     * Main server port; MdnsExtraData.parse resets its airkan port to this before reading any
     * serverport field.
     */
    public static final int SERVER_PORT = 6088;
    /**
     * Derived as one below the main port, 6088 - 1 = 6087, so changing SERVER_PORT moves this port
     * too.
     */
    public static final int SERVER_PORT_CHECK = SERVER_PORT -1;

    /**
     * Photo port, 6089; parse uses it as the default photo send port when the text has no
     * photoport field.
     */
    public static final int PHOTO_TCP_PORT = 6089;
    /* RC server port */
    public static final int RC_SERVER_PORT = 6091;
    /* sensor server port */
    public static final int SENSOR_SERVER_PORT = 6092;
    /* UDT ports */
    public static final int UDT_TCP_PORT = 6093;
    public static final int UDT_UDP_PORT = 6094;

    /* UDT protocol IDs */
    public static final int UDT_AIRKAN_ID = 128;
    /**
     * With UDT_AIRKAN_ID these IDs run from 128 to 131, all above 127. Cast to a Java byte they
     * become -128 to -125, so a reader of a byte field must mask with 0xFF to get them back.
     */
    public static final int UDT_RC_ID = 129;
    public static final int UDT_AIRPLAY_ID = 130;
    public static final int UDT_AIRTUNE_ID = 131;

    public static final String SONY_ID = "YOUR_SONY_APP_ID";

    /*mitv assistant's appid*/
    public static final String MITV_ASSISTANT_ID = "YOUR_MITV_ASSISTANT_APP_ID";

    /*mitv assistant ios * appid*/
    public static final String MITV_ASSISTANT_IOS_ID = "YOUR_MITV_ASSISTANT_IOS_APP_ID";

    /*The http port*/
    public static final int HTTP_PORT = 0;

    public static final String HTTP_PATH = ".airkan";

    public static final String AIRKAN_PORT_VALUE_ACTION = "com.evlerio.airkan.action.PORT_VALUE";

    /*ADB port*/
    public static final int ADB_PORT = 5555;

    /* mDNS extra text keys */
    public static final String RESOURCE_ID = "rid";
    public static final String DEVICE_MANUF_KEY = "manuf";
    public static final String DEVICE_MODEL_KEY = "model";
    public static final String DEVICE_HOST_KEY = "host";

    public static final String AIRKAN_PORT_CHANGED_ACTION = "com.evlerio.airkan.action.PORT_CHANGED";
    /**
     * Same string as AIRKAN_SDP_JSON_MAC; parse reads a "mac" field into its box MAC.
     */
    public static final String AIRKAN_SERVER_MAC = "mac";
    /**
     * Same string as RC_PROT_VER. Since parse tests RC_PROT_VER, a "protver" field always goes to
     * the remote protocol version.
     */
    public static final String AIRKAN_PROT_VER = "protver";
    public static final String AIRKAN_PROT_TEXT = "prottext";
    public static final String AIRKAN_SDP_JSON_IP = "ip";
    public static final String AIRKAN_SDP_JSON_PORT = "port";
    public static final String AIRKAN_SDP_JSON_TYPE = "type";
    public static final String AIRKAN_SDP_JSON_MAC = "mac";
    public static final String AIRKAN_SDP_JSON_NAME = "name";
    public static final String AIRKAN_SDP_JSON_EXTRATEXT = "extraText";

    /*
     * Airkan protocol version related strings
     */
    public static final String AIRKAN_TXT_NAME_PORT = "serverport";
    public static final String AIRKAN_TXT_HTTP_PORT = "httpport";
    public static final String AIRKAN_TXT_UDP_PORT = "udpport";
    public static final String AIRKAN_TXT_CHECK_PORT = "checkport";
    public static final String AIRKAN_TXT_RC_PORT = "rcport";
    public static final String RC_PROT_VER = "protver";
    /**
     * parse accepts a prottext field only after a protver field in the same text, and returns
     * false when prottext comes first.
     */
    public static final String RC_PROT_TEXT = "prottext";
    /**
     * Key of the photo port field; parse stores its value as the photo send port.
     */
    public static final String PHOTO_TXT_NAME_PORT = "photoport";

    public static final String MITVOS_VERSION = "miversion";

    public static final String VIDEO_PLAY_ACTION = "com.evlerio.airkan.action.PLAY";

    public static final String PHOTO_PLAY_ACTION = "evlerio.airkan.tvbox.PHOTO";

    /**
     * Screen size keys; parse falls back to 1280 by 720 when they are absent.
     */
    public static final String PHOTO_TXT_NAME_SCREEN_WIDTH = "scrnw";
    public static final String PHOTO_TXT_NAME_SCREEN_HEIGTH = "scrnh";

    /* mdns extra data */
    public static final String AIRKAN_VIRTUAL_LINK_TOKEN = "virtuallink";
    public static final String AIRKAN_VIRTUAL_LINK_URI = "http://dkvirtualmilink";
    public static final String PLATFORM = "platform_id";
    public static final String SERVER_ADDRESS = "server_address";
    public static final String MUSIC_VERSION_KEY = "music_version";
    /**
     * isSupportMusicService accepts only this exact string, so "1.00" or "1" counts as
     * unsupported.
     */
    public static final String AIRKAN_MUSIC_VERSION = "1.0";
    public static final String SENSOR = "sensor";
    public static final String REDIRECT_PLATEFORM_ID = "rpid";
    public static final String USING_MAC = "usingmac";
    /**
     * parse treats the screen as on when this field is absent, and otherwise only when its value
     * is the integer 1.
     */
    public static final String IS_SCREEN_ON = "isScrOn";
    public static final String ACTIVE_MAC = "amac";
    public static final String AP_MAC = "apmac";
    public static final String CONTENT_OPERATOR = "operator";
    /**
     * A fresh MdnsExtraData keeps -1 for wol when no field with this key is read.
     */
    public static final String WOL_SUPPORT = "wol";

    /* mdns */
    public static final String DRARIRO_DEVICE_TYPE_AIRKAN = "_airkan._tcp.local.";
    public static final String DRARIRO_DEVICE_TYPE_AIRPLAY = "_airplay._tcp.local.";
    public static final String DRARIRO_DEVICE_TYPE_AIRPLAY_RAOP = "_raop._tcp.local.";
    public static final String DRARIRO_DEVICE_TYPE_RC = "_rc._tcp.local.";
    public static final String DRARIRO_DEVICE_TYPE_ADB = "_adb._airkan.";
    public static final String DRARIRO_DEVICE_TYPE_AIRPLAY_B = "_airplay._tcp.";
    public static final String DRARIRO_DEVICE_TYPE_AIRPLAY_RAOP_B = "_raop._tcp.";

    /**
     * Same string as the connectivity change broadcast action of Android's ConnectivityManager.
     */
    public static final String CONNECTIVITY_CHANGED_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_DEVICE_NAME_CHANGED = "com.evlerio.duokantv.DEVICE_NAME_CHANGED";

    /*1 minute for cycle*/
    public static final int DRARIRO_SECURITY_ACTIVITY_SHOW_TIMER = (1 * 60);

    public static final int DRARIRO_SECURITY_WAIT_SINGLE_TIMER = 300;
    /**
     * Number of waits of DRARIRO_SECURITY_WAIT_SINGLE_TIMER that fill one show cycle: 60 * 1000 /
     * 300 = 200. Integer division drops any remainder if the timers change.
     */
    public static final int DRARIRO_SECURITY_WAIT_LOOPS = DRARIRO_SECURITY_ACTIVITY_SHOW_TIMER * 1000 / DRARIRO_SECURITY_WAIT_SINGLE_TIMER;

    /* resource id constants*/
    public static final int RESOURCE_ID_LENGTH = 32;
    /**
     * Marker for "no resource ID". parse puts it back at the start of each run, so getRID returns
     * it when the text has no rid field.
     */
    public static final String RESOURCE_ID_INVALIDE = "-1";
    public static final String RESOURCE_ID_FILE = "/data/duokancache/MQTT/userdata";

    public static final String PERSIST_RESOURCE_ID_FILE = "/persist/MQTT/userdata";

    public static final String MUSIC_PLAY_ACTION = "com.evlerio.airkan.action.PLAY_MUSIC";
    /**
     * Among these four codes the low bit is 1 for the manual ones (3, 5) and 0 for the auto ones
     * (2, 4), the same 0 and 1 as the stopped flags below.
     */
    public static final byte MUSIC_REVERSE_AUTO_NEXT = 0x2;
    public static final byte MUSIC_REVERSE_AUTO_PREVIOUS = 0x4;
    public static final byte MUSIC_REVERSE_MANUAL_NEXT = 0x3;
    public static final byte MUSIC_REVERSE_MANUAL_PREVIOUS = 0x5;

    /**
     * The plain next and previous codes, 0 and 1, lie below the auto and manual codes, so all six
     * byte values are distinct.
     */
    public static final byte MUSIC_REVERSE_NEXT = 0x0;
    public static final byte MUSIC_REVERSE_PREVIOUS = 0x1;

    public static final int MUSIC_REVERSE_FLAG_AUTOSTOPPED = 0;
    public static final int MUSIC_REVERSE_FLAG_MANUALSTOPPED = 1;


    // volume range
    public static final byte VOLUME_BYTE_MAX = 0x64;

    /**
     * VOLUME_BYTE_MAX above is 0x64, which is 100, and this one is 96. Both fit in a signed byte,
     * whose top value is 127.
     */
    public static final byte VOLUME_BYTE_MAX_SECOND = 0x60;

    public static final byte VOLUME_BYTE_MIN = 0x0;
    public static final float VOLUME_FLOAT_MAX = 1.0f;
    public static final float VOLUME_FLOAT_MIN = 0.0f;

    //photo related
    public static final int SERVICE_TYPE_VIDEO = 0;
    public static final int SERVICE_TYPE_PHOTO = 1;
    public static final int SERVICE_TYPE_MUSIC = 2;
    /**
     * Lies outside the 0 to 2 range of the service types, so it can't be taken for video, photo or
     * music.
     */
    public static final int SERVICE_TYPE_NULL = -1;
    public static final byte PHOTOCTRL_SHOW_MANUAL = 1;
    public static final byte PHOTOCTRL_SHOW_SLIDER =2;

    //video related
    public static final byte VIDEO_SOURCE_AUTO = 0;
    public static final byte VIDEO_RESLOLUTION_SD = 1;
    public static final byte VIDEO_RESLOLUTION_HD = 2;
    public static final byte VIDEO_RESLOLUTION_SHD = 3;
    public static final byte VIDEO_RESLOLUTION_AUTO = 4;
    /**
     * Same value as VIDEO_RESLOLUTION_AUTO, so a check against this maximum lets 0 to 4 through,
     * AUTO included.
     */
    public static final byte VIDEO_RESLOLUTION_MAX= 4;

    /**
     * Compared as an integer version; the same integer form is announced as the drariro protocol
     * version in mDNS text.
     */
    public static final int FEATURE_VERSION_MODIFY_DEVICE_NAME = 0x1000118;
    /**
     * Ping count and interval; together they come to 15 × 200 = 3000 in the interval's unit.
     */
    public static final int FEATURE_WOL_PING_TIMES = 15;
    public static final int FEATURE_WOL_PING_INTERVAL = 200;

    // version for reset deviceinfo
    public static final int FEATURE_VERSION_GET_CLEAN_INFO = 0x1000119;

    public static final String WOL_ENABLE_SETTINGS = "com.xiaomi.mitv.settings.WOL";

    public static final String FEATURE_WOL_WIFI = "mitv.network.wol.wifi";
    public static final String FEATURE_WOL_ETHERNET = "mitv.network.wol.ethernet";
    public static final String FEATURE_VOICEC_COMPATIBLE = "mitv.hardware.voicerc.compatible";
    public static final String FEATURE_VOICEC_DEFAULT = "mitv.hardware.voicerc.default";

    /**
     * 20000 is numerically the same as BIND_TRY_COUNT × BIND_TRY_TIMEOUT = 20 × 1000.
     */
    public static final int SERVICE_START_DELAY = 20000;
    public static final int BIND_TRY_COUNT = 20;
    public static final int BIND_TRY_TIMEOUT = 1 * 1000;

    /**
     * These statistic kinds start at 1, as do the protocol types below, so 0 belongs to neither
     * set.
     */
    public static final int STATISTICS_TYPE_QUERY = 1;
    public static final int STATISTICS_TYPE_CONNECTED = 2;
    public static final int STATISTICS_TYPE_REMOTE = 3;

    // type for statistics the connections
    public static final int STATISTICS_PROTOCOL_TYPE_AIRPLAY = 1;
    public static final int STATISTICS_PROTOCOL_TYPE_AIRKAN = 2;
    public static final int STATISTICS_PROTOCOL_TYPE_DLNA = 3;
    public static final int STATISTICS_PROTOCOL_TYPE_RC = 4;
    public static final int STATISTICS_PROTOCOL_TYPE_HTTP = 5;
    public static final int STATISTICS_PROTOCOL_TYPE_UDT = 6;
    public static final int STATISTICS_PROTOCOL_TYPE_WOL = 7;

    public static final int STATISTICS_SERIAL_NUMBER = 39;

    //support voice control or not
    public static final String VC_SUPPORT ="VC";

    /**
     * Key of the capabilities text field; parse stores its value as a raw string without checking
     * it.
     */
    public static final String CAPABILITIES = "CP";

    /**
     * 0x28 is 40 in decimal.
     */
    public static final int TIMES_NEVER_DISPALY_AGAIN = 0x28;
    /*cl pic format*/
    public static final byte FORMAT_NULL = 0x0;
    /**
     * Format codes run from 1 to 4 here; FORMAT_NULL above is 0.
     */
    public static final byte FORMAT_Image = 0x1;
    public static final byte FORMAT_GIF = 0x2;
    public static final byte FORMAT_Video = 0x3;
    public static final byte FORMAT_XMFSBS = 0x4;

    /**
     * Highest fixed port in this class. Together the fixed ports take 6087 to 6095, leaving only
     * 6090 free in that span.
     */
    public static final int DRARIRO_WEB_HTTP_SERVER_PORT = 6095;

}
