package com.evlerio.airkan.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable device record that ServiceList builds from each service: name, type and address, the
 * mDNS extra text and what is parsed from it.
 */
public class ParcelDeviceData implements Parcelable {
    public String mName;
    public String mType;
    public String mIp;
    public String mExtraText;
    public int mPlatformId;
    // the adb service's own mac, otherwise the box MAC from the extra text
    public String mMac;
    public String mRid;
    public String tvapmac;
    public int operator;

    public ParcelDeviceData(String name, String type, String ip, String extraText) {
        mName = name;
        mType = type;
        mIp = ip;
        mExtraText = extraText;
    }

    public ParcelDeviceData(String name, String type, String ip, String extraText,
            int platformId, String mac, String rid) {
        this(name, type, ip, extraText);
        mPlatformId = platformId;
        mMac = mac;
        mRid = rid;
    }

    private ParcelDeviceData(Parcel in) {
        mName = in.readString();
        mType = in.readString();
        mIp = in.readString();
        mExtraText = in.readString();
        mPlatformId = in.readInt();
        mMac = in.readString();
        mRid = in.readString();
        tvapmac = in.readString();
        operator = in.readInt();
    }

    public static final Parcelable.Creator<ParcelDeviceData> CREATOR =
            new Parcelable.Creator<ParcelDeviceData>() {
                @Override
                public ParcelDeviceData createFromParcel(Parcel in) {
                    return new ParcelDeviceData(in);
                }

                @Override
                public ParcelDeviceData[] newArray(int size) {
                    return new ParcelDeviceData[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeString(mIp);
        dest.writeString(mExtraText);
        dest.writeInt(mPlatformId);
        dest.writeString(mMac);
        dest.writeString(mRid);
        dest.writeString(tvapmac);
        dest.writeInt(operator);
    }
}
