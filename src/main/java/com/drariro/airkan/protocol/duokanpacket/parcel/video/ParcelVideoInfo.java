/*
 * Holds the details of one video to be played (URL, title, start position, resolution, sender
 * name, extension parameters and a nested ParcelEvlerioVideoInfo with media ID, episode and
 * preferred source) and moves them between processes either as an Android Parcel or as a JSON
 * string. writeToParcel and readFromParcel must keep the same field order, and toJSONString and
 * the String constructor must use the same keys. The resolution is stored both as an enum and as a
 * byte, and each setter keeps the two in step. The URI type is worked out lazily from the media ID
 * and the URL.
 */
package com.drariro.airkan.protocol.duokanpacket.parcel.video;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evlerio.airkan.common.video.VideoResolution;

import org.json.JSONException;
import org.json.JSONObject;

//VideoInfo的外部实现
public class ParcelVideoInfo implements Parcelable {

    private static final String TAG = "ParcelVideoInfo";

    //--------------String  解析出的标题--------
    private String mTitle = null;
    //--------------int  当前视频的播放位置--------
    private int mPosition = 0;
    //--------------String url ---用于产生此Parcel的视频的URL地址-----
    private String mUrl = null;
    //--------------String mParameters--------解析出来的url中的扩展参数
    @SuppressWarnings("unused")
    private String mParameters = null;
    //--------------VideoResolution.Resolution  解析出的视频分辨率--------
    private VideoResolution.Resolution mResolution;
    /**
     * Byte form of mResolution; this is the value written to the parcel, so it must stay in step
     * with the enum.
     */
    @SuppressWarnings("unused")
    private byte mByteResolution = 0;
    //--------------JSONObject mJsonParameters--------解析出来的url中的扩展参数 JSON化
    private JSONObject mJsonParameters = null;
    //--------------String mDeviceName--------此Parcel的发送者的名字
    private String mDeviceName = null;
    //--------------ParcelEvlerioVideoInfo mPdvi--------此Parcel的绑定视频信息
    private ParcelEvlerioVideoInfo mPdvi = null;
    //--------------URIType mURIType--------获取的URL地址类型
    private URIType mURIType = URIType.URITYPE_UNKNOWN;
    /**
     * Rebuilds instances through the private Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ParcelVideoInfo> CREATOR = new Parcelable.Creator<ParcelVideoInfo>() {
        @Override
        public ParcelVideoInfo createFromParcel(Parcel in) {
            return new ParcelVideoInfo(in);
        }

        @Override
        public ParcelVideoInfo[] newArray(int size) {
            return new ParcelVideoInfo[size];
        }
    };

    public ParcelVideoInfo() {
    }

    /**
     * Fills the fields from a string produced by toJSONString; missing or malformed keys fall back
     * to null or 0.
     */
    public ParcelVideoInfo(String jsonString) {
        initByJSONString(jsonString);
    }


