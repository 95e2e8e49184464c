package com.evlerio.airkan.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable form of a discovered service, read into a ServiceData.
 */
public class ParcelService implements Parcelable {
    public String name;
    public String type;
    public int port;
    public String[] ip;
    public String extraText;

    public ParcelService() {
    }

    private ParcelService(Parcel in) {
        name = in.readString();
        type = in.readString();
        port = in.readInt();
        ip = in.createStringArray();
        extraText = in.readString();
    }

    public static final Parcelable.Creator<ParcelService> CREATOR =
            new Parcelable.Creator<ParcelService>() {
                @Override
                public ParcelService createFromParcel(Parcel in) {
                    return new ParcelService(in);
                }

                @Override
                public ParcelService[] newArray(int size) {
                    return new ParcelService[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(port);
        dest.writeStringArray(ip);
        dest.writeString(extraText);
    }
}
