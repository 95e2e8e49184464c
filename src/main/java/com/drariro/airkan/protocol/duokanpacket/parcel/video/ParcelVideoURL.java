/*
 * Carries one candidate playback URL with its header, title, resolution byte, index and state
 * across processes as an Android Parcel. It can be built from a VideoURL by copying that object's
 * fields. writeToParcel and readFromParcel must keep the same order and widths.
 */
package com.drariro.airkan.protocol.duokanpacket.parcel.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.video.VideoURL;

//VideoURL的外部实现
public class ParcelVideoURL implements Parcelable {
    //--------------byte resolution-------视频的解析度
    public byte resolution = 0;
    //--------------String url -------视频的url
    public String url = null;
    //--------------String header ------url对应的header
    public String header = null;
    //--------------String title ---视频的名字
    public String title = null;
    //--------------short index ---此url的序号
    public short index = 0;
    //--------------short state ---此url的状态
    public short state = 0;

    public static final Parcelable.Creator<ParcelVideoURL> CREATOR = new Parcelable.Creator<ParcelVideoURL>() {
        @Override
        public ParcelVideoURL createFromParcel(Parcel in) {
            return new ParcelVideoURL(in);
        }

        @Override
        public ParcelVideoURL[] newArray(int size) {
            return new ParcelVideoURL[size];
        }
    };

    public ParcelVideoURL() {
    }

    /**
     * Copies each field one by one from the given VideoURL.
     */
    public ParcelVideoURL(VideoURL videoURL) {
        this.resolution = videoURL.resolution;
        this.url = videoURL.url;
        this.header = videoURL.header;
        this.title = videoURL.title;
        this.index = videoURL.index;
        this.state = videoURL.state;
    }

    private ParcelVideoURL(Parcel in) {
        this.readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match writeToParcel exactly: byte, three strings, then two ints.
     */
    public void readFromParcel(Parcel in) {
        resolution = in.readByte();
        url = in.readString();
        header = in.readString();
        title = in.readString();
        // The short values travel as ints and are narrowed back here.
        index = (short) in.readInt();
        state = (short) in.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(resolution);
        dest.writeString(url);
        dest.writeString(header);
        dest.writeString(title);
        // The short is widened to an int; readFromParcel casts it back to a short.
        dest.writeInt(index);
        dest.writeInt(state);
    }

}


// vim:set et sts=4 ts=4 tw=80:
