/*
 * Reports whether casting is active to other callers through ContentProvider.call. It asks the
 * DrariRoCastManager singleton on each request and packs the answer into a new Bundle. No database
 * or stored state sits behind it, so each call stands alone.
 */
package com.drariro.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.util.Log;

/**
 * Answers only call("drariro_casting"). The CRUD methods are inert and return null or 0.
 */
public class PublicDrariRoProvider extends ContentProvider {
    private static final String METHOD_DRARIRO_CASTING = "drariro_casting";

    public PublicDrariRoProvider() {
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        try {
            // The result is a Bundle whose "drariro_casting" boolean holds the cast state. null
            // means an unknown method or an exception.
            if (METHOD_DRARIRO_CASTING.equals(method)) {
                // Read fresh on each call, so the answer reflects the cast manager at that moment,
                // not a cached value.
                boolean isCasting = DrariRoCastManager.getInstance().isCasting();
                Log.e("call DrariRoProvider " + METHOD_DRARIRO_CASTING + ": " + isCasting);
                Bundle bundle = new Bundle();
                bundle.putBoolean(METHOD_DRARIRO_CASTING, isCasting);
                return bundle;
            }
        } catch (Exception e) {
            Log.e("catch DrariRoProvider call error: " + e.getMessage());
        }

        // Reached for any method name other than drariro_casting, which equals matches
        // case-sensitively, and after a caught exception.
        return null;
    }
}
