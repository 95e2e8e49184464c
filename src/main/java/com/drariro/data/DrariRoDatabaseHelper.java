/*
 * Creates and versions the SQLite file behind the device table. onCreate builds the table, and
 * onUpgrade adds it when the old version is 1. A downgrade, or an upgrade that throws, drops and
 * rebuilds the tables through resetDatabase, which loses their rows.
 */
package com.drariro.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Owns drariro.db. At version 2 it holds only the device table, and resetDatabase drops the older
 * drariro_device_connect_info table too.
 */
public class DrariRoDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "ML::DrariRoDatabaseHelper";

    private static final String DATABASE_NAME = "drariro.db";
    private static final int DATABASE_VERSION = 2;

    public DrariRoDatabaseHelper(@Nullable Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops both tables before onCreate so the schema is rebuilt from scratch. DROP IF EXISTS
     * keeps this from failing when a table is absent.
     */
    private void resetDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS drariro_device_connect_info");
        db.execSQL("DROP TABLE IF EXISTS device");
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // This column list repeats the one in onUpgrade, so a change to either one needs the same
        // change in the other to keep fresh and upgraded databases alike.
        db.execSQL("CREATE TABLE IF NOT EXISTS device (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT," +
                "wifi TEXT," +
                "p2p TEXT," +
                "ble TEXT," +
                "lelinkId TEXT," +
                "miplayId TEXT," +
                "find_time INTEGER," +
                "connect_time INTEGER," +
                "operate_time INTEGER," +
                "type TEXT," +
                "trust INTEGER," +
                "extra TEXT" +
                ");");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every downgrade discards all rows, since resetDatabase recreates empty tables.
        resetDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading drariro database from version " + oldVersion + " to " + newVersion);
        // Steps up one version at a time. From 1 the device table is created and the counter
        // becomes 2, which equals DATABASE_VERSION, so the method returns. From any other old
        // version no step runs, the counter stays short of newVersion, and only an error is
        // logged, with the schema left as it was.
        int upgradeVersion = oldVersion;
        try {
            if (upgradeVersion == 1) {
                db.execSQL("CREATE TABLE IF NOT EXISTS device (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT," +
                        "wifi TEXT," +
                        "p2p TEXT," +
                        "ble TEXT," +
                        "lelinkId TEXT," +
                        "miplayId TEXT," +
                        "find_time INTEGER," +
                        "connect_time INTEGER," +
                        "operate_time INTEGER," +
                        "type TEXT," +
                        "trust INTEGER," +
                        "extra TEXT" +
                        ");");
                upgradeVersion++;
            }

            if (upgradeVersion == newVersion) {
                // update successfully
                return;
            } else {
                Log.e(TAG, "upgrade drariro database to version " + newVersion + " fails");
            }
        } catch (Exception e) {
            // A failing SQL step falls back to resetDatabase, which drops the existing data rather
            // than leaving a half-upgraded schema.
            Log.e(TAG, "upgrade drariro database error: " + e.getMessage());
            resetDatabase(db);
        }
    }
}
