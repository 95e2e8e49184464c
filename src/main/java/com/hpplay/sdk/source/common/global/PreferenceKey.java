package com.hpplay.sdk.source.common.global;

/**
 * extends this interface to access the common keys  easily
 */
public interface PreferenceKey {
    /**
     * Stored preference key names; renaming one makes values saved under the old name unreachable.
     */
    String KEY_LOCAL_SERVICE_CONFIG = "key_local_service_config";
    String KEY_REPEAT_INFO = "repeat_info";
    String KEY_SDK_VERIFY = "sdk_verify";
    String KEY_SDK_VERIFY_SUCCESSFUL = "sdk_verify_successful";
    String KEY_SWITCH_VER = "switch_ver";
    /**
     * 存放Server的UID<p></p>
     */
    String KEY_SERVER_UID = "server_uid";
    /**
     * 存放Server的HID<p></p>
     */
    String KEY_SERVER_HID = "server_hid";

    /**
     * 参数存放key<p></p>
     * 记录本次参数获取时间<p></p>
     * 与{@link PreferenceKey#KEY_LOGOIN_PARAMS}配合使用<p></p>
     */
    String KEY_LOGOIN_PARAMS_TIME = "key_login_params_time";
    /**
     * 参数存放key<p></p>
     * 记录本次获取到的全部信息(String类型)<p></p>
     * 与{@link PreferenceKey#KEY_LOGOIN_PARAMS_TIME}配合使用<p></p>
     */
    String KEY_LOGOIN_PARAMS = "key_login_params";
}
