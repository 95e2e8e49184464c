/*
 * Gathers what is needed to play a video: basic info, a list of resolution-tagged URLs, Evlerio
 * info, resolution and source bytes, and two JSON parameter objects. getURL and getHeader prefer
 * the value set directly in the basic info, otherwise they search the list for an entry matching
 * mResolution. When getURL misses, it calls calcResolution, which overwrites mResolution with the
 * highest resolution in the list, so calling getURL before getHeader can change which header is
 * found.
 */
package com.drariro.airkan.protocol.duokanpacket.video;

import com.drariro.airkan.protocol.duokanpacket.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideoMetaData {
	private String TAG="VMD";
	private VideoBasicInfo mVideoBasicInfo = new VideoBasicInfo();
	private EvlerioVideoInfo mEvlerioVideoInfo = new EvlerioVideoInfo();
	private ArrayList<VideoURL> mVideoURLList = new ArrayList<VideoURL>();
	/**
	 * 4 maps to AUTO_SELECT in VideoResolution; unless a list entry is tagged 4, the first list
	 * lookup in getURL misses and triggers calcResolution.
	 */
	private byte mResolution = 4;	// 视频分辨率，默认自动选择
	private byte mSource = 1;	
	//json格式字符串表示的参数
	private JSONObject mSpParameters = null;
	private JSONObject mMusicParameters = null;
	
	//空视频
	public VideoMetaData(){
		
	}
	
	public VideoMetaData(VideoBasicInfo videoBasicInfo){
		mVideoBasicInfo = videoBasicInfo;
	}
	
	public VideoMetaData(VideoBasicInfo videoBasicInfo, ArrayList<VideoURL> videoUrlList){
		this.mVideoBasicInfo = videoBasicInfo;
		// 复制视频 URL 的列表
		for(int i=0; i<videoUrlList.size(); i++){
			// Only the list is new; the VideoURL objects are shared with the caller's list, so
			// changes to them show here.
			this.mVideoURLList.add((VideoURL) videoUrlList.get(i));
		}

	}
	
	public VideoMetaData(VideoBasicInfo videoBasicInfo, List<VideoURL> videoUrlList){
		this.mVideoBasicInfo = videoBasicInfo;
		// 复制视频 URL 的列表
		for(int i=0; i<videoUrlList.size(); i++){
			this.mVideoURLList.add((VideoURL) videoUrlList.get(i));
		}
	}
	
	public VideoMetaData(VideoBasicInfo videoBasicInfo, EvlerioVideoInfo evlerioVideoInfo){
		this.mVideoBasicInfo = videoBasicInfo;
		this.mEvlerioVideoInfo = evlerioVideoInfo;
	}
	
	public VideoMetaData(JSONObject spPara){
		// Only the JSON parameters are set; basic info stays an empty VideoBasicInfo, so getURL
		// logs "no valid url" and returns null until the basic info or list is filled.
		this.mSpParameters = spPara;
	}
	
	public String getUrlByResolution(byte resolution){
		String url = null;
		// Scans the whole list without stopping, so with duplicate resolutions the last matching
		// entry wins; returns null when none match.
		for(int i=0;i<mVideoURLList.size();i++){
			VideoURL tmpVideoUrl = mVideoURLList.get(i);
			if(resolution == tmpVideoUrl.resolution){ 
				resolution = (byte) tmpVideoUrl.resolution;
				url = tmpVideoUrl.url;
			}
		}
		return url;
	}
	public String getHeaderByResolution(byte resolution){
		String header = null;
		for(int i=0;i<mVideoURLList.size();i++){
			VideoURL tmpVideoUrl = (VideoURL)mVideoURLList.get(i);
			if(resolution == tmpVideoUrl.resolution){ 
				resolution = (byte) tmpVideoUrl.resolution;
				header = tmpVideoUrl.header;
			}
		}
		return header;
	}
	public byte calcResolution(){
		// 从标清开始，取列表中最高的分辨率
		mResolution = 1;
		for(int i=0;i<mVideoURLList.size();i++){
			VideoURL tmpVideoUrl = (VideoURL)mVideoURLList.get(i);
			if(mResolution < tmpVideoUrl.resolution){ 
				mResolution = tmpVideoUrl.resolution;
			}
		}
		Log.d(TAG, "resolution:"+mResolution);
		return mResolution;
	}
	
	public int addVideoURL(VideoURL url){
		mVideoURLList.add(url);
		return 0;
	}
	
	public VideoBasicInfo setVideoBasicInfo(VideoBasicInfo mVideoBasicInfo){
		this.mVideoBasicInfo = mVideoBasicInfo;
		// Returns the argument, which is now the stored basic info.
		return mVideoBasicInfo;
	}
	
	public VideoBasicInfo getVideoBasicInfo(){
		return mVideoBasicInfo;
	}

	/**
	 * A direct URL in the basic info takes priority over the list; a valid Evlerio info alone
	 * yields null.
	 */
	public String getURL(){
		
		String url = null;
		// 有自己的 URL
		if(mVideoBasicInfo.url != null)
		{
			url = mVideoBasicInfo.url;
		}
		// 有 URL 列表就从 URL 列表中找
		else if(mVideoURLList.size() > 0){
			// 从列表中找 URL
			url = this.getUrlByResolution(mResolution);
			// 如果没找到可用的 URL
			if(url == null)
			{
				// The requested resolution is absent, so switch mResolution to the highest one
				// present and retry; the retry still returns null if that entry's url is null.
				this.calcResolution();
				Log.d(TAG, "calc done");
				url = this.getUrlByResolution(this.mResolution);
			}
		}
		// 从特定渠道找
		else if(this.mEvlerioVideoInfo.valid){
			
		} else {
			Log.e(TAG, "no valid url");
		}
		Log.v(TAG, "url:"+url);
		return url;
	}
	
	public void setTitle(String title){
		Log.d(TAG, "title:"+title);
		 mVideoBasicInfo.title = title;
	}
	
	public String getTitle(){
		Log.d(TAG, "title:"+mVideoBasicInfo.title);
		return mVideoBasicInfo.title;
	}

	public byte getResolution() {
		Log.d(TAG, "resolution:"+mResolution);
		return mResolution;
	}

	public void setResolution(byte resolution) {
		Log.d(TAG, "resolution:"+resolution);
		this.mResolution = resolution;
	}

	public int getPlaylength() {
		Log.d(TAG, "len:"+mVideoBasicInfo.playlength);
		return mVideoBasicInfo.playlength;
	}

	public void setPlaylength(int playlength) {
		Log.d(TAG, "len:"+playlength);
		mVideoBasicInfo.playlength = playlength;
	}

	public int getPosition() {
		Log.d(TAG, "position:"+mVideoBasicInfo.position);
		return mVideoBasicInfo.position;
	}

	public ArrayList<VideoURL> getVideoUrlList(){
		// Returns the internal list itself, so callers that add or clear entries change what
		// getURL and getHeader search.
		return mVideoURLList;
	}

	public byte getSource() {
		return mSource;
	}

	public void setSource(byte source) {
		mSource = source;
	}
	
	public void setDeviceName(String deviceName) {
		Log.d(TAG, "title:"+deviceName);
		 mVideoBasicInfo.deviceName = deviceName;
	}
	
	public String getDeviceName(){
		Log.d(TAG, "deviceName:"+mVideoBasicInfo.deviceName);
		return mVideoBasicInfo.deviceName;
	}

	public EvlerioVideoInfo getEvlerioVideoInfo() {
		return mEvlerioVideoInfo;
	}
	
	public void setEvlerioVideoInfo(EvlerioVideoInfo evlerioVideoInfo) {
		mEvlerioVideoInfo = evlerioVideoInfo;
	}

	public void clearVideoUrlList() {
		mVideoURLList.clear();
	}

	public JSONObject setSpParameters(JSONObject spParameter){
		this.mSpParameters = spParameter;
		return this.mSpParameters;
	}
	
	public JSONObject getSpParameters(){
		return this.mSpParameters;
	}
	
	public String getHeader(){
		// Unlike getURL, a missed list lookup does not recalculate the resolution, so the header
		// matches whatever mResolution holds at call time, e.g. 2 after getURL has fallen back on
		// a list topping out at 2.
		String header = null;
		// 有自己的 header
		if(mVideoBasicInfo.header != null)
		{
			header = mVideoBasicInfo.header;
		}
		// 有 URL 列表就从 URL 列表中找
		else if(mVideoURLList.size() > 0){
			// 从列表中找 header
			header = this.getHeaderByResolution(mResolution);
		}
		// 从特定渠道找
		else if(this.mEvlerioVideoInfo.valid){
			
		} else {
			Log.e(TAG, "no valid header");
		}
		Log.d(TAG, "header:"+header);
		return header;
	}
	
	public void setMusicParameters(JSONObject musicParameters){
		this.mMusicParameters = musicParameters;
	}
	
	public JSONObject getMusicParameters(){
		return this.mMusicParameters;
	}
}
