/*
 * Maps an option code to a fixed label for log lines; no option is applied here.
 */
package com.hpplay.sdk.source.browse.option;

/**
 * Readable names of the setOption codes, for the log.
 */
public class OptionNames {

    public static String getName(int option) {
        switch (option) {
            case 65539:
                return "ONLINE_CHECK";
            case 65540:
                return "AUTH_LISTENER";
            case 65541:
                return "FILTER_TV_501";
            case 65543:
                return "RESET_BROWSE";
            case 1048593:
                return "CONFERENCE_SERVER_URL";
            case 1048594:
                return "STAFF_INFO";
            case 1048611:
                return "PIN_CODE_LISTENER";
            case 1048612:
                return "PIN_CODE_SERVICE";
            case 1048615:
                return "LOG_CALLBACK";
            case 1048617:
                return "SYSTEM_APP";
            default:
                // Codes that are not listed print as lower-case hex without padding, so 65542 logs
                // as 0x10006.
                return "0x" + Integer.toHexString(option);
        }
    }
}
