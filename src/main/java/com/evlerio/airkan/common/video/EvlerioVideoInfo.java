/*
 * Holds a media ID, ci and preferred source copied from a parcel, plus a valid flag that records
 * whether that copy happened.
 */
package com.evlerio.airkan.common.video;

import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelEvlerioVideoInfo;

public class EvlerioVideoInfo {
	public long mediaID = 0;
	public int ci = 0;
	public byte preferSource = 0;
	// self define
	public boolean valid = false;
	
	public EvlerioVideoInfo() {}
	
	public EvlerioVideoInfo(ParcelEvlerioVideoInfo evlerioVideoInfo) {
        // A null parcel leaves every default in place, so valid stays false.
        if (null == evlerioVideoInfo) {
            //error
            return;
        }
		this.mediaID = evlerioVideoInfo.mediaID;
		this.ci = evlerioVideoInfo.ci;
		this.preferSource = evlerioVideoInfo.preferSource;
		this.valid = true;
	}
}