    private ParcelVideoInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes, or every later field is misread.
     */
    public void readFromParcel(Parcel in) {
        mTitle = in.readString();
        mPosition = in.readInt();
        mUrl = in.readString();
        mParameters = in.readString();
        // The resolution travels as an int and is cut back to a byte here.
        mByteResolution = (byte) in.readInt();
        mDeviceName = in.readString();
        mPdvi = in.readParcelable(ParcelEvlerioVideoInfo.class.getClassLoader());
        // The enum is derived from the byte rather than carried in the parcel.
        mResolution = VideoResolution.byteResolutionToEnum(mByteResolution);
        // If parsing fails, the stack trace is printed and mJsonParameters keeps its previous
        // value.
        if (mParameters != null) {
            try {
                mJsonParameters = new JSONObject(mParameters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //==========  要传递的变量定义  ==============
    // 视频标题
    public void setTitle(String title) {
        mTitle = title;
    }

    //视频播放位置
    public void setPosition(int position) {
        mPosition = position;
    }

    //视频url
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Stores the raw parameter string and also parses it into mJsonParameters, which
     * getJSONParameters returns.
     */
    public void setParameters(String parameters) {
        mParameters = parameters;
        if (mParameters != null) {
            try {
                mJsonParameters = new JSONObject(mParameters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //视频分辨率
    public void setResolution(VideoResolution.Resolution resolution) {
        // Updates both forms so that writeToParcel sends the same resolution the getter reports.
        mResolution = resolution;
        mByteResolution = VideoResolution.enumResolutionToByte(mResolution);
    }

    //视频分辨率
    public void setResolution(byte resolution) {
        mByteResolution = resolution;
        mResolution = VideoResolution.byteResolutionToEnum(mByteResolution);
    }

    //此Parcel发送者名字
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    //绑定外链信息
    public void setParcelEvlerioVideoInfo(ParcelEvlerioVideoInfo pdvi) {
        this.mPdvi = pdvi;
    }

    /**
     * Creates the nested info on first use, so the media ID, episode and preferred-source setters
     * can be called in any order.
     */
    public void setMediaID(long mediaID) {
        if (mPdvi == null) {
            mPdvi = new ParcelEvlerioVideoInfo();
        }
        mPdvi.mediaID = mediaID;
    }

    public void setPreferSource(int preferSource) {
        if (mPdvi == null) {
            mPdvi = new ParcelEvlerioVideoInfo();
        }
        // Only the low byte is kept; for example, 300 becomes 44.
        mPdvi.preferSource = (byte) preferSource;
    }

    public void setCi(int ci) {
        if (mPdvi == null) {
            mPdvi = new ParcelEvlerioVideoInfo();
        }
        mPdvi.ci = ci;
    }

    /**
     * Returns 0 when no nested info exists, which calcURIType treats as "no media ID".
     */
    public long getMediaID() {
        if (mPdvi != null) {
            return mPdvi.mediaID;
        }
        return 0;
    }

    public int getCi() {
        if (mPdvi != null) {
            return mPdvi.ci;
        }
        return 0;
    }

    public int getPreferSource() {
        if (mPdvi != null) {
            return mPdvi.preferSource;
        }
        return 0;
    }

    //=======返回各个存储的变量=============
    //获取此Parcel的发送者
    public String getDeviceName() {
        return mDeviceName;
    }

    //视频的地址类型
    public enum URIType {
        URITYPE_URL,
        URITYPE_VIDEOID,
        URITYPE_SP,
        URITYPE_DKID,
        URITYPE_UNKNOWN
    }

    /**
     * Computes the type only while it is still UNKNOWN; once it is set, later changes to the URL
     * or media ID do not alter it.
     */
    public URIType getURIType() {
        if (URIType.URITYPE_UNKNOWN == mURIType) {
            calcURIType();
        }
        return mURIType;
    }


    //url中的扩展参数 (JSON)
    public JSONObject getJSONParameters() {
        return mJsonParameters;
    }

    //视频url
    public String getUrl() {
        return mUrl;
    }

    //视频解析出来的标题
    public String getTitle() {
        return mTitle;
    }

    //视频需要的播放位置
    public int getPosition() {
        return mPosition;
    }

    //视频分辨率
    public VideoResolution.Resolution getResolution() {
        return mResolution;
    }

    //Parcelable 接口 写出数据
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mTitle);
        parcel.writeInt(mPosition);
        parcel.writeString(mUrl);
        parcel.writeString(mParameters);
        // The byte is widened to an int, which readFromParcel narrows back.
        parcel.writeInt(mByteResolution);
        parcel.writeString(mDeviceName);
        parcel.writeParcelable(mPdvi, flags);
    }

    //计算此URL应该打开的视频类型
    private void calcURIType() {
        if (getMediaID() > 0) {
            mURIType = URIType.URITYPE_DKID;
            return;
        } else if (mUrl != null) {
            mURIType = URIType.URITYPE_URL;
            return;
        }
        mURIType = URIType.URITYPE_UNKNOWN;
    }

    //外部显式调用的方法
    public String toJSONString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("url", getUrl());
            jObj.put("title", getTitle());
            jObj.put("position", getPosition());
            jObj.put("deviceName", getDeviceName());
            // Stores the enum's position; initByJSONString maps it back through an array in the
            // same declaration order, so 3 means URITYPE_DKID.
            jObj.put("urlType", getURIType().ordinal());
            jObj.put("mediaID", getMediaID());
            jObj.put("currentEpisode", getCi());
            jObj.put("preferSource", getPreferSource());
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Encode JSON String Error!");
            return null;
        }
        Log.i(TAG, "Encode JSON String success");
        return jObj.toString();
    }

    /**
     * Each key is read in its own try block, so one missing or wrongly typed key resets only that
     * field.
     */
    private void initByJSONString(String jsonString) {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(jsonString);
            try {
                mUrl = jObj.getString("url");
            } catch (Exception e1) {
                mUrl = null;
            }
            try {
                mTitle = jObj.getString("title");
            } catch (Exception e1) {
                mTitle = null;
            }
            try {
                mPosition = jObj.getInt("position");
            } catch (Exception e1) {
                mPosition = 0;
            }
            try {
                mDeviceName = jObj.getString("deviceName");
            } catch (Exception e1) {
                mDeviceName = null;
            }
            try {
                int urlType = jObj.getInt("urlType");
                // An index outside 0..4 throws inside the try block and yields UNKNOWN.
                URIType[] urlTypes = {URIType.URITYPE_URL, URIType.URITYPE_VIDEOID, URIType.URITYPE_SP, URIType.URITYPE_DKID, URIType.URITYPE_UNKNOWN};
                mURIType = urlTypes[urlType];
            } catch (Exception e1) {
                mURIType = URIType.URITYPE_UNKNOWN;
            }
            // The nested info is always replaced, so the getters never hit the null fallback after
            // this constructor.
            mPdvi = new ParcelEvlerioVideoInfo();
            try {
                this.mPdvi.mediaID = jObj.getInt("mediaID");
            } catch (Exception e1) {
                this.mPdvi.mediaID = 0;
            }
            try {
                this.mPdvi.ci = jObj.getInt("currentEpisode");
            } catch (Exception e1) {
                this.mPdvi.ci = 0;
            }
            try {
                this.mPdvi.preferSource = (byte) jObj.getInt("preferSource");
            } catch (Exception e1) {
                this.mPdvi.preferSource = (byte) 0;
            }
            Log.i(TAG, "Init ParcelVideoInfo Success");
        } catch (Exception e) {
            mUrl = null;
            mTitle = null;
            mPosition = 0;
            mDeviceName = null;
            mURIType = URIType.URITYPE_UNKNOWN;
            mPdvi = new ParcelEvlerioVideoInfo();
            this.mPdvi.mediaID = 0;
            this.mPdvi.ci = 0;
            this.mPdvi.preferSource = (byte) 0;
            Log.i(TAG, "Init ParcelVideoInfo Success");
        }
    }
}


// vim:set et sts=4 ts=4 tw=80:
