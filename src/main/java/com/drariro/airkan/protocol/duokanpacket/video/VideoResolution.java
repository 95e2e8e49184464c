/*
 * Translates video resolutions between the Resolution enum, its name strings and the byte codes 1
 * to 4, with 4 meaning auto-select and serving as the fallback for anything unrecognized.
 */
package com.drariro.airkan.protocol.duokanpacket.video;

public class VideoResolution {
	public enum Resolution {
		// Standard Definition 标清
		STANDARD_DEFINITION,
		// High Definition 高清
		HIGH_DEFINITION,
		// Super High Definition 超清
		SUPER_HIGH_DEFINITION,
		AUTO_SELECT,
	}
	// 1: 标清, 2: 高清, 3: 超清, 4: 自动选择
	public static byte enumResolutionToByte(Resolution resolution){
		byte tmpByte = 4;
		// A null argument makes the switch throw NullPointerException.
		switch (resolution){
		case STANDARD_DEFINITION :
			return 1;
		case HIGH_DEFINITION: 
			return 2;
		case SUPER_HIGH_DEFINITION :
			return 3;
		default:
			return tmpByte;
		}
	}
	
	
	
	public static byte stringToByteResolution(String strResolution){
		byte tmpByte = 4;
		
		// Matching is exact and case-sensitive on enum names, so "high_definition" falls back to
		// 4; a null string throws NullPointerException.
		if(strResolution.equals(Resolution.STANDARD_DEFINITION.name()))
			return tmpByte = 1;
		else if(strResolution.equals(Resolution.HIGH_DEFINITION.name()))
			return tmpByte = 2;
		else if(strResolution.equals(Resolution.SUPER_HIGH_DEFINITION.name()))
			return tmpByte = 3;
		else if(strResolution.equals(Resolution.AUTO_SELECT.name()))
			return tmpByte;	//自动选择优先
		else
			return tmpByte;
	}	

	public static Resolution byteResolutionToEnum(byte resolution){
		// Any byte outside 1 to 3, such as the 0 a new VideoURL starts with, maps to AUTO_SELECT.
		if(1 == resolution){
			return Resolution.STANDARD_DEFINITION;
		}
		else if(2 == resolution){
			return Resolution.HIGH_DEFINITION;
		}
		else if(3 == resolution){
			return Resolution.SUPER_HIGH_DEFINITION;
		}
		else if(4 == resolution){
			return Resolution.AUTO_SELECT;	//自动选择优先
		}
		else
			return Resolution.AUTO_SELECT;
	}
	
	
}
