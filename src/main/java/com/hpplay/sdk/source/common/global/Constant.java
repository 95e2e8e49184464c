/*
 * Shared constants for the sending side: protocol version strings, reply JSON keys, numeric codes
 * for auth results, connection, creation, link, encryption and media types, and receiver version
 * thresholds. Each is a static final String, char or int with a constant value, so Java inlines it
 * into any class that reads it, and a changed value needs those classes recompiled.
 */
package com.hpplay.sdk.source.common.global;

public class Constant {
    public static final String AUTH_PROTOCOL_VER = "3.1";
    public static final String AD_PROTOCOL_VER = "3.0";
    public static final String QRCODE_PARESER_PROTOCOL = "2.0";
    public static final String DATAREPORT_PROTOCOL_VER = "2.1";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MSG = "msg";
    public static final String KEY_DATA = "data";
    public static final String KEY_MAC = "mac_";
    public static final String SIGN_OAID = "oaid_";
    public static final String KEY_CT = "ygp73gbu";

    public static final String KEY_SESSION_ID = "key_session_id";
    public static final String VALUE_SUCCESS = "success";
    public static final String SOURCE_TYPE_ANDROID = "100";
    // 公开版启动参数 key 值
    public static final String KEY_IS_SYSTEM_APP = "is_system_app";

    public static final int AUTH_SUCCESS = 1;
    public static final int AUTH_ERROR = -1;

    public static final int CONNECT_TYPE_TCP = 0;
    public static final int CONNECT_TYPE_HTTP = 1;

    /**
     * The creation types run from 1 to 7 with distinct values, so they can serve as switch case
     * labels.
     */
    public static final int CREATE_TYPE_BROADCAST = 1;
    public static final int CREATE_TYPE_QRCODE = 2;
    public static final int CREATE_TYPE_LOCAL_CACHE = 3;
    public static final int CREATE_TYPE_REMOTE_CACHE = 4;

    public static final int CREATE_TYPE_PIN_CODE = 5;
    public static final int CREATE_TYPE_CONFERENCE = 6;
    public static final int CREATE_TYPE_IP_PORT = 7;

    /**
     * NONE sits at -2500, far from the positive link codes, so it cannot be mistaken for a real
     * link type; codes 2 and 6 are unused here.
     */
    public static final int LINK_TYPE_NONE = -2500;
    public static final int LINK_TYPE_LELINK = 1;
    public static final int LINK_TYPE_DLNA = 3;
    public static final int LINK_TYPE_PUBLIC = 4;
    public static final int LINK_TYPE_NEW_LELINK = 5;
    public static final int LINK_TYPE_YOUME_CLOUDMIRROR = 7;

    /**
     * The encryption modes are Strings, not ints, so compare them with equals rather than ==.
     */
    public static final String ENCRYPT_NORMAL = "0";
    public static final String ENCRYPT_FIXED_CODE = "1";
    public static final String ENCRYPT_RANDOM_CODE = "2";

    public static final int MIME_TYPE_AUDIO = 101;
    public static final int MIME_TYPE_VIDEO = 102;
    public static final int MIME_TYPE_PICTURE = 103;
    public static final int MIME_TYPE_PPT = 104;

    public static final String DEBUG_FILE_NAME = "lebo_debug";

    public static final String VER_3RD_MONITOR_PROTOCOL = "1.0";
    // 用于标识当前的连接是普通的非加密连接
    public static final String CONNCTION_NORMAL = "0";
    // 用于标识当前的连接是ed25519加密传输连接
    public static final String CONNCTION_ENCRYPT_ED25519 = "1";
    // 用于标识当前的连接是编解码加密传输连接
    public static final String CONNCTION_ENCRYPT_SCREENCODE = "2";
    public static final String SUPPORT_NEW_LELINK_PROTOCOL_VERSION_NUM = "5.5";

    /**
     * This is a char, unlike the other version values, so it can only be compared with a single
     * character.
     */
    public static final char PHOENIX_START_VERSION_NUM = '6';
    public static final String SUPPORT_LOW_RECEIVER_APK_VERSION_NUM = "5.0";
    /**
     * Used as a prefix, "3." matches "3.2" but not "30.1", because the dot is part of the value.
     */
    public static final String SUPPORT_LOW_RECEIVER_APK_VERSION_NUM_1 = "3.";
    public static final String SUPPORT_HAISENSE_VERSION_NUM = "5.3.2.9";
    public static final String SUPPORT_DANGBEI_APP_VERSION_NUM1 = "5.0.1.6";
    public static final String SUPPORT_DANGBEI_APP_VERSION_NUM2 = "5.2.1.1";
    public static final String NEW_LELINK_VV = "2";
    public static final String NEW_LELINK_TEST_VV = "1";

    /**
     * The value keeps the colon that ends an HTTP header name.
     */
    public static final String CONTENT_LENGTH = "Content-Length:";
}
