/*
 * Mutable playback state: resolution, URL, duration, position, volume and the playing and pausing
 * flags. Most getters and setters also log the value through Log.d, and isPlaying combines the two
 * flags.
 */
package com.drariro.airkan.protocol.duokanpacket.video;

import com.drariro.airkan.protocol.duokanpacket.common.Log;

public class VideoControlData {
	private String TAG = "VCD";
	private byte resolution = 0;
	private String url;
	/**
	 * Stays -1 until setDuration is called.
	 */
	private int duration = -1;
	private int position = 0;
	private byte volume = 10; 
	private boolean playing = false;
	private boolean pausing = false;
	
	public VideoControlData(byte resolution){
		this.resolution = resolution;
	}
	
	public byte getResolution(){
		Log.d(TAG, "resolution:"+resolution);
		return this.resolution;
	}

	public String getURL() {
		return this.url;
	}

	public int getDuration(){
		Log.d(TAG, "duration:"+duration);
		return this.duration;
	}
	public int getPosition(){
		Log.d(TAG, "position:"+position);
		return this.position;
	}
	
	public byte getVolume() {
		Log.d(TAG, "volume:"+volume);
		return this.volume;
	}
	
	public void setResolution(byte resolution) {
		Log.d(TAG, "setResolution:"+resolution);
		this.resolution = resolution;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setDuration(int duration) {
		Log.d(TAG, "setDuration:"+duration);
		this.duration = duration;
	}
	public void setPosition(int position) {
		Log.d(TAG, "setPosition:"+position);
		this.position = position;
	}
	
	public void setVolume(byte volume) {
		Log.d(TAG, "setVolume:"+volume);
		this.volume = volume;
	}
	public void setPlaying(boolean playing){
		this.playing = playing;
	}
	
	/**
	 * Returns the raw flag, unlike isPlaying, which also checks pausing.
	 */
	public boolean playing(){
		return this.playing;
	}

	public void setPausing(boolean pausing){
		this.pausing = pausing;
	}
	
	public boolean pausing(){
		return this.pausing;
	}
	public boolean isPlaying() {
		// True only while playing is set and pausing is clear; e.g. playing=true with pausing=true
		// reports false.
		return playing && !pausing;
	}
}
