package com.drariro.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.drariro.data.table.CacheDeviceTable;
import com.drariro.util.Log;

/**
 * Exposes the device table under the com.drariro.service authority. "device" addresses all rows and
 * "device/#" addresses one row by _id.
 */
public class DrariRoProvider extends ContentProvider {
    private static final String TAG = "ML::DrariRoProvider";

    private static final String AUTHORITY = "com.drariro.service";

    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    private static final int TRUST = 1;
    private static final int TRUST_ID = 2;

    /*
     * This matcher's job is to determine the type of URI we have been asked to
     * process: the whole device table or a single device row.
     */
    static {
        sURLMatcher.addURI(AUTHORITY, "device", TRUST);
        // The # wildcard only matches digits, so the id segment concatenated into SQL below is
        // always numeric.
        sURLMatcher.addURI(AUTHORITY, "device/#", TRUST_ID);
    }

    /**
     * The database that the provider uses as its underlying data store
     */
    private DrariRoDatabaseHelper mOpenHelper;

    @Override
    public int delete(Uri uri, String selection, String[] whereArgs) {
        final int match = sURLMatcher.match(uri);
        int delete = 0;
        // Returns the number of rows deleted. The URI is notified even when that count is zero.
        switch (match) {
            case TRUST:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                delete = db.delete("device", selection,
                        whereArgs);
                break;
            case TRUST_ID:
                SQLiteDatabase db2 = mOpenHelper.getWritableDatabase();
                // If there were no selection criteria, just add the select by
                // ID
                String segment = uri.getPathSegments().get(1);
                String idSelection;
                if (TextUtils.isEmpty(selection)) {
                    // Example: device/7 with selection "trust=1" becomes "_id=7 AND (trust=1)".
                    // The parentheses keep an OR inside the caller's clause from escaping the id
                    // filter.
                    idSelection = "_id=" + segment;
                } else {
                    idSelection = "_id=" + segment + " AND ("
                            + selection + ")";
                }
                delete = db2
                        .delete("device", idSelection, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return delete;
    }

    @Override
    public String getType(Uri uri) {
        final int match = sURLMatcher.match(uri);
        switch (match) {
            case TRUST:
                return "vnd.android.cursor.dir/vnd.drariro.trust";
            case TRUST_ID:
                return "vnd.android.cursor.item/vnd.drariro.trust";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = sURLMatcher.match(uri);
        switch (match) {
            case TRUST:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                long rowId = db.insert("device",
                        null, values);
                // SQLiteDatabase.insert returns -1 on failure, so any non-negative id is a real
                // row.
                if (rowId >= 0) {
                    // The returned and notified URI is built from CacheDeviceTable.CONTENT_URI,
                    // not from the incoming uri.
                    final Uri noteUri = ContentUris.withAppendedId(
                            CacheDeviceTable.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(noteUri, null);
                    return noteUri;
                }
                // Callers receive an exception instead of null when the insert fails.
                throw new SQLException("DrariRoProvider failed to insert row");
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; the file is opened and migrated lazily
        // on first get*Database call.
        mOpenHelper = new DrariRoDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sURLMatcher.match(uri)) {

            case TRUST:
                qb.setTables("device");
                break;
            case TRUST_ID:
                qb.setTables("device");
                // The id filter is combined with any caller selection by the query builder.
                qb.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an
                // exception.
                throw new IllegalArgumentException("Unsupported URI: " + uri);

        }

        Cursor c = qb.query(mOpenHelper.getReadableDatabase(), // The database to
                // query
                projection, // The columns to return from the query
                selection, // The columns for the where clause
                selectionArgs, // The values for the where clause
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );
        if (c == null) {
            Log.e("DrariRoProvider query failed");
        } else {
            // Lets observers of this URI be re-queried after notifyChange from insert, update or
            // delete.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final int match = sURLMatcher.match(uri);
        switch (match) {
            // Only single-row updates are supported; a whole-table URI throws.
            case TRUST_ID:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                long id = Long.parseLong(uri.getPathSegments().get(1));
                // The caller's selection and selectionArgs are ignored; only the id from the path
                // filters rows.
                int count = db.update("device", values, "_id=" + id,
                        null);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

}
