package com.drariro.airkan.protocol.duokanpacket.parcel.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable carrying a single music control byte for a reverse request.
 */
public class ParcelReverseRequest implements Parcelable {
	public byte musicControl = (byte) 0;

	public ParcelReverseRequest() {
	}

	private ParcelReverseRequest(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Because this class implements the {@link Parcelable} interface, we need a {@link #CREATOR}
	 * which can read in an object from a {@link android.os.Parcel}.
	 */
	public static final Parcelable.Creator<ParcelReverseRequest> CREATOR = new Parcelable.Creator<ParcelReverseRequest>() {
		@Override
		public ParcelReverseRequest createFromParcel(Parcel in) {
			return new ParcelReverseRequest(in);
		}

		@Override
		public ParcelReverseRequest[] newArray(int size) {
			return new ParcelReverseRequest[size];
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
		// The whole payload is one byte, so the write side must send exactly one writeByte.
		musicControl = in.readByte();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte(musicControl);
	}

}
