/*
 * Holds the numeric vocabulary of the Airkan packet protocol as static final byte and short
 * constants, with no methods or state. The constants are grouped by name prefix into message
 * types, per-type operation codes, field type tags, result codes and header lengths for the
 * general packet and for the local, photo and play-control packets. Many groups reuse the same
 * small numbers, so a value only means something next to the group it is read against.
 */
package com.drariro.airkan.protocol.duokanpacket.common;

public class AirkanDef {
    // 包头部长度
    public static final short AIRKAN_HDR_LEN = 3;
    // 包最大长度
    public static final short AIRKAN_MAX_LEN = 1500;
    // 本地cmd的包头长度
    public static final short LOCALCMD_HDR_LEN = 7;
    /**
     * Message types are signed Java bytes: 1 to 4, then 9 and 0x0a (10), with LOCAL at -2, which
     * is 0xFE as an unsigned byte, so no two message types share a value.
     */
    public static final byte AIRKAN_MSG_TYPE_AUTH = 1;
    // 心跳 无数据 network
    public static final byte AIRKAN_MSG_TYPE_HEARTBEAT = 2;
    // 控制 播放 /停止/ 暂停 /恢复 /快进 /播放数据返回
    public static final byte AIRKAN_MSG_TYPE_PLAYCTRL = 3;
    // 释放connectiong data
    public static final byte AIRKAN_MSG_TYPE_RELEASE = 4;
    // 图片异步推送的。
    public static final byte AIRKAN_MSG_TYPE_PHOTOCTRL = 9;
    // 本地类型的消息
    public static final byte AIRKAN_MSG_TYPE_LOCAL = -2;
    // 版本信息
    public static final byte AIRKAN_MSG_TYPE_VERSION = 0x0a;

    /**
     * The auth results 4 and 5 collide by number with other groups, such as
     * AIRKAN_MSG_TYPE_RELEASE (4), so compare them only where an auth result is expected.
     */
    public static final byte AIRKAN_AUTH_SUCCESS = 4;
    public static final byte AIRKAN_AUTH_FAIL = 5;
    /**
     * LOCAL CMD 下面的定义
     */
    public static final byte LOCALCMD_CODE_SETNAME = 1;
    /**
     * Local command codes run 1 to 4 with one value each.
     */
    public static final byte LOCALCMD_CODE_DISCONNECTED = 2;
    public static final byte LOCALCMD_CODE_CLOSE = 3;
    public static final byte LOCALCMD_CODE_DISCONNECTED_POST = 4;
    /**
     * LOCAL CMD 下面的定义结束
     */

    // 版本信息类型
    public static final byte VERSION_TYPE_VER = 1;
    public static final byte VERSION_TYPE_TEXT = 2;
    public static final byte VERSION_TYPE_RES = 3;
    // 额外文本
    public static final byte VERSION_TYPE_EXTRATEXT = 4;
    /**
     * The VERSION_TYPE_* tags (1 to 4) and the VERSION_CODE_* values (1 and 2) overlap, so
     * VERSION_TYPE_VER and VERSION_CODE_VER are both 1 and are told apart only by where they are
     * read.
     */
    public static final byte VERSION_CODE_VER = 0x01;
    public static final byte VERSION_CODE_RES = 0x02;

    /**
     * photo 控制码 定义
     */
    public static final short PHOTOCTRL_HDR_LEN = 7;

    /**
     * Photo control codes take one value each, from 0x01 up to 0x0c (ROTATE).
     */
    public static final byte PHOTOCTRL_CODE_REQ = 0x01;
    public static final byte PHOTOCTRL_CODE_OFFER = 0x02;
    public static final byte PHOTOCTRL_CODE_PUSH_LIST = 0x03;
    public static final byte PHOTOCTRL_CODE_SHOW = 0x04;
    public static final byte PHOTOCTRL_CODE_CLEAN_LIST = 0x05;

