/*
 * Wraps one private SharedPreferences file as a process-wide singleton. initPreference creates it
 * once, and every other class reaches it through getInstance, so initPreference must come first.
 */
package com.hpplay.sdk.source.common.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings that outlive the process: the cloud urls, the verification result, the
 * device history, the log files.
 */
public class Preference {

    private static final String NAME = "source_sdk_config";

    private static Preference sInstance;

    private final SharedPreferences mPrefs;

    private Preference(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        mPrefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preference initPreference(Context context) {
        // Only the first call builds the instance; later contexts are ignored and the same
        // instance is returned.
        if (sInstance == null) {
            sInstance = new Preference(context);
        }
        return sInstance;
    }

    /**
     * Null until initPreference ran.
     */
    public static Preference getInstance() {
        return sInstance;
    }

    public String get(String key) {
        // An unset key reads as an empty string, not null.
        return get(key, "");
    }

    public String get(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background; a get right after it already sees the new value.
        mPrefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
