/*
 * Builds legal-document URLs by filling the current configuration's language and country into two
 * fixed templates, and returns two further fixed URLs unchanged.
 */
package com.drariro.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class PrivacyUrlUtils {
    private static final String PRIVACY = "https://privacy.vendor.example/all/%1$s_%2$s";
    private static final String USER_AGREEMENT = "https://www.vendor.example/res/doc/eula.html?lang=%1$s_%2$s";
    private static final String LEBO_PRIVACY = "http://cdn.hpplay.com.cn/xm/privacy.html";
    private static final String LEBO_LAWER = "http://cdn.hpplay.com.cn/xm/lawer.html";

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private PrivacyUrlUtils(){

    }

    public static String getPrivacyUrl(Context ctx) {

        final Configuration config = ctx.getResources().getConfiguration();
        final Locale locale = config.locale;
        // Example: language en and country US fill %1$s and %2$s, giving a path ending in en_US. A
        // locale with no country leaves a trailing underscore.
        return String.format(PRIVACY, locale.getLanguage(), locale.getCountry());
    }

    public static String getUserAgreementUrl(Context ctx) {
        final Configuration config = ctx.getResources().getConfiguration();
        final Locale locale = config.locale;
        return String.format(USER_AGREEMENT, locale.getLanguage(), locale.getCountry());
    }

    public static String getLeboPrivacyUrl() {
        return LEBO_PRIVACY;
    }

    public static String getLeboLawerUrl() {
        return LEBO_LAWER;
    }
}
