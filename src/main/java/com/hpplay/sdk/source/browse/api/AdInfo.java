/*
 * Wraps one ad creative's JSON object and reads its fields on demand instead of holding them
 * separately. The same object is flattened to a string for a parcel and parsed back on the other
 * side.
 */
package com.hpplay.sdk.source.browse.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One creative from the ad server's reply (the first entry of its data array), kept as the JSON
 * it came in, which is also what crosses the SDK service's binder.
 */
public class AdInfo implements Parcelable {

    private final JSONObject mJson;

    public AdInfo(JSONObject json) {
        mJson = json;
    }

    public int getCreativeId() {
        // optInt gives 0 when the key is missing or not a number.
        return mJson.optInt("creative_id");
    }

    public String getAdSessionId() {
        // Gives an empty string, not null, when the reply has no session id.
        return mJson.optString("session_id");
    }

    /**
     * The creative nested in this one, or null.
     */
    public AdInfo getSubCreative() {
        JSONObject sub = mJson.optJSONObject("sub_creative");
        return sub == null ? null : new AdInfo(sub);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole creative travels as its JSON text, nested sub creative included, so nothing is
        // lost across the binder.
        dest.writeString(mJson.toString());
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            try {
                return new AdInfo(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // Only toString of a JSONObject was written, so this cannot happen.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