    public static final byte PHOTOCTRL_CODE_RES = 0x06;
    public static final byte PHOTOCTRL_CODE_QUERY = 0x07;
    public static final byte PHOTOCTRL_CODE_QUERY_RESULT = 0x08;
    public static final byte PHOTOCTRL_CODE_CLOSE = 0x09;
    // 拉取文件
    public static final byte PHOTOCTRL_CODE_PULL = 0x0a;
    public static final byte PHOTOCTRL_CODE_MAX = 0x0a;
    // 会话通知同步
    public static final byte PHOTOCTRL_CODE_VIEW_SYNC = 0x0b;
    // 旋转图片
    public static final byte PHOTOCTRL_CODE_ROTATE = 0x0c;
    // photo 数据类型
    public static final byte PHOTOCTRL_TYPE_PORT = 1;
    /**
     * Photo field tags use 1 to 3 for port and screen size, then 10 to 14 for handle, title, file
     * id, device name and ip.
     */
    public static final byte PHOTOCTRL_TYPE_SCREEN_WIDTH = 2;
    public static final byte PHOTOCTRL_TYPE_SCREEN_HEIGHT = 3;
    //文件句柄
    public static final byte PHOTOCTRL_TYPE_HANDLE = 10;
    // 标题
    public static final byte PHOTOCTRL_TYPE_TITLE = 11;
    // 文件ID
    public static final byte PHOTOCTRL_TYPE_SSTID = 12;
    // 设备名
    public static final byte PHOTOCTRL_TYPE_DEVICENAME = 13;
    // ip
    public static final byte PHOTOCTRL_TYPE_IP = 14;
    /**
     * auto: slider manual: traditional
     */
    public static final byte PHOTOCTRL_SHOW_MANUAL = 1;
    /**
     * Constant defines PHOTOCTRL_SHOW_MANUAL and PHOTOCTRL_SHOW_SLIDER with the same values 1 and
     * 2; a change here must be made there too or the two diverge.
     */
    public static final byte PHOTOCTRL_SHOW_SLIDER = 2;

    // 显示方式是否改变
    public static final byte PHOTOCTRL_SHOW_TYPE_CHANGED = 1;
    public static final byte PHOTOCTRL_SHOW_TYPE_NOT_CHANGED = 2;

    // 查询显示方式
    public static final byte PHOTOCTRL_QUERY_SHOW = 1;
    /**
     * QUERY_SHOW (1) and QUERY_SLIDERTYPE (3) interleave with the CHECK_AVAILABILITY values 2 and
     * 4 below, so the four together cover 1 to 4 with no repeat.
     */
    public static final byte PHOTOCTRL_QUERY_SLIDERTYPE = 3;

    // query handle
    public static final byte PHOTOCTRL_CHECK_AVAILABILITY = 2;
    public static final byte PHOTOCTRL_CHECK_AVAILABILITY_HANDLE = 4;

    // 查询状态
    public static final byte PHOTOCTRL_QUERY_HANDLE_NO_FILE = 1;
    /**
     * Here HAS_FILE is 0 and NO_FILE is 1, while the PHOTOCTRL_RES_* results put SUCCESS at 0 and
     * NO_FILE at 2, so the two sets can't be swapped for each other.
     */
    public static final byte PHOTOCTRL_QUERY_HANDLE_HAS_FILE = 0;
    public static final byte PHOTOCTRL_QUERY_HANDLE_ERROR = 2;
    public static final byte PHOTOCTRL_RES_SUCCESS = 0;
    public static final byte PHOTOCTRL_RES_ERROR= 1;
    public static final byte PHOTOCTRL_RES_NO_FILE = 2;

