package com.drariro.airkan.protocol.duokanpacket.parcel.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrier for a slider type entry, a byte handle and a title.
 */
public class ParcelSliderType implements Parcelable {
    public byte handle = (byte) 0;
    public String title;

    public ParcelSliderType() {
    }

    private ParcelSliderType(Parcel in) {
        readFormParcel(in);
    }

    /**
     * Because this class implements the {@link Parcelable} interface, we need a {@link #CREATOR}
     * which can read in an object from a {@link android.os.Parcel}.
     */

    public static final Parcelable.Creator<ParcelSliderType> CREATOR = new
            Parcelable.Creator<ParcelSliderType>() {
                @Override
                public ParcelSliderType createFromParcel(Parcel in) {
                    return new ParcelSliderType(in);
                }
                @Override
                public ParcelSliderType[] newArray(int size) {
                    return new ParcelSliderType[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFormParcel(Parcel in) {
        handle = in.readByte();
        title = in.readString();
    }

    /**
     * Here we read the object from {@link android.os.Parcel} in the same order that we wrote it.
     */
    public void readFromParcel(Parcel in) {
        // Mirrors readFormParcel and writeToParcel: one byte, then a string. Unlike
        // ParcelPhotoInfo, the handle is a byte on the wire, not an int.
        handle = in.readByte();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(handle);
        dest.writeString(title);
    }

}
