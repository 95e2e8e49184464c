package com.drariro.airkan.protocol.duokanpacket.parcel.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.video.VideoBasicInfo;

/**
 * Parcelable form of VideoBasicInfo: length, position and five strings.
 */
public class ParcelVideoBasicInfo implements Parcelable {

    public int playlength = 0;
    public int position = 0;
    public String title;
    public String url;
    public String header;
    public String deviceName;
    public String extra;

    public ParcelVideoBasicInfo() {
    }

    /**
     * Copies the fields one by one. Strings are shared by reference and may be null, which
     * writeString and readString carry through.
     */
    public ParcelVideoBasicInfo(VideoBasicInfo videoBasicInfo) {
        playlength = videoBasicInfo.playlength;
        position = videoBasicInfo.position;
        title = videoBasicInfo.title;
        url = videoBasicInfo.url;
        header = videoBasicInfo.header;
        deviceName = videoBasicInfo.deviceName;
        extra = videoBasicInfo.extra;
    }

    private ParcelVideoBasicInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Because this class implements the {@link Parcelable} interface, we need a {@link #CREATOR}
     * which can read in an object from a {@link android.os.Parcel}.
     */
    public static final Parcelable.Creator<ParcelVideoBasicInfo> CREATOR = new
            Parcelable.Creator<ParcelVideoBasicInfo>() {
                @Override
                public ParcelVideoBasicInfo createFromParcel(Parcel in) {
                    return new ParcelVideoBasicInfo(in);
                }

                @Override
                public ParcelVideoBasicInfo[] newArray(int size) {
                    return new ParcelVideoBasicInfo[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Here we read the object from {@link android.os.Parcel} in the same order that we wrote it.
     */
    public void readFromParcel(Parcel in) {
        // Order is int, int, then title, url, header, deviceName, extra. Swapping any two strings
        // silently exchanges their values, because every string has the same wire type.
        playlength = in.readInt();
        position = in.readInt();
        title = in.readString();
        url = in.readString();
        header = in.readString();
        deviceName = in.readString();
        extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playlength);
        dest.writeInt(position);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(header);
        dest.writeString(deviceName);
        dest.writeString(extra);
    }

}
