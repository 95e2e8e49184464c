/*
 * Converts resolutions between a byte code, the Resolution enum and the enum constant's name: 1 is
 * standard, 2 high, 3 super high and 4 auto select. Each conversion falls back to 4 or AUTO_SELECT
 * for input it does not recognise.
 */
package com.evlerio.airkan.common.video;

public class VideoResolution {
    public static enum Resolution { STANDARD_DEFINITION, HIGH_DEFINITION, SUPER_HIGH_DEFINITION, AUTO_SELECT }
    
    public static byte enumResolutionToByte(Resolution res) {
        byte byteRet = 4;
        // AUTO_SELECT has no case of its own, so it takes the default branch and keeps the initial
        // 4. A null argument throws NullPointerException at the switch.
        switch (res) {
            case STANDARD_DEFINITION:
                byteRet = 1;
                break;
    
            case SUPER_HIGH_DEFINITION:
                byteRet = 3;
                break;
                
            case HIGH_DEFINITION:
                byteRet = 2;
                break;
                
            default:
                break;
        }
        
        return byteRet;
    }
    
    public static Resolution byteResolutionToEnum(byte res) {
        // Any byte outside 1 to 4, such as 0 or 5, gives AUTO_SELECT.
        Resolution resolutionRet = Resolution.AUTO_SELECT;
        if (1 == res) {
            resolutionRet = Resolution.STANDARD_DEFINITION;
        } else if (2 == res) {
            resolutionRet = Resolution.HIGH_DEFINITION;
        } else if (3 == res) {
            resolutionRet = Resolution.SUPER_HIGH_DEFINITION;
        } else if (4 == res) {
            resolutionRet = Resolution.AUTO_SELECT;
        } else {
            resolutionRet = Resolution.AUTO_SELECT;
        }
        
        return resolutionRet;
    }
    
    public static byte stringToByteResolution(String resolution) {
        byte resable = 4;
        
        // Compares against the exact constant names, case-sensitively, so "HIGH_DEFINITION" gives
        // 2 but "high_definition" gives 4. A null string throws NullPointerException.
        if (resolution.equals(Resolution.STANDARD_DEFINITION.name()))
        {//Standard Definition 
            resable = 1;
        } else if (resolution.equals(Resolution.HIGH_DEFINITION.name())) {
        //High definition
            resable = 2;
        } else if (resolution.equals(Resolution.SUPER_HIGH_DEFINITION.name())) {
        //Super  high definition
            resable = 3;
        } else if (resolution.equals(Resolution.AUTO_SELECT.name())) {
        //Auto select definition
            resable = 4;
        }
        
        return resable;
    }
}
