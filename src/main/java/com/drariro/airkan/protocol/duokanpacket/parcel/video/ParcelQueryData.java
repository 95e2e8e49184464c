/*
 * Carries ten flag bytes and the playback values that go with them through an Android Parcel.
 * writeToParcel writes the flags first, then the values, with the two booleans encoded as single
 * bytes. readFromParcel reads back in the same order, and CREATOR reaches it through the private
 * constructor, so the write and read sequences must stay identical.
 */
package com.drariro.airkan.protocol.duokanpacket.parcel.video;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelQueryData implements Parcelable {

    /**
     * Each flag defaults to 0. Nothing here reads their values; they are only carried.
     */
    public byte queryplaystatus = (byte) 0;
    public byte queryresolution = (byte) 0;
    public byte querysource = (byte) 0;
    public byte querylen = (byte) 0;
    public byte querypos = (byte) 0;
    public byte querytitle = (byte) 0;
    public byte queryurl = (byte) 0;
    public byte querymediaid = (byte) 0;
    public byte queryci = (byte) 0;
    public byte queryvolume = (byte) 0;

    public int playlength;
    public int position;
    public String title;
    public String url;
    public boolean playing;
    public boolean pausing;
    public byte resolution;
    public byte playsource;
    public long mediaid;
    public int ci;
    public byte volume;

    public ParcelQueryData() {
    }

    /**
     * Reads every field from the parcel's current position; createFromParcel in CREATOR relies on
     * this constructor.
     */
    private ParcelQueryData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Because this class implements the {@link Parcelable} interface, we need a {@link #CREATOR}
     * which can read in an object from a {@link android.os.Parcel}.
     */

    public static final Parcelable.Creator<ParcelQueryData> CREATOR = new
            Parcelable.Creator<ParcelQueryData>() {
                @Override
                public ParcelQueryData createFromParcel(Parcel in) {
                    return new ParcelQueryData(in);
                }

                @Override
                public ParcelQueryData[] newArray(int size) {
                    return new ParcelQueryData[size];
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

        // Flags are read in wire order, which differs from declaration order: len, pos, title and
        // url come before playstatus.
        querylen = in.readByte();
        querypos = in.readByte();
        querytitle = in.readByte();
        queryurl = in.readByte();
        queryplaystatus = in.readByte();
        queryresolution = in.readByte();
        querysource = in.readByte();
        querymediaid = in.readByte();
        queryci = in.readByte();
        queryvolume = in.readByte();

        playlength = in.readInt();
        position = in.readInt();
        title = in.readString();
        url = in.readString();

        // Any nonzero byte becomes true, although writeToParcel only emits 0 or 1.
        byte playingByte = in.readByte();
        if (playingByte == 0)
            playing = false;
        else
            playing = true;

        byte pausingByte = in.readByte();
        if (pausingByte == 0)
            pausing = false;
        else
            pausing = true;

        resolution = in.readByte();
        playsource = in.readByte();
        // mediaid takes 8 bytes via readLong and ci takes 4 via readInt. A width that does not
        // match the writer misaligns volume.
        mediaid = in.readLong();
        ci = in.readInt();
        volume = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(querylen);
        dest.writeByte(querypos);
        dest.writeByte(querytitle);
        dest.writeByte(queryurl);
        dest.writeByte(queryplaystatus);
        dest.writeByte(queryresolution);
        dest.writeByte(querysource);
        dest.writeByte(querymediaid);
        dest.writeByte(queryci);
        dest.writeByte(queryvolume);

        dest.writeInt(playlength);
        dest.writeInt(position);
        // title and url may be null, because Parcel.writeString records null and readString
        // returns it as null.
        dest.writeString(title);
        dest.writeString(url);

        // Encodes the boolean as 1 or 0, so the reader's zero test restores it exactly; pausing
        // follows the same rule.
        if (playing == false)
            dest.writeByte((byte) 0);
        else
            dest.writeByte((byte) 1);

        if (pausing == false)
            dest.writeByte((byte) 0);
        else
            dest.writeByte((byte) 1);

        dest.writeByte(resolution);
        dest.writeByte(playsource);
        dest.writeLong(mediaid);
        dest.writeInt(ci);
        dest.writeByte(volume);
    }

}
