/*
 * Decides whether screen casting may start by checking, in priority order, the Wi-Fi hotspot, a
 * secondary Wi-Fi link and an ongoing synergy cast. The returned code can be passed to
 * toastInvalidCondition, which shows the matching message.
 */
package com.drariro.util;

import android.content.Context;

import com.drariro.ui.DrariRoApplication;

public class CastCondition {

    public static final int CODE_VALID               = 0;
    public static final int CODE_WIFI_AP             = -1;
    public static final int CODE_WIFI_SLAVE          = -2;
    public static final int CODE_SYNERGY             = -3;

    /**
     * 检查投屏条件是否满足
     * @return
     */
    public static int checkCastCondition() {
        Context context = DrariRoApplication.getAppContext();
        // Only the first failing check is reported; for example, with the hotspot on and a synergy
        // cast running, CODE_WIFI_AP is returned.
        if (WifiUtil.isAtWifiApState(context)) {
            return CODE_WIFI_AP;

        }else if (WifiUtil.isSlaveWifiEnabled(context)) {
            return CODE_WIFI_SLAVE;

        }else if (SynergyUtil.isSynergyCasting()) {
            return CODE_SYNERGY;

        }else {
            return CODE_VALID;
        }
    }

    /**
     * 把不满足投屏条件的原因提示给用户
     * @param code
     */
    public static void toastInvalidCondition(int code) {
        // CODE_VALID or any unknown code shows no toast.
        switch (code) {
            case CODE_WIFI_AP:
                WifiUtil.showWifiApToast();
                break;

            case CODE_WIFI_SLAVE:
                WifiUtil.showSlaveWifiToast();
                break;

            case CODE_SYNERGY:
                SynergyUtil.showCastingToast();
                break;
        }
    }
}
