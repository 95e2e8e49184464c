/*
 * Plain public holder pairing a length with a URL.
 */
package com.drariro.airkan.protocol.duokanpacket.video;

public class VideoList {
	public int length = 0;
	public String url = null;
}
