package com.drariro.util;

public class DrariRoURL {

    // The manufacturer URL that the vendor's own TVs report in their DLNA device description.
    private static final String MI_MANUFACTURER = "http://www.mi.com";

    private DrariRoURL() {
    }

    public static String getMiManufacturer() {
        return MI_MANUFACTURER;
    }
}
