/*
 * Plain holder of playback details, filled field by field from a parcel: length, start position,
 * title, URL, header, device name and extra.
 */
package com.evlerio.airkan.common.video;

import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoBasicInfo;

public class VideoBasicInfo {
	public int playlength = -1;
	public int position = 0;
	public String title;
	public String url;
	public String header;
	public String deviceName;
	public String extra;
	
	public VideoBasicInfo() {}
	
	public VideoBasicInfo(ParcelVideoBasicInfo videoBasicInfo) {
        // A null parcel keeps the defaults: playlength -1, position 0 and null strings.
        if (null == videoBasicInfo) {
            //error
            return;
        }
		this.playlength = videoBasicInfo.playlength;
		this.position = videoBasicInfo.position;
		this.title = videoBasicInfo.title;
		this.url = videoBasicInfo.url;
		this.header = videoBasicInfo.header;
		this.deviceName = videoBasicInfo.deviceName;
		this.extra = videoBasicInfo.extra;
	}
}
