package com.drariro.airkan.protocol.duokanpacket.parcel.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.video.EvlerioVideoInfo;

/**
 * Parcelable form of EvlerioVideoInfo, holding the media id, ci and preferred source.
 */
public class ParcelEvlerioVideoInfo implements Parcelable {
    public long mediaID = 0;
    public int ci = 0;
    public byte preferSource = (byte) 0;

    public ParcelEvlerioVideoInfo() {
    }

    public ParcelEvlerioVideoInfo(EvlerioVideoInfo evlerioVideoInfo) {
        mediaID = evlerioVideoInfo.mediaID;
        ci = evlerioVideoInfo.ci;
        // preferSource is cast to byte, so only its low 8 bits are carried across the parcel.
        preferSource = evlerioVideoInfo.preferSource;
    }

    private ParcelEvlerioVideoInfo(Parcel in) {
        // Unlike the photo classes, the constructor uses the public readFromParcel, so there is a
        // single read path to keep in sync with writeToParcel.
        readFromParcel(in);
    }

    /**
     * Because this class implements the {@link Parcelable} interface, we need a {@link #CREATOR}
     * which can read in an object from a {@link android.os.Parcel}.
     */
    public static final Parcelable.Creator<ParcelEvlerioVideoInfo> CREATOR = new
            Parcelable.Creator<ParcelEvlerioVideoInfo>() {
                @Override
                public ParcelEvlerioVideoInfo createFromParcel(Parcel in) {
                    return new ParcelEvlerioVideoInfo(in);
                }

                @Override
                public ParcelEvlerioVideoInfo[] newArray(int size) {
                    return new ParcelEvlerioVideoInfo[size];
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
        // Order is long, int, byte, matching writeToParcel.
        mediaID = in.readLong();
        ci = in.readInt();
        preferSource = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mediaID);
        parcel.writeInt(ci);
        parcel.writeByte(preferSource);
    }

}
