/*
 * Mutable record of a video's URL, request header, title, length, position and device name, filled
 * from a parcel or field by field.
 */
package com.drariro.airkan.protocol.duokanpacket.video;

import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoBasicInfo;

public class VideoBasicInfo {
	public String url;	// 视频播放的URL
	public String header;	// 访问URL需要的header信息
	public String title;	// 视频播放的显示标题
	public int playlength = -1;	// 视频文件的长度
	public int position = 0;	// 视频当前播放的位置
	public String deviceName;
	
	public VideoBasicInfo() {
	}

	public VideoBasicInfo(ParcelVideoBasicInfo parcelVideoBasicInfo) {
		// A null parcel leaves playlength at -1, position at 0 and the strings null.
		if (parcelVideoBasicInfo == null) return;
		playlength = parcelVideoBasicInfo.playlength;
		position = parcelVideoBasicInfo.position;
		title = parcelVideoBasicInfo.title;
		url = parcelVideoBasicInfo.url;
		header = parcelVideoBasicInfo.header;
		deviceName = parcelVideoBasicInfo.deviceName;
	}
	
}
