/*
 * Maps a fixed list of method names to bit flags and packs them into a JSON array of ints, 32
 * flags per int. A method's position in METHOD_LIST is its bit: position i goes to int i / 32, bit
 * i % 32. The static block, CAPABILITY_LIST and the lookups all rely on that order.
 * getCapabilityJsonArrayString builds and caches the local array, and findMethodIndex turns a name
 * into a position that isValideCapabity tests against a given array string.
 */
package com.evlerio.airkan.common;

import org.json.JSONArray;
import org.json.JSONException;

public class Capabilities
{
    public static final int FEATURE_INT_INDEX_ZERO = 0;

    /**
     * Bits per array element. With 15 methods, every flag fits in the first element.
     */
    private static final int INT_LENGTH = 32;

    public static final String METHOD_KEY_GET_MITV_CAPABILITY = "get_mitv_capability";
    public static final String METHOD_KEY_GET_MITV_STATUS = "get_mitv_status";
    public static final String METHOD_KEY_SEND_MITV_KEY = "send_mitv_key";
    public static final String METHOD_KEY_PLAY_MITV_MEDIA = "play_mitv_media";
    public static final String METHOD_KEY_RESET = "logout";
    public static final String METHOD_MODIFY_DEVICE_NAME = "modify_device_name";
    public static final String METHOD_ADJUST_VOLUME_MUTE = "adjust_volume_mute";
    public static final String METHOD_SWITCH_PICTURE_IN_PICTURE = "switch_pip";
    public static final String METHOD_SWITCH_VIDEO_SOURCE = "switch_video_source";
    public static final String METHOD_GET_VOLUME = "get_volume";
    public static final String METHOD_SET_VOLUME = "set_volume";
    public static final String METHOD_SET_MUTE = "set_mute";
    public static final String METHOD_GET_VIDEO_SOURCE = "get_video_source";
    public static final String METHOD_SET_VIDEO_SOURCE = "set_video_source";
    public static final String METHOD_GET_PIP_LIST = "get_pip_list";

    /**
     * Order matters. Inserting a name shifts the bit of every later method, so the static block
     * and CAPABILITY_LIST must change at the same place.
     */
    public static final String[] METHOD_LIST = {
            METHOD_KEY_GET_MITV_CAPABILITY,
            METHOD_KEY_GET_MITV_STATUS,
            METHOD_KEY_SEND_MITV_KEY,
            METHOD_KEY_PLAY_MITV_MEDIA,
            METHOD_KEY_RESET,
            METHOD_MODIFY_DEVICE_NAME,
            METHOD_ADJUST_VOLUME_MUTE,
            METHOD_SWITCH_PICTURE_IN_PICTURE,
            METHOD_SWITCH_VIDEO_SOURCE,
            METHOD_GET_VOLUME,
            METHOD_SET_VOLUME,
            METHOD_SET_MUTE,
            METHOD_GET_VIDEO_SOURCE,
            METHOD_SET_VIDEO_SOURCE,
            METHOD_GET_PIP_LIST
    };

    /**
     * Caches the last built string, paired with the filtering flag it was built with.
     */
    private static String sCapabilities;

    private static boolean sCapabilitiesFiltered;

    public static int FEATURE_KEY_GET_MITV_CAPABILITY;
    public static int FEATURE_KEY_GET_MITV_STATUS;
    public static int FEATURE_KEY_SEND_MITV_KEY;
    public static int FEATURE_KEY_PLAY_MITV_MEDIA;
    public static int FEATURE_KEY_RESET;
    public static int FEATURE_MODIFY_DEVICE_NAME;
    public static int FEATURE_ADJUST_VOLUME_MUTE;
    public static int FEATURE_SWITCH_PICTURE_IN_PICTURE;
    public static int FEATURE_SWITCH_VIDEO_SOURCE;
    public static int FEATURE_GET_VOLUME;
    public static int FEATURE_SET_VOLUME;
    public static int FEATURE_SET_MUTE;
    public static int FEATURE_GET_VIDEO_SOURCE;
    public static int FEATURE_SET_VIDEO_SOURCE;
    public static int FEATURE_GET_PIP_LIST;

    private static final int[] CAPABILITY_LIST;

