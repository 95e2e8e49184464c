/*
 * Immutable MiPlay device record that crosses process boundaries as a Parcelable. Identity rests
 * on the integer id alone, so equals and hashCode ignore the name and addresses. A list or set
 * therefore matches an updated record to the old entry with the same id.
 */
package com.xiaomi.miplay.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device reported by the MiPlay service. Equal ids are the same device: an update replaces the
 * listed entry in place.
 */
public class MiPlayDevice implements Parcelable {
    private final int mId;
    private final String mName;
    private final String mIp;
    private final String mMac;
    private final String mBluetoothAddress;

    public MiPlayDevice(int id, String name, String ip, String mac, String bluetoothAddress) {
        mId = id;
        mName = name;
        mIp = ip;
        mMac = mac;
        mBluetoothAddress = bluetoothAddress;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getIp() {
        return mIp;
    }

    public String getMac() {
        return mMac;
    }

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    @Override
    public boolean equals(Object o) {
        // Two devices with the same id but a different ip or name are equal. A null argument fails
        // instanceof and gives false.
        return o instanceof MiPlayDevice && ((MiPlayDevice) o).mId == mId;
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, which stays consistent with equals comparing ids only.
        return mId;
    }

    @Override
    public String toString() {
        return "MiPlayDevice{id=" + mId + ", name=" + mName + ", ip=" + mIp + ", mac=" + mMac
                + ", bluetoothAddress=" + mBluetoothAddress + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: id, name, ip, mac, then Bluetooth address.
        // createFromParcel reads in that same order, so a new field must be added at the same
        // position in both methods.
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mIp);
        dest.writeString(mMac);
        dest.writeString(mBluetoothAddress);
    }

    public static final Creator<MiPlayDevice> CREATOR = new Creator<MiPlayDevice>() {
        @Override
        public MiPlayDevice createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order of
            // writeToParcel.
            return new MiPlayDevice(in.readInt(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public MiPlayDevice[] newArray(int size) {
            return new MiPlayDevice[size];
        }
    };
}
