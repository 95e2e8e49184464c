/*
 * Lists the cast protocols the client distinguishes, each with a text label and a sort weight.
 * getDesc and the static getString return the same label for every constant, with the switch's
 * default branch covering UNKNOWN.
 */
package com.drariro.client.service.type;

/**
 * Cast protocol types. Weight rises by a factor of 10 per type and sorts undiscovered-but-found
 * devices: DrariRoDevice multiplies findTime by it.
 */
public enum DeviceType {
    /**
     * Miplay
     */
    MIPLAY("miplay", 1),
    /**
     * Miracast
     */
    MIRACAST("miracast", 10),
    /**
     * Airkan
     */
    AIRKAN("airkan", 100),
    /**
     * LeLink
     */
    LELINK("lelink", 1000),
    /**
     * DLNA
     */
    DLNA_TV("dlna.tv", 10000),
    /**
     * DLNA
     */
    DLNA_SPEAKER("dlna.speaker", 100000),
    /**
     * 未知
     */
    UNKNOWN("unknown", 1000000);

    private final String desc;
    private final int weight;

    DeviceType(String desc, int weight) {
        this.desc = desc;
        this.weight = weight;
    }

    /**
     * Static counterpart of getDesc, built from string literals. A null argument throws
     * NullPointerException at the switch.
     */
    public static String getString(DeviceType type) {
        String typeStr;
        switch (type) {
            case MIPLAY:
                typeStr = "miplay";
                break;
            case MIRACAST:
                typeStr = "miracast";
                break;
            case AIRKAN:
                typeStr = "airkan";
                break;
            case LELINK:
                typeStr = "lelink";
                break;
            case DLNA_TV:
                typeStr = "dlna.tv";
                break;
            case DLNA_SPEAKER:
                typeStr = "dlna.speaker";
                break;
            default:
                typeStr = "unknown";
        }
        return typeStr;
    }

    public String getDesc() {
        return desc;
    }

    public int getWeight() {
        return weight;
    }
}
