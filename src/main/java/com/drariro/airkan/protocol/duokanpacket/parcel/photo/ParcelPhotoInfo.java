package com.drariro.airkan.protocol.duokanpacket.parcel.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrier for one photo entry, a short handle and a title.
 */
public class ParcelPhotoInfo implements Parcelable {
    public short handle = (short) 0;
    public String title;

    public ParcelPhotoInfo() {
    }

    private ParcelPhotoInfo(Parcel in) {
        readFormParcel(in);
    }

    /**
     * Because this class implements the {@link Parcelable} interface, we need a {@link #CREATOR}
     * which can read in an object from a {@link android.os.Parcel}.
     */

    public static final Parcelable.Creator<ParcelPhotoInfo> CREATOR = new
            Parcelable.Creator<ParcelPhotoInfo>() {
                @Override
                public ParcelPhotoInfo createFromParcel(Parcel in) {
                    return new ParcelPhotoInfo(in);
                }
                @Override
                public ParcelPhotoInfo[] newArray(int size) {
                    return new ParcelPhotoInfo[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFormParcel(Parcel in) {
        // The handle is written with writeInt and narrowed here, so only the low 16 bits are kept.
        handle = (short) in.readInt();
        title = in.readString();
    }

    /**
     * Here we read the object from {@link android.os.Parcel} in the same order that we wrote it.
     */
    public void readFromParcel(Parcel in) {
        // Must stay in step with readFormParcel and writeToParcel: int handle, then title string.
        handle = (short) in.readInt();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(handle);
        dest.writeString(title);
    }

}
