package com.drariro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Formats a wall-clock time in milliseconds with the given pattern, in the default time zone.
     */
    public static String getFormatTime(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }
}
