/*
 * Mutable playback state for one video: duration, position, URL, volume, resolution and separate
 * playing and pausing flags. Most getters and setters log the value under the tag "VCD", and no
 * setter checks ranges.
 */
package com.evlerio.airkan.common.video;

import com.evlerio.airkan.common.Log;

public class VideoControlData {
	private String TAG = "VCD";
	
	private int duration;
	private int position;
	private String url;
	private boolean playing;
	private boolean pausing;
	private byte resolution = (byte)0;
	private byte volume;
	
	/**
	 * Starts stopped and not paused, with duration -1, position 0 and volume 10. Only the
	 * resolution comes from the caller.
	 */
	public VideoControlData (byte resolution) {
		this.duration = -1;
		this.position = 0;
		this.volume = 10;
		this.playing = false;
		this.pausing = false;
		
		this.resolution = resolution;
	}
	
	public int getDuration() {
		Log.d(TAG, "duration:" + this.duration);
		return duration;
	}
	public int getPosition() {
		Log.d(TAG, "position:" + this.position);
		return position;
	}
	public byte getResolution() {
	    Log.d(TAG, "resolution:" + this.resolution);
	    return this.resolution;
	}
	public String getURL() {
		return url;
	}
	public byte getVolume() {
		Log.d(TAG, "volume:" + this.volume);
		return volume;
	}
	/**
	 * True only when playing is set and pausing is clear. playing() and pausing() return the raw
	 * flags, so a paused video has playing() true but isPlaying() false.
	 */
	public boolean isPlaying() {
		if (this.playing && !this.pausing) {
			return true;
		}
		return false;
	}
	public boolean pausing() {
		return this.pausing;
	}
	public boolean playing() {
		return this.playing;
	}
	
	public void setDuration(int duration) {
		Log.d(TAG, "setDuration:" + duration);
		this.duration = duration;
	}
	public void setPausing(boolean pausing) {
		this.pausing = pausing;
	}
	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
	public void setPosition(int position) {
		Log.d(TAG, "setPosition:" + position);
		this.position = position;
	}
	public void setResolution(byte resolution) {
        Log.d(TAG, "setResolution:" + resolution);
	    this.resolution = resolution;
	}
	public void setURL(String url) {
		this.url = url;
	}
	public void setVolume(byte volume) {
		Log.d(TAG, "setVolume:" + volume);
		this.volume = volume;
	}
}
