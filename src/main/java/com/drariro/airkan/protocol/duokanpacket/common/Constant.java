/*
 * Gathers the string keys, port numbers, delays, counts and small byte or int codes shared by the
 * Airkan code, as static final fields with no methods or state. String fields are key names looked
 * up in key/value data, except AIRKAN_MUSIC_VERSION, HTTP_PATH and the photo text names, which are
 * values or field names. Some keys hold the same text, so two constant names can reach one entry.
 */
package com.drariro.airkan.protocol.duokanpacket.common;

/**
 * 常量类， key值的定义
 *
 */
public class Constant {
    // 服务器地址key
    public static final String SERVER_ADDRESS = "server_address";
    // 平台key
    public static final String PLATFORM = "platform_id";
    // 传感器key
    public static final String SENSOR = "sensor";
    //服务端口
    public static final int SERVER_PORT = 6088;
    //check的port
    public static final int SERVER_PORT_CHECK = 6087;

    //控制端的端口
    public static final int RC_SERVER_PORT = 6091;

    //传感器服务的端口
    public static final int SENSOR_SERVER_PORT = 6092;

    //音乐版本
    public static final String MUSIC_VERSION_KEY = "music_version";
    /**
     * RC_PROT_VER and AIRKAN_PROT_VER both hold "protver", and both TEXT keys hold "prottext", so
     * either name reads and writes the same key.
     */
    public static final String RC_PROT_VER = "protver";
    public static final String RC_PROT_TEXT = "prottext";
    public static final String AIRKAN_PROT_VER= "protver";
    public static final String AIRKAN_PROT_TEXT= "prottext";

    /**
     * Same text as AIRKAN_SDP_JSON_MAC ("mac"), so both names address one key.
     */
    public static final String AIRKAN_SERVER_MAC = "mac";
    /**
     * A version value rather than a key, unlike MUSIC_VERSION_KEY above.
     */
    public static final String AIRKAN_MUSIC_VERSION = "1.0";

    // airkan json key
    public static final String AIRKAN_SDP_JSON_NAME = "name";
    public static final String AIRKAN_SDP_JSON_PORT = "port";
    public static final String AIRKAN_SDP_JSON_IP = "ip";
    public static final String AIRKAN_SDP_JSON_TYPE = "type";
    public static final String AIRKAN_SDP_JSON_MAC = "mac";
    public static final String AIRKAN_SDP_JSON_EXTRATEXT = "extraText";



    // 设备包信息
    public static final String DEVICE_HOST_KEY = "host";
    public static final String DEVICE_MANUF_KEY = "manuf";
    public static final String DEVICE_MODEL_KEY = "model";

    // 启动音乐/视频/图片推送服务的延迟 unit ms
    public static final int SERVICE_START_DELAY = 10 * 1000;

    /**
     * NULL is -1, outside the 0 to 2 range used by the real service types, so it can't be mistaken
     * for one.
     */
    public static final int SERVICE_TYPE_NULL = -1;
    public static final int SERVICE_TYPE_VIDEO = 0;
    public static final int SERVICE_TYPE_PHOTO = 1;
    public static final int SERVICE_TYPE_MUSIC = 2;

    //photo txt 字段
    public static final String PHOTO_TXT_NAME_SCREEN_HEIGTH = "scrnh";
    public static final String PHOTO_TXT_NAME_SCREEN_WIDTH = "scrnw";

    public static final String PHOTO_TXT_NAME_PORT = "photoport";

    public static final int PHOTO_TCP_PORT = 6089;

    /**
     * Formats run 0 to 4, with 0 meaning no format.
     */
    public static final byte FORMAT_NULL = 0;
    public static final byte FORMAT_Image = 1;
    public static final byte FORMAT_GIF = 2;
    public static final byte FORMAT_Video = 3;
    public static final byte FORMAT_XMFSBS = 4;

    /**
     * Same values as AirkanDef's PHOTOCTRL_SHOW_MANUAL and PHOTOCTRL_SHOW_SLIDER; keep both in
     * step.
     */
    public static final byte PHOTOCTRL_SHOW_MANUAL = 1;
    public static final byte PHOTOCTRL_SHOW_SLIDER = 2;

    public static final String HTTP_PATH = ".airkan";
    public static final int HTTP_PORT = 0;

    //切歌顺序
    public static final byte MUSIC_REVERSE_NEXT = 0;
    /**
     * Switch codes run 0 to 5, with one value for each direction and for each automatic or manual
     * trigger.
     */
    public static final byte MUSIC_REVERSE_PREVIOUS = 1;
    public static final byte MUSIC_REVERSE_AUTO_NEXT = 2;
    public static final byte MUSIC_REVERSE_MANUAL_NEXT = 3;
    public static final byte MUSIC_REVERSE_AUTO_PREVIOUS = 4;
    public static final byte MUSIC_REVERSE_MANUAL_PREVIOUS = 5;

    //切歌停止状态
    public static final int MUSIC_REVERSE_FLAG_AUTOSTOPPED= 0;//自动停止状态
    /**
     * The two stop flags take 0 for automatic and 1 for manual.
     */
    public static final int MUSIC_REVERSE_FLAG_MANUALSTOPPED = 1;//手动停止状态

    // 重新绑定的次数
    public static final int BIND_TRY_COUNT = 20;
    public static final int BIND_TRY_TIMEOUT = 1000;

    // 视频分辨率
    public static final byte VIDEO_RESLOLUTION_AUTO = 4;
    /**
     * Resolutions use SD 1, HD 2, SHD 3 and AUTO 4, and MAX also equals 4, so AUTO sits at the top
     * of the 1..4 range.
     */
    public static final byte VIDEO_RESLOLUTION_HD = 2;
    public static final byte VIDEO_RESLOLUTION_SHD = 3;
    public static final byte VIDEO_RESLOLUTION_SD = 1;
    public static final byte VIDEO_RESLOLUTION_MAX = 4;

    // 音量 0-100
    public static final byte VOLUME_BYTE_MAX = 100;
    public static final byte VOLUME_BYTE_MIN = 0;
    public static final byte VOLUME_BYTE_MAX_SECOND = 96;
    /**
     * The value of float volume, transformed from byte
     */
    public static final float VOLUME_FLOAT_MIN = 0.0f;
    public static final float VOLUME_FLOAT_MAX = 1.0f;

    public static final byte VIDEO_SOURCE_AUTO = 0x00; //播放源自动


}