    /**
     * Gives each feature the next bit, from 0 to 14. For example, FEATURE_GET_PIP_LIST is 1 << 14
     * = 16384.
     */
    static
    {
        int index = FEATURE_INT_INDEX_ZERO;
        FEATURE_KEY_GET_MITV_CAPABILITY = 1 << (index % INT_LENGTH);
        FEATURE_KEY_GET_MITV_STATUS = 1 << (++index % INT_LENGTH);
        FEATURE_KEY_SEND_MITV_KEY = 1 << (++index % INT_LENGTH);
        FEATURE_KEY_PLAY_MITV_MEDIA = 1 << (++index % INT_LENGTH);
        FEATURE_KEY_RESET = 1 << (++index % INT_LENGTH);
        FEATURE_MODIFY_DEVICE_NAME = 1 << (++index % INT_LENGTH);
        FEATURE_ADJUST_VOLUME_MUTE = 1 << (++index % INT_LENGTH);
        FEATURE_SWITCH_PICTURE_IN_PICTURE = 1 << (++index % INT_LENGTH);
        FEATURE_SWITCH_VIDEO_SOURCE = 1 << (++index % INT_LENGTH);
        FEATURE_GET_VOLUME = 1 << (++index % INT_LENGTH);
        FEATURE_SET_VOLUME = 1 << (++index % INT_LENGTH);
        FEATURE_SET_MUTE = 1 << (++index % INT_LENGTH);
        FEATURE_GET_VIDEO_SOURCE = 1 << (++index % INT_LENGTH);
        FEATURE_SET_VIDEO_SOURCE = 1 << (++index % INT_LENGTH);
        FEATURE_GET_PIP_LIST = 1 << (++index % INT_LENGTH);

        // these features are disabled
        FEATURE_ADJUST_VOLUME_MUTE = 0;
        FEATURE_SWITCH_VIDEO_SOURCE = 0;

        // The list is built after the two features are zeroed, so slots 6 and 8 hold 0 and are
        // never advertised. isValideCapabity derives its mask from the index, so it still checks
        // bits 6 and 8 in a peer's array.
        CAPABILITY_LIST = new int[] {
            FEATURE_KEY_GET_MITV_CAPABILITY,
            FEATURE_KEY_GET_MITV_STATUS,
            FEATURE_KEY_SEND_MITV_KEY,
            FEATURE_KEY_PLAY_MITV_MEDIA,
            FEATURE_KEY_RESET,
            FEATURE_MODIFY_DEVICE_NAME,
            FEATURE_ADJUST_VOLUME_MUTE,
            FEATURE_SWITCH_PICTURE_IN_PICTURE,
            FEATURE_SWITCH_VIDEO_SOURCE,
            FEATURE_GET_VOLUME,
            FEATURE_SET_VOLUME,
            FEATURE_SET_MUTE,
            FEATURE_GET_VIDEO_SOURCE,
            FEATURE_SET_VIDEO_SOURCE,
            FEATURE_GET_PIP_LIST
        };
    }

    /**
     * Picks the int that holds methodIndex and ANDs it with the mask. Null text, an empty array,
     * too few elements, malformed JSON or a non-numeric element all give false. Example: "[5]"
     * with index 2 and mask 4 gives 5 & 4 = 4, which is true.
     */
    private static boolean checkCapabity(String capability, int methodIndex, int targetCapability)
    {
        if (null == capability) {
            return false;
        }

        try {
            JSONArray capabilities = new JSONArray(capability);
            if (0 >= capabilities.length()) {
                return false;
            }

            if (methodIndex / INT_LENGTH > capabilities.length() - 1) {
                return false;
            }

            int ability = capabilities.getInt(methodIndex / INT_LENGTH);
            if ((ability & targetCapability) > 0) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A case-insensitive linear search. "GET_VOLUME" gives 9, and an unknown name or null gives
     * -1.
     */
    public static int findMethodIndex(String method)
    {
        for ( int index = 0; index < METHOD_LIST.length; ++index ) {
            if ( METHOD_LIST[index].equalsIgnoreCase(method) ) {
                return index;
            }
        }
        return -1;
    }

    public static String getCapabilityJsonArrayString(boolean afterConnect, int speakerVersion)
    {
        // The last result is cached. Later calls return it only when their afterConnect and
        // speakerVersion arguments select the same filtering.
        boolean filtered = afterConnect || (speakerVersion == 601);
        if ( null != sCapabilities && sCapabilitiesFiltered == filtered ) return sCapabilities;

        // The loop emits one int. Unfiltered, it is 32767 minus bits 6 and 8, which is 32447.
        // Filtered, it also drops bits 12 and 13, giving "[20159]".
        JSONArray capabilities = new JSONArray();
        int indexValue = 0;
        for ( int index = 0; index < CAPABILITY_LIST.length; ++index )
        {
            // The accumulator resets at each 32-flag boundary, and an int is emitted at slot 31 or
            // at the final entry.
            if ( index % INT_LENGTH == 0 )
            {
                indexValue = 0;
            }
            indexValue = indexValue | CAPABILITY_LIST[index];
            if ( ( (index % INT_LENGTH) == (INT_LENGTH - 1) ) || (index == CAPABILITY_LIST.length - 1) )
            {
                if ( capabilities.length() == 0 )
                {
                    // The first int has the two video-source bits cleared.
                    if ( filtered )
                    {
                        indexValue = indexValue & ~FEATURE_GET_VIDEO_SOURCE;
                        indexValue = indexValue & ~FEATURE_SET_VIDEO_SOURCE;
                    }
                }
                capabilities.put(indexValue);
            }
        }

        sCapabilitiesFiltered = filtered;
        sCapabilities = capabilities.toString();
        return sCapabilities;
    }

    public static boolean isValideCapabity(String capabilities, int methodIndex)
    {
        // Rejects -1 from findMethodIndex and any index past the 15 known methods.
        if ( 0 > methodIndex || methodIndex >= CAPABILITY_LIST.length ) return false;

        int mask = 1 << (methodIndex % INT_LENGTH);
        return checkCapabity(capabilities, methodIndex, mask);
    }
}
