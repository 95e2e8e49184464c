package com.drariro.airkan.protocol.duokanpacket.parcel.photo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrier for an offer: data address, TCP port, screen size and device name. Field
 * order on the wire is fixed by writeToParcel and must match both read methods.
 */
public class ParcelOfferData implements Parcelable {

    public String dataip;
    public int tcpport;
    public short screenWidth;
    public short screenHeight;
    public String mDeviceName;

    public ParcelOfferData() {
    }

    private ParcelOfferData(Parcel in) {
        readFormParcel(in);
    }

    /**
     * Because this class implements the {@link Parcelable} interface, we need a {@link #CREATOR}
     * which can read in an object from a {@link android.os.Parcel}.
     */

    public static final Parcelable.Creator<ParcelOfferData> CREATOR = new
            Parcelable.Creator<ParcelOfferData>() {
                @Override
                public ParcelOfferData createFromParcel(Parcel in) {
                    return new ParcelOfferData(in);
                }

                @Override
                public ParcelOfferData[] newArray(int size) {
                    return new ParcelOfferData[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFormParcel(Parcel in) {
        dataip = in.readString();
        tcpport = in.readInt();
        // Width and height travel as ints and are narrowed back to short, so values outside
        // -32768..32767 do not survive a round trip; 40000 would come back as -25536.
        screenWidth = (short) in.readInt();
        screenHeight = (short) in.readInt();
        mDeviceName = in.readString();
    }

    /**
     * Here we read the object from {@link android.os.Parcel} in the same order that we wrote it.
     */
    public void readFromParcel(Parcel in) {
        // Keep this sequence identical to readFormParcel and writeToParcel: string, int, int, int,
        // string. Any reorder shifts every later field.
        dataip = in.readString();
        tcpport = in.readInt();
        screenWidth = (short) in.readInt();
        screenHeight = (short) in.readInt();
        mDeviceName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataip);
        dest.writeInt(tcpport);
        dest.writeInt(screenWidth);
        dest.writeInt(screenHeight);
        dest.writeString(mDeviceName);
    }
}
