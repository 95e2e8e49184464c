/*
 * One playable stream of a video: its resolution byte, URL, header, title, index and state, built
 * empty, copied from another VideoURL or taken from a parcel.
 */
package com.drariro.airkan.protocol.duokanpacket.video;

import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoURL;

public class VideoURL {
	public byte resolution = 0;
	public String url = null;
	public String header = null;
	public String title = null;
	public short index = 0;
	public short state = 0;
	
	public VideoURL() {
	}

	public VideoURL(VideoURL videoUrl) {
		resolution = videoUrl.resolution;
		url = videoUrl.url;
		header = videoUrl.header;
		title = videoUrl.title;
		index = videoUrl.index;
		state = videoUrl.state;
	}
	
	public VideoURL(ParcelVideoURL parcelVideoUrl) {
		// The casts narrow the parcel's values to byte or short, keeping only the low bits of any
		// wider number.
		resolution = (byte) parcelVideoUrl.resolution;
		url = parcelVideoUrl.url;
		header = parcelVideoUrl.header;
		title = parcelVideoUrl.title;
		index = (short) parcelVideoUrl.index;
		state = (short) parcelVideoUrl.state;

	}
}
