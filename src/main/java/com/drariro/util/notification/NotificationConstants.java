/*
 * Shared keys and ids for the cast service's notification channel, its notification extras, its
 * click broadcasts and its persisted switch states.
 */
package com.drariro.util.notification;

public class NotificationConstants {
    public static final String NOTIFY_CHANNEL_DRARIRO_SERVICE = "com.drariro.service";
    public static final String EXTRA_SHOW_ACTION = "miui.showAction";
    public static final String EXTRA_KEYGUARD_EXPAND = "miui.expandableOnKeyguard";

    public static final int NOTIFICATION_ID_NOTIFICATION_SERVICE_FOREGROUND = 20043;
    public static final int NOTIFICATION_ID_PERM_NOTIFICATION_BAR = 20044;
    /**
     * Key of the extra on ACTION_TRACK_NOTIFICATION_CLICK broadcasts: NotificationUtil puts one of
     * the NOTIFICATION_CLICK_* values under it, so one action can carry which control was tapped.
     */
    public static final String EXTRA_MODEL = "extra";
    public static final String ACTION_TRACK_NOTIFICATION_CLICK = "drariro_notification";
    public static final String NOTIFICATION_CLICK_DISCONNECT = "dis_connect_click";
    public static final String NOTIFICATION_CLICK_SHOW_MORE = "show_more_click";
    public static final String NOTIFICATION_CLICK_HANG_UP = "hang_up_click";
    public static final String NOTIFICATION_CLICK_PRIVATE = "private_click";
    public static final String NOTIFICATION_CLICK_STATUS_BAR_BTN = "status_bar_btn_click";
    public static final String EXTRA_TITLE = "title";

    /**
     * ProjectionController writes the first three of these keys through SettingUtil, mirroring the
     * same switch states it stores through PrefWrapper.
     */
    public static final String PREF_KEY_SMALL_WINDOW = "screen_project_small_window_on";
    public static final String PREF_KEY_HANG_UP = "screen_project_hang_up_on";
    public static final String PREF_KEY_PRIVACY_ON = "screen_project_private_on";
    public static final String PREF_KEY_IN_SCREENING = "screen_project_in_screening";

    public static final String ACTION_ON_LANG_CHANGED = "drariro_action_on_lang_changed";
}
