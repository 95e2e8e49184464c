/*
 * Typed read and write helpers over a SharedPreferences instance that each subclass supplies
 * through getPreferences. The one-argument getters default to false, -1 or the empty string.
 * Writes go out asynchronously through apply, except putFloat, which commits synchronously and
 * returns whether the write succeeded.
 */
package com.drariro.data;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefImpl {
    /**
     * Called afresh on every get and put, so the subclass alone decides which preference file
     * holds all keys.
     */
    protected abstract SharedPreferences getPreferences(Context context);

    protected boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    protected boolean getBoolean(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    protected float getFloat(Context context, String key) {
        // The -1 default can't be told apart from a stored -1, so callers that may store -1 need
        // the overload with an explicit default.
        return getFloat(context, key, -1);
    }

    protected float getFloat(Context context, String key, float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    protected int getInt(Context context, String key) {
        return getInt(context, key, -1);
    }

    protected int getInt(Context context, String key, int def) {
        return getPreferences(context).getInt(key, def);
    }

    protected long getLong(Context context, String key) {
        return getLong(context, key, -1);
    }

    protected long getLong(Context context, String key, long def) {
        return getPreferences(context).getLong(key, def);
    }

    protected String getString(Context context, String key) {
        return getString(context, key, "");
    }

    protected String getString(Context context, String key, String def) {
        return getPreferences(context).getString(key, def);
    }

    protected void putBoolean(Context context, String key, boolean value) {
        // Each put opens its own Editor, so several puts are separate writes, not one batch.
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    protected boolean putFloat(Context context, String key, float value) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    protected void putInt(Context context, String key, int value) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    protected void putLong(Context context, String key, long value) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    protected void putString(Context context, String key, String value) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
