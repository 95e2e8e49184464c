/*
 * Holds one lookup request for PinCodeParser.parsePinCode.
 */
package com.hpplay.sdk.source.browse.pincode;

/**
 * A pin code to look up, with the conference category and speed when the app gives them.
 */
public class PinCodeServiceInfo {

    public final String pinCode;
    /**
     * Null means the query carries neither category nor speed.
     */
    public final Integer category;
    public final Integer speed;
    /**
     * A conference room's code: the candidates go to the fuzzy matching listener.
     */
    public boolean conference;

    /**
     * The single-argument form leaves category and speed null, so only the code and the app's ids
     * are sent.
     */
    public PinCodeServiceInfo(String pinCode) {
        this(pinCode, null, null);
    }

    public PinCodeServiceInfo(String pinCode, Integer category, Integer speed) {
        this.pinCode = pinCode;
        this.category = category;
        this.speed = speed;
    }
}
