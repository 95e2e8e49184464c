/*
 * One playable URL for a video at a given resolution, with its header, title, index and state. It
 * is built empty, from a parcel, or as a copy of another VideoURL.
 */
package com.evlerio.airkan.common.video;

import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoURL;

public class VideoURL {
	public byte resolution = (byte)0;
	public String url = null;
	public String header = null;
	public String title = null;
	public short index = 0;
	public short state = 0;
	
	public VideoURL() {}
	
	public VideoURL(ParcelVideoURL videoURL) {
		this.resolution = videoURL.resolution;
		this.url = videoURL.url;
		this.header = videoURL.header;
		this.title = videoURL.title;
		this.index = videoURL.index;
		this.state = videoURL.state;
	}

    /**
     * Copies each field, so later changes to the new object's fields do not touch obj. A null obj
     * throws NullPointerException.
     */
    public VideoURL(VideoURL obj) {
        this.resolution = obj.resolution;
        this.url = obj.url;
        this.header = obj.header;
        this.title = obj.title;
        this.index = obj.index;
        this.state = obj.state;
    }
}
