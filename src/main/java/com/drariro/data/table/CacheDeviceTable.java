/*
 * Defines the SQLite schema and content provider address for cached device records, whose columns
 * line up with the fields of CacheDevice. PROJECTION lists the same thirteen columns in the same
 * order as TABLE_CREATE_SQL, so a cursor queried with it has _id at index 0 and extra at index 12.
 * TRUST_DEVICE_SORT_ORDER puts the most recently operated device first. CREATE TABLE IF NOT EXISTS
 * lets the statement run again on an existing database without error.
 */
package com.drariro.data.table;

import android.net.Uri;

/**
 * 设备信息缓存表
 */
public class CacheDeviceTable {

    /**
     * 表名
     */
    public static final String TABLE_NAME = "device";
    /**
     * 字段
     */
    public static final String[] PROJECTION = {
            Columns._ID,
            Columns.NAME,
            Columns.WIFI_MAC,
            Columns.P2P_MAC,
            Columns.BLE_MAC,
            Columns.LELINK_ID,
            Columns.MIPLAY_ID,
            Columns.FIND_TIME,
            Columns.CONNECT_TIME,
            Columns.OPERATE_TIME,
            Columns.TYPE,
            Columns.TRUST,
            Columns.EXTRA,
    };

    /**
     * 降序排序
     */
    public static final String TRUST_DEVICE_SORT_ORDER = Columns.OPERATE_TIME + " DESC";

    /**
     * 表创建语句
     */
    public static final String TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.NAME + " TEXT,"
            + Columns.WIFI_MAC + " TEXT,"
            + Columns.P2P_MAC + " TEXT,"
            + Columns.BLE_MAC + " TEXT,"
            + Columns.LELINK_ID + " TEXT,"
            + Columns.MIPLAY_ID + " TEXT,"
            + Columns.FIND_TIME + " INTEGER,"
            + Columns.CONNECT_TIME + " INTEGER,"
            + Columns.OPERATE_TIME + " INTEGER,"
            + Columns.TYPE + " TEXT,"
            + Columns.TRUST + " INTEGER,"
            + Columns.EXTRA + " TEXT"
            + ");";

    /**
     * Uri
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.drariro.service/device");

    /**
     * all columns name
     */
    public static class Columns {

        /**
         * The _id name is the column Android cursor adapters require; it is an AUTOINCREMENT
         * primary key, so ids from deleted rows are not handed out again.
         */
        public static final String _ID = "_id";
        public static final String NAME = "name";
        /**
         * Stored column names are shorter than the entity fields: wifiMac is kept in the wifi
         * column, p2pMac in p2p and bleMac in ble.
         */
        public static final String WIFI_MAC = "wifi";
        public static final String P2P_MAC = "p2p";
        public static final String BLE_MAC = "ble";
        public static final String LELINK_ID = "lelinkId";
        public static final String MIPLAY_ID = "miplayId";
        /**
         * The three time columns are INTEGER and hold the long values of CacheDevice; operate_time
         * also drives the sort order.
         */
        public static final String FIND_TIME = "find_time";
        public static final String CONNECT_TIME = "connect_time";
        public static final String OPERATE_TIME = "operate_time";
        public static final String TYPE = "type";
        public static final String TRUST = "trust";
        public static final String EXTRA = "extra";

    }
}