    /**
     * 播放控制类型定义
     */
    public static final short PLAYCTRL_HDR_LEN = 7;
    // 控制消息的 结构定义
    public static final byte PLAYCTRL_CODE_PLAY = 1;
    /**
     * Play control codes run 1 to 16 with one value each.
     */
    public static final byte PLAYCTRL_CODE_STOP = 2;
    public static final byte PLAYCTRL_CODE_PAUSE = 3;
    public static final byte PLAYCTRL_CODE_RESUME = 4;
    public static final byte PLAYCTRL_CODE_SEEK = 5;
    public static final byte PLAYCTRL_CODE_RESP = 6;
    public static final byte PLAYCTRL_CODE_QUERY = 7;
    public static final byte PLAYCTRL_CODE_QUERY_RESULT = 8;
    public static final byte PLAYCTRL_CODE_REV_REQ = 9;
    public static final byte PLAYCTRL_CODE_REV_REQ_ACK = 10;
    // 播放多url的列表
    public static final byte PLAYCTRL_CODE_MULTI_PARA_URLS = 11;
    public static final byte PLAYCTRL_CODE_SET_RESOLUTION = 12;
    public static final byte PLAYCTRL_CODE_SET_PREFER_SOURCE = 13;
    public static final byte PLAYCTRL_CODE_SET_VOLUME = 14;
    public static final byte PLAYCTRL_CODE_INFORM = 15;
    public static final byte PLAYCTRL_CODE_MUSIC_PLAY = 16;
    /**
     * Equals the last code, MUSIC_PLAY (16), so a check of 1..PLAYCTRL_CODE_MAX accepts every
     * PLAYCTRL_CODE_* defined here; a new code above 16 needs this raised.
     */
    public static final byte PLAYCTRL_CODE_MAX = 16;

    //类型定义中的类型
    public static final byte PLAYCTRL_TYPE_LENGTH = 1;
    /**
     * Play field tags run 1 to 19 with no gap, a separate space from the PLAYCTRL_CODE_* values
     * they share numbers with.
     */
    public static final byte PLAYCTRL_TYPE_POSITION = 2;
    public static final byte PLAYCTRL_TYPE_URL = 3;
    public static final byte PLAYCTRL_TYPE_TITLE = 4;
    public static final byte PLAYCTRL_TYPE_RES_URLS = 5;
    public static final byte PLAYCTRL_TYPE_EVLERIO_VIDEO_INFO = 6;
    public static final byte PLAYCTRL_TYPE_PLAYSTATUS = 7;
    public static final byte PLAYCTRL_TYPE_RESOLUTION = 8;
    public static final byte PLAYCTRL_TYPE_SOURCE = 9;
    public static final byte PLAYCTRL_TYPE_MEDIAID = 10;
    public static final byte PLAYCTRL_TYPE_CI = 11;	//ci信息
    public static final byte PLAYCTRL_TYPE_VOLUME = 12;//音量
    public static final byte PLAYCTRL_TYPE_SP_PARAMETERS = 13;//支持的参数
    public static final byte PLAYCTRL_TYPE_DEVICENAME = 14;//设备名
    public static final byte PLAYCTRL_TYPE_MUSIC_PLAY_TYPE = 15;//当前播放的类型
    public static final byte PLAYCTRL_TYPE_MUSIC_PLAY_ORDER = 16;//当前播放的序号
    public static final byte PLAYCTRL_TYPE_MUSIC_EDIT = 17;
    public static final byte PLAYCTRL_TYPE_MUSIC_METADATA = 18;//播放音乐metadata
    public static final byte PLAYCTRL_TYPE_EXTRA = 19;//额外数据

    // 类型字节加4字节整数的长度
    public static final short PLAYCTRL_TYPEINT_LEN = (short) (PLAYCTRL_TYPE_LENGTH + 4);

    /**
     * Release codes pick the session kind to release: 1 for video, 2 for photo.
     */
    public static final byte RELEASE_CODE_VIDEO = 0x01;
    public static final byte RELEASE_CODE_PHOTO = 0x02;

    /*
    * 播放控制返回码
    * 0x00 success keep going
    * 0x01 Error
    * 0x02 invalid url
    * 0x03 invalid position
    * 0x04 no permission
    *
    * */
    public static final byte PLAYCTRL_RES_SUCCESS = 0x00;
    public static final byte PLAYCTRL_RES_ERROR = 0x01;
    public static final byte PLAYCTRL_RES_INVALIDURL = 0x02;
    public static final byte PLAYCTRL_RES_INVALIDPOS = 0x03;
    public static final byte PLAYCTRL_RES_NOPERMISSION = 0x04;

    // 反向请求类型
    public static final byte PLAYCTRL_REV_REQ_RESOLUTION = 0x01;
    /**
     * Reverse request types take 1 and 2, one each.
     */
    public static final byte PLAYCTRL_REV_REQ_MUSICCONTROL = 0x02;

}
