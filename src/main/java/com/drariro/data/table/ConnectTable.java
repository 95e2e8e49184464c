/*
 * Describes a deprecated table of past connections, one row per device name, device id, connect
 * time and package name, with its creation SQL, a projection in creation order and a content
 * provider address. Its URI shares the authority of the device cache table and differs only in the
 * connect path.
 */
package com.drariro.data.table;

import android.net.Uri;

/**
 * 设备连接信息表，已废弃
 */
@Deprecated
public class ConnectTable {

    /**
     * 投屏表
     */
    public static final String TABLE_NAME = "drariro_device_connect_info";

    /**
     * 废弃，创建表语句
     */
    public static final String TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Columns.NAME + " TEXT,"
            + Columns.DEVICE_ID + " TEXT,"
            + Columns.TIME + " TEXT,"
            + Columns.PKG + " TEXT"
            + ");";

    /**
     * 废弃，字段
     */
    public static final String[] PROJECTION = {
            Columns._ID,
            Columns.NAME,
            Columns.DEVICE_ID,
            Columns.TIME,
            Columns.PKG
    };

    /**
     * 废弃，内容提供者Uri
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.drariro.service/connect");

    /**
     * 废弃，字段名
     */
    public static class Columns {

        /**
         * The id column here is named Id rather than _id, and TIME is declared TEXT, so rows from
         * this table are not read the same way as the device cache.
         */
        public static final String _ID = "Id";
        /**
         * 设备名称
         */
        public static final String NAME = "DeviceName";
        /**
         * 设备id
         */
        public static final String DEVICE_ID = "DeviceId";
        /**
         * 连接时间
         */
        public static final String TIME = "ConnectTime";
        /**
         * 连接的应用包名
         */
        public static final String PKG = "PackageName";
    }
}
