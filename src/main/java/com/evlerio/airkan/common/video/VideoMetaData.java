/*
 * Describes a video to play and works out which URL and header to use. A URL set on the basic info
 * wins. Otherwise the URL list is searched at the current resolution, and if nothing matches, the
 * resolution is raised to the highest in the list and the search runs again. The resolution is
 * shared state: getURL may change it through calcResolution, and getHeader then reads the changed
 * value, so calling getURL first can change which header comes back. The Evlerio info only affects
 * error logging, and the JSON parameters are stored and returned as given.
 */
package com.evlerio.airkan.common.video;

import com.evlerio.airkan.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideoMetaData {
	private String TAG = "VMD";

    /**
     * The getters below read this object's fields directly, so a constructor or setter given null
     * makes them throw NullPointerException.
     */
    private VideoBasicInfo mVideoBasicInfo = new VideoBasicInfo();
    private ArrayList<VideoURL> mVideoURLList = new ArrayList<VideoURL>();

    private EvlerioVideoInfo mEvlerioVideoInfo = new EvlerioVideoInfo();
	/**
	 * Starts at 4, the byte VideoResolution maps to AUTO_SELECT. If the list has no entry at 4,
	 * getURL falls back to calcResolution.
	 */
	private byte mResolution = (byte)4;

    private byte mSource = (byte)1;

    private JSONObject mSpParameters = null;

    private JSONObject mMusicParameters = null;

    public VideoMetaData() {}

    public VideoMetaData(VideoBasicInfo videoBasicInfoObj) {
        mVideoBasicInfo = videoBasicInfoObj;
    }

    /**
     * Copies the entry references into this object's own list, so later additions to the caller's
     * list are not seen here. A null list throws NullPointerException.
     */
    public VideoMetaData(VideoBasicInfo videoBasicInfoObj, ArrayList<VideoURL> videoURLList) {
        mVideoBasicInfo = videoBasicInfoObj;
        for (int i = 0; i < videoURLList.size(); i++) {
            mVideoURLList.add(videoURLList.get(i));
        }
    }

    public VideoMetaData(VideoBasicInfo videoBasicInfo, List<VideoURL> videoURLList) {
        mVideoBasicInfo = videoBasicInfo;
        for (int i = 0; i < videoURLList.size(); i++) {
            mVideoURLList.add(videoURLList.get(i));
        }
    }

    public VideoMetaData(VideoBasicInfo videoBasicInfoObj, EvlerioVideoInfo videoInfo) {
        mVideoBasicInfo = videoBasicInfoObj;
        mEvlerioVideoInfo = videoInfo;
    }

    /**
     * Only the JSON parameters are set, and basic info stays an empty VideoBasicInfo with a null
     * URL.
     */
    public VideoMetaData(JSONObject parameters) {
        mSpParameters = parameters;
    }

    public VideoBasicInfo setVideoBasicInfo(VideoBasicInfo obj) {
    	mVideoBasicInfo = obj;
    	return mVideoBasicInfo;
    }
    
    public VideoBasicInfo getVideoBasicInfo() {
        return mVideoBasicInfo;
    }
    
    public EvlerioVideoInfo getEvlerioVideoInfo() {
    	return mEvlerioVideoInfo;
    }
    
    public void setEvlerioVideoInfo(EvlerioVideoInfo EvlerioVideoInfoObj) {
    	mEvlerioVideoInfo = EvlerioVideoInfoObj;
    }
    
    public ArrayList<VideoURL> getVideoUrlList() {
        return mVideoURLList;
    }
    
    public int getPlaylength() {
    	Log.d(TAG, "len:" + mVideoBasicInfo.playlength);
        return mVideoBasicInfo.playlength;
    }
    public String getTitle() {
    	Log.d(TAG, "title:" + mVideoBasicInfo.title);
        return mVideoBasicInfo.title;
    }
    // lookup order: VideoBasicInfo --> VideoUrlList --> EvlerioVideoInfo
    public String getURL() {
    	String url = null;
    	
        if (null != mVideoBasicInfo.url) {
        	url = mVideoBasicInfo.url;
        } else if (mVideoURLList.size() > 0) {
			// Example: with entries at resolutions 1, 2 and 3 and mResolution 4, the first search
			// finds nothing. calcResolution then sets mResolution to 3, and the second search
			// returns the URL of the entry at 3.
			url = getUrlByResolution(mResolution);
			if (null == url) {
				calcResolution();
				Log.d(TAG, "calc done");
				url = getUrlByResolution(mResolution);
			}
		} else {
        	// With no URL source, the result is null whether or not the Evlerio info is valid; only
        	// the error log depends on valid.
        	if (!mEvlerioVideoInfo.valid) {
        		Log.e(TAG, "no valid url");
        	}
        	url = null;
        }
    	Log.v(TAG, "url:" + url);
    	
    	return url;
    }
    public String getHeader() {
    	String header = null;
    	
        if (null != mVideoBasicInfo.header) {
            header = mVideoBasicInfo.header;
        } else if (mVideoURLList.size() > 0) {
            // Unlike getURL, no fallback search is made here. While mResolution has no matching
            // entry, the header is null even though the list has entries.
            header = getHeaderByResolution(mResolution);
        } else {
        	if (!mEvlerioVideoInfo.valid) {
        		Log.e(TAG, "no valid header");
        	}
        	header = null;
        }
    	Log.d(TAG, "header:" + header);
    	
    	return header;
    }
    
    public String getDeviceName() {
    	Log.d(TAG, "deviceName:" + mVideoBasicInfo.deviceName);
        return mVideoBasicInfo.deviceName;
    }

    public byte getResolution() {
    	Log.d(TAG, "resolution:" + mResolution);
        return mResolution;
    }

    public byte getSource() {
        return mSource;
    }

    public JSONObject getSpParameters() {
        return mSpParameters;
    }

    public JSONObject getMusicParameters() {
        return mMusicParameters;
    }

    public int getPosition() {
    	Log.d(TAG, "position:" + mVideoBasicInfo.position);
        return mVideoBasicInfo.position;
    }

    public void setPlaylength(int len) {
    	Log.d(TAG, "len:" + len);
    	mVideoBasicInfo.playlength = len;
    }
    public void setTitle(String title) {
    	Log.d(TAG, "title:" + title);
    	mVideoBasicInfo.title = title;
    }
    public void setDeviceName(String deviceName) {
    	Log.d(TAG, "title:" + deviceName);
    	mVideoBasicInfo.deviceName = deviceName;
    }

    public void setResolution(byte resolution) {
    	Log.d(TAG, "resolution:" + resolution);
        this.mResolution = resolution;
    }

    public void setSource(byte source) {
        this.mSource = source;
    }

    public JSONObject setSpParameters(JSONObject parameters) {
        this.mSpParameters = parameters;
        return this.mSpParameters;
    }
    
    public void setMusicParameters(JSONObject parameters) {
        this.mMusicParameters = parameters;
    }

    public void clearVideoUrlList() {
        mVideoURLList.clear();
    }
    
    public int addVideoURL(VideoURL videoURLObj) {
        mVideoURLList.add(videoURLObj);
        return 0;
    }

	/**
	 * Returns the URL of the last entry whose resolution equals the argument, or null if none
	 * does. foundRes keeps its value, because it is only ever reassigned the value it already
	 * equals.
	 */
	public String getUrlByResolution(byte resolution) {
		String url = null;
		byte foundRes = resolution;
		
		for (int i = 0; i < mVideoURLList.size(); i++) {
			VideoURL videoURLObj = mVideoURLList.get(i);
			if (foundRes == videoURLObj.resolution) {
				foundRes = videoURLObj.resolution;
				url = videoURLObj.url;
			}
		}
		
		return url;
	}

	/**
	 * Matches entries the same way as getUrlByResolution and returns the header of the last
	 * matching entry.
	 */
	public String getHeaderByResolution(byte resolution) {
		String header = null;
		byte foundRes = resolution;
		
		for (int i = 0; i < mVideoURLList.size(); i++) {
			VideoURL videoURLObj = mVideoURLList.get(i);
			if (foundRes == videoURLObj.resolution) {
				foundRes = videoURLObj.resolution;
				header = videoURLObj.header;
			}
		}
		
		return header;
	}

	// picks the highest resolution available in the URL list
	public byte calcResolution() {
		// Starting from 1 means an empty list, or one with every entry at 0 or below, still gives
		// 1. Each call overwrites mResolution for later getURL and getHeader calls.
		mResolution = (byte)1;
		
		for (int i = 0; i < mVideoURLList.size(); i++) {
			VideoURL videoURLObj = mVideoURLList.get(i);
			if (mResolution < videoURLObj.resolution) {
				mResolution = videoURLObj.resolution;
			}
		}
		
		Log.d(TAG, "resolution:" + mResolution);
		return mResolution;
	}
}
