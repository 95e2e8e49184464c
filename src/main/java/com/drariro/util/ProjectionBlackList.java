/*
 * Holds a list of window titles and activity component names, filled once by the static
 * initializer when the class is first used.
 */
package com.drariro.util;

import java.util.ArrayList;

public class ProjectionBlackList {
    /**
     * The field is public and non-final, so any code can read, replace or change the list after
     * initialization.
     */
    public static ArrayList<String> BLACK_LIST = new ArrayList<>();

    static {
        // Entries come in several shapes: bare window names, phrases followed by a package name,
        // full package/class component names, and package-relative names starting with a dot.
        BLACK_LIST.add("StatusBar");
        BLACK_LIST.add("Splash Screen com.android.incallui");
        BLACK_LIST.add("com.android.incallui/com.android.incallui.InCallActivity");
        BLACK_LIST.add("FloatAssistantView");
        BLACK_LIST.add("MiuiFreeformBorderView");
        BLACK_LIST.add("SnapshotStartingWindow for");
        BLACK_LIST.add("ScreenshotThumbnail");
        BLACK_LIST.add("com.drariro.ui.activity.ScreeningConsoleWindow");
        BLACK_LIST.add("FloatNotificationPanel");
        BLACK_LIST.add("com.tencent.mobileqq/com.tencent.av.ui.AVActivity");
        BLACK_LIST.add("com.tencent.mobileqq/com.tencent.av.ui.AVLoadingDialogActivity");
        BLACK_LIST.add("com.tencent.mobileqq/com.tencent.av.ui.VideoInviteActivity");
        BLACK_LIST.add("com.tencent.mobileqq/.FloatingWindow");

        BLACK_LIST.add("Splash Screen com.tencent.mm");
        BLACK_LIST.add("com.tencent.mm/com.tencent.mm.plugin.voip.ui.VideoActivity");
        BLACK_LIST.add("com.tencent.mm/.FloatingWindow");

        BLACK_LIST.add("com.whatsapp/com.whatsapp.voipcalling.VoipActivityV2");

        BLACK_LIST.add("com.google.android.dialer/com.android.incallui.InCallActivity");
        BLACK_LIST.add("com.google.android.dialer/.FloatingWindow");

        BLACK_LIST.add("com.miui.yellowpage/com.miui.yellowpage.activity.MarkNumberActivity");
        BLACK_LIST.add("com.miui.securitycenter/.FloatingWindow");
        BLACK_LIST.add("com.drariro.service.ui.PrivateWindow");
        BLACK_LIST.add("com.drariro.ui.activity.NFCLoadingActivity");
        BLACK_LIST.add("control_center");
    }
}
