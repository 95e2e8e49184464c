/*
 * Flattens five byte fields and two short handles into an Android Parcel and rebuilds an object
 * from one. writeToParcel sets a fixed order. The private constructor (through readFormParcel) and
 * the public readFromParcel both read that same order, so all three methods must change together
 * or every later field shifts.
 */
package com.drariro.airkan.protocol.duokanpacket.parcel.photo;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelPhotoQueryData implements Parcelable {
    public byte queryshow = (byte) 0;
    public byte checkavailability = (byte) 0;
    /**
     * Both handles travel as 4-byte ints on the wire, not as shorts.
     */
    public short checkinghandle;
    public short showinghandle;
    public byte status;
    public byte queryslidertype = (byte) 0;
    public byte slidertypecount = (byte) 0;

    public ParcelPhotoQueryData() {
    }

    private ParcelPhotoQueryData(Parcel in) {
        readFormParcel(in);
    }

    /**
     * Because this class implements the {@link Parcelable} interface, we need a {@link #CREATOR}
     * which can read in an object from a {@link android.os.Parcel}.
     */

    public static final Parcelable.Creator<ParcelPhotoQueryData> CREATOR = new
            Parcelable.Creator<ParcelPhotoQueryData>() {
                @Override
                public ParcelPhotoQueryData createFromParcel(Parcel in) {
                    // Builds a new object whose fields readFormParcel fills, reading from the
                    // parcel's current position.
                    return new ParcelPhotoQueryData(in);
                }
                @Override
                public ParcelPhotoQueryData[] newArray(int size) {
                    return new ParcelPhotoQueryData[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFormParcel(Parcel in) {
        queryshow = in.readByte();
        checkavailability = in.readByte();
        // The short was widened to an int on write, so the cast back is exact: a handle of -5 goes
        // out as int -5 and returns as short -5.
        checkinghandle = (short) in.readInt();
        showinghandle = (short) in.readInt();
        status = in.readByte();
        queryslidertype = in.readByte();
        slidertypecount = in.readByte();
    }

    /**
     * Here we read the object from {@link android.os.Parcel} in the same order that we wrote it.
     */
    public void readFromParcel(Parcel in) {
        queryshow = in.readByte();
        checkavailability = in.readByte();
        checkinghandle = (short) in.readInt();
        showinghandle = (short) in.readInt();
        status = in.readByte();
        queryslidertype = in.readByte();
        slidertypecount = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wire order is byte, byte, int, int, byte, byte, byte, and both readers above follow it.
        dest.writeByte(queryshow);
        dest.writeByte(checkavailability);
        dest.writeInt(checkinghandle);
        dest.writeInt(showinghandle);
        dest.writeByte(status);
        dest.writeByte(queryslidertype);
        dest.writeByte(slidertypecount);
    }

}
