/*
 * Holds a media ID, a ci value and a preferred source copied from a parcel, with valid recording
 * whether a parcel was supplied.
 */
package com.drariro.airkan.protocol.duokanpacket.video;

import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelEvlerioVideoInfo;

public class EvlerioVideoInfo {
	public long mediaID = 0L;
	public int ci = 0;
	public byte preferSource = 0;
	public boolean valid = false;
	
	public EvlerioVideoInfo() {
	}

	public EvlerioVideoInfo(ParcelEvlerioVideoInfo parcelEvlerioVideoInfo) {
		// A null parcel keeps the defaults, so valid stays false.
		if (parcelEvlerioVideoInfo == null) return;
		mediaID = parcelEvlerioVideoInfo.mediaID;
		ci = parcelEvlerioVideoInfo.ci;
		preferSource = (byte) parcelEvlerioVideoInfo.preferSource;
		valid = true;
	}
}
