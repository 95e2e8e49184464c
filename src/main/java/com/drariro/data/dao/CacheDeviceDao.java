/*
 * Stores cast-target devices through a content provider at CacheDeviceTable.CONTENT_URI and keeps
 * two in-memory maps, keyed by each identifier a device carries, holding its last connect time and
 * whether it is trusted. cacheCastDevice finds an existing row through queryDeviceRecord, which
 * picks a per-protocol query from the device type. It then merges the non-empty identifiers into
 * that row, refreshes the maps, and updates or inserts the row. setDeviceTrust writes a trust
 * level and operate time. getConnectTime answers from the maps first and falls back to the same
 * database lookup, which also fills the maps. The instance methods share the singleton's maps,
 * while the two static list methods read only the provider.
 */
package com.drariro.data.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.data.entity.CacheDevice;
import com.drariro.data.table.CacheDeviceTable;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single instance per process, so every caller sees the same maps; the maps are not persisted
 * and are rebuilt only by lookups, cacheCastDevice and setDeviceTrust.
 */
public class CacheDeviceDao {

    private static final String TAG = "ML::TrustDeviceDao";
    /**
     * Maps a MAC address or protocol id to the connect time in milliseconds stored in its row; the
     * value is 0 when the lookup that filled it found no row.
     */
    private HashMap<String, Long> mConnectCache;
    /**
     * Maps a MAC address or protocol id to true only when its row's trust column is 2, the value
     * setDeviceTrust writes for a trusted device.
     */
    private HashMap<String, Boolean> mTrustCache;
    /**
     * Volatile so that the unlocked first check in getInstance never sees a reference to a partly
     * built instance.
     */
    private static volatile CacheDeviceDao sInstance = null;

    private CacheDeviceDao() {
        mConnectCache = new HashMap<>();
        mTrustCache = new HashMap<>();
    }

    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * stops two threads that both passed the first check from each creating an instance.
     */
    public static CacheDeviceDao getInstance() {
        if (sInstance == null) {
            synchronized (CacheDeviceDao.class) {
                if (sInstance == null) {
                    sInstance = new CacheDeviceDao();
                }
            }
        }
        return sInstance;
    }

    /**
     * Copies every entity field under its column name except _id, so an update never rewrites the
     * row id and an insert leaves it to the provider; a null entity yields empty values.
     */
    private static ContentValues transferToContentValues(CacheDevice connectInfo) {
        ContentValues values = new ContentValues();
        if (connectInfo != null) {
            values.put("name", connectInfo.getName());
            values.put("wifi", connectInfo.getWifiMac());
            values.put("p2p", connectInfo.getP2pMac());
            values.put("ble", connectInfo.getBleMac());
            values.put("lelinkId", connectInfo.getLelinkId());
            values.put("miplayId", connectInfo.getMiplayId());
            values.put("type", connectInfo.getType());
            values.put("trust", connectInfo.getTrust());
            values.put("find_time", connectInfo.getFindTime());
            values.put("connect_time", connectInfo.getConnectTime());
            values.put("operate_time", connectInfo.getOperateTime());
            values.put("extra", connectInfo.getExtra());
        }
        return values;
    }

    /**
     * Reads only the current row, so the caller must position the cursor first. Each column is
     * read only when the cursor has it, so a projection lacking a column leaves that field at the
     * entity's default; a null cursor gives a blank entity.
     */
    private static CacheDevice createFromCursor(Cursor cursor) {
        CacheDevice connectInfo = new CacheDevice();
        if (cursor != null) {
            int pos = cursor.getColumnIndex("_id");
            if (pos != -1) {
                connectInfo.setId(cursor.getInt(pos));
            }
            pos = cursor.getColumnIndex("name");
            if (pos != -1) {
                connectInfo.setName(cursor.getString(pos));
            }
            pos = cursor.getColumnIndex("wifi");
            if (pos != -1) {
                connectInfo.setWifiMac(cursor.getString(pos));
            }
            pos = cursor.getColumnIndex("p2p");
            if (pos != -1) {
                connectInfo.setP2pMac(cursor.getString(pos));
            }
            pos = cursor.getColumnIndex("ble");
            if (pos != -1) {
                connectInfo.setBleMac(cursor.getString(pos));
            }
            pos = cursor.getColumnIndex("lelinkId");
            if (pos != -1) {
                connectInfo.setLelinkId(cursor.getString(pos));
            }
            pos = cursor.getColumnIndex("miplayId");
            if (pos != -1) {
                connectInfo.setMiplayId(cursor.getString(pos));
            }
            pos = cursor.getColumnIndex("type");
            if (pos != -1) {
                connectInfo.setType(cursor.getString(pos));
            }
            pos = cursor.getColumnIndex("trust");
            if (pos != -1) {
                connectInfo.setTrust(cursor.getInt(pos));
            }
            pos = cursor.getColumnIndex("find_time");
            if (pos != -1) {
                connectInfo.setFindTime(cursor.getLong(pos));
            }
            pos = cursor.getColumnIndex("connect_time");
            if (pos != -1) {
                connectInfo.setConnectTime(cursor.getLong(pos));
            }
            pos = cursor.getColumnIndex("operate_time");
            if (pos != -1) {
                connectInfo.setOperateTime(cursor.getLong(pos));
            }
            pos = cursor.getColumnIndex("extra");
            if (pos != -1) {
                connectInfo.setExtra(cursor.getString(pos));
            }
        }
        return connectInfo;
    }

    /**
     * Returns every row in the provider's order. If reading fails partway, the rows read so far
     * are returned, or an empty list if the query itself threw; the cursor is closed in every
     * case.
     */
    public static List<CacheDevice> getDeviceList(Context context) {
        List<CacheDevice> deviceList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CacheDeviceTable.CONTENT_URI,
                    CacheDeviceTable.PROJECTION, null, null, null);
            if (cursor != null) {
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CacheDevice deviceRecord = createFromCursor(cursor);
                    deviceList.add(deviceRecord);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeviceList error: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceList;
    }

    /**
     * Returns only rows whose trust is above -1, newest operate_time first: rows raised to 0 by
     * cacheCastDevice for MiPlay, or set to 1 or 2 by setDeviceTrust.
     */
    public static List<CacheDevice> getTrustDeviceList(Context context) {
        List<CacheDevice> deviceList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CacheDeviceTable.CONTENT_URI,
                    CacheDeviceTable.PROJECTION, "trust" + ">" + "-1", null,
                    "operate_time" + " DESC");
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CacheDevice deviceRecord = createFromCursor(cursor);
                    deviceList.add(deviceRecord);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getDeviceList error: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceList;
    }

    /**
     * Returns the new row id parsed from the URI the provider returns, narrowed to int. It returns
     * -1 for a null entity, a null URI or any exception.
     */
    public int insertTrustDevice(CacheDevice cacheDevice) {

        if (cacheDevice == null) {
            return -1;
        }

        int id = -1;
        try {
            Uri uri = DrariRoApplication.getAppContext().getContentResolver().insert(
                    CacheDeviceTable.CONTENT_URI, transferToContentValues(cacheDevice));
            if (uri != null) {
                id = (int) ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertConnectInfo error: ", e);
        }
        return id;
    }

    /**
     * Rewrites every mapped column of the row at CONTENT_URI/id from the entity and returns the
     * provider's count of changed rows, or -1 if the call throws.
     */
    public int updateTrustDevice(int id, CacheDevice connectInfo) {
        int back;
        try {
            Uri uri = ContentUris.withAppendedId(CacheDeviceTable.CONTENT_URI, id);
            back = DrariRoApplication.getAppContext().getContentResolver().update(
                    uri, transferToContentValues(connectInfo), null, null);
        } catch (Exception e) {
            back = -1;
            Log.e(TAG, "updateConnectInfo error: ", e);
        }
        return back;
    }

    /**
     * Writes only the columns present in values, so every other stored column keeps its value;
     * setDeviceTrust relies on this to change trust and operate time alone.
     */
    private int updateTrustDevice(int id, ContentValues values) {
        int back;
        try {
            Uri uri = ContentUris.withAppendedId(CacheDeviceTable.CONTENT_URI, id);
            back = DrariRoApplication.getAppContext().getContentResolver().update(
                    uri, values, null, null);
        } catch (Exception e) {
            back = -1;
            Log.e(TAG, "updateConnectInfo error: ", e);
        }
        return back;
    }

    /**
     * Each protocol branch also stores the result in the maps even when no row is found, giving
     * connect time 0 and untrusted, so a later getConnectTime hits the map instead of querying
     * again. Any other type returns null and leaves the maps untouched.
     */
    public CacheDevice queryDeviceRecord(DrariRoDevice device) {
        CacheDevice cacheDevice = null;
        DeviceType type = device.getType();
        switch (type) {
            case MIPLAY:
                cacheDevice = queryDeviceByMiPlay(device.getMiplayId(), device.getWifiMac(),
                        device.getBleMac());
                cacheToMap(device, cacheDevice);
                break;
            case LELINK:
                cacheDevice = queryDeviceByLeLink(device.getLelinkId());
                cacheToMap(device, cacheDevice);
                break;
            case MIRACAST:
                cacheDevice = queryDeviceByMiracast(device.getP2pMac());
                cacheToMap(device, cacheDevice);
                break;
            case AIRKAN:
                cacheDevice = queryDeviceByAirKan(device.getWifiMac());
                cacheToMap(device, cacheDevice);
                break;
            default:
                break;
        }
        return cacheDevice;
    }

    private CacheDevice queryDeviceByAirKan(String mac) {
        CacheDevice airKanDevice = null;
        // The stored p2p MAC is matched by suffix from the third character on, so a p2p address
        // differing from the wifi address only in its first two characters still matches; a
        // missing mac, or one shorter than two characters, has no record.
        Cursor cursor = null;
        try {
            String subMac = mac.substring(2);
            // When the or-condition matches several rows, only the first row in the provider's
            // order is used.
            cursor = DrariRoApplication.getAppContext().getContentResolver().query(
                    CacheDeviceTable.CONTENT_URI, CacheDeviceTable.PROJECTION,
                    "wifi=?" + " or " + "p2p" + " like ?",
                    new String[]{String.valueOf(mac), "%" + subMac}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    airKanDevice = createFromCursor(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryDeviceByP2p error: ", e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return airKanDevice;
    }

    private CacheDevice queryDeviceByLeLink(String lelinkId) {
        CacheDevice leLinkDevice = null;
        Cursor cursor = null;
        try {
            // Only an exact lelinkId match counts; no MAC address is consulted for this type.
            cursor = DrariRoApplication.getAppContext().getContentResolver()
                    .query(CacheDeviceTable.CONTENT_URI, CacheDeviceTable.PROJECTION,
                            "lelinkId=?", new String[]{String.valueOf(lelinkId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    leLinkDevice = createFromCursor(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryDeviceByP2p error: ", e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return leLinkDevice;
    }

    private CacheDevice queryDeviceByMiPlay(String miplayId, String wifiMac, String bleMac) {
        CacheDevice miPlayDevice = null;
        Cursor cursor = null;
        try {
            // A row matching any one of the three identifiers is taken, so a device that changed
            // one identifier still finds its record; the first matching row wins.
            cursor = DrariRoApplication.getAppContext().getContentResolver().query(
                    CacheDeviceTable.CONTENT_URI, CacheDeviceTable.PROJECTION,
                    "miplayId=?"
                            + " or " + "ble" + "=?"
                            + " or " + "wifi" + "=?",
                    new String[]{String.valueOf(miplayId), String.valueOf(bleMac),
                            String.valueOf(wifiMac)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    miPlayDevice = createFromCursor(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryDeviceByP2p error: ", e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return miPlayDevice;
    }

    private CacheDevice queryDeviceByMiracast(String p2p) {
        CacheDevice miracastDevice = null;
        // Same suffix rule in reverse: a stored wifi MAC matches when it ends with this p2p MAC
        // minus its first two characters, e.g. "02:11:22:33:44:55" matches wifi
        // "00:11:22:33:44:55". A sink without an address has no p2p MAC and no record.
        Cursor cursor = null;
        try {
            String subP2p = p2p.substring(2);
            cursor = DrariRoApplication.getAppContext().getContentResolver().query(
                    CacheDeviceTable.CONTENT_URI, CacheDeviceTable.PROJECTION,
                    "p2p=?" + " or " + "wifi" + " like ?",
                    new String[]{String.valueOf(p2p), "%" + subP2p}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    miracastDevice = createFromCursor(cursor);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryDeviceByP2p error: ", e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return miracastDevice;
    }

    public void cacheCastDevice(DrariRoDevice device) {

        // Read once so the stored row and both maps carry the same connect time.
        long thisConnectTime = System.currentTimeMillis();
        DeviceType deviceType = device.getType();
        String name = device.getName();
        String p2pMac = device.getP2pMac();
        String wifiMac = device.getWifiMac();
        String bleMac = device.getBleMac();
        String miPlayId = device.getMiplayId();
        String lelinkId = device.getLelinkId();

        //trust list / dao
        CacheDevice cacheDevice = queryDeviceRecord(device);
        // The id stays -1 only when no row was found, and that choice later selects insert over
        // update.
        int id = -1;
        if (cacheDevice == null) {
            cacheDevice = new CacheDevice();
        } else {
            id = cacheDevice.getId();
        }
        // Type and connect time are always overwritten. Each other field is replaced only by a
        // non-empty value, and MACs only by a value other than the all-zero address, so an address
        // learned earlier is not erased by a blank one from a later discovery.
        cacheDevice.setType(deviceType.getDesc());
        cacheDevice.setConnectTime(thisConnectTime);

        if (!TextUtils.isEmpty(name)) {
            cacheDevice.setName(name);
        }
        if (!TextUtils.isEmpty(p2pMac) && !"00:00:00:00:00:00".equals(p2pMac)) {
            cacheDevice.setP2pMac(p2pMac);
        }
        if (!TextUtils.isEmpty(wifiMac) && !"00:00:00:00:00:00".equals(wifiMac)) {
            cacheDevice.setWifiMac(wifiMac);
        }
        if (!TextUtils.isEmpty(bleMac) && !"00:00:00:00:00:00".equals(bleMac)) {
            cacheDevice.setBleMac(bleMac);
        }
        if (!TextUtils.isEmpty(miPlayId)) {
            cacheDevice.setMiplayId(miPlayId);
        }
        if (!TextUtils.isEmpty(lelinkId)) {
            cacheDevice.setLelinkId(lelinkId);
        }
        // A MiPlay record still at trust -1 is raised to 0, which puts it in getTrustDeviceList;
        // rows for other types stay at -1 until setDeviceTrust is called.
        if (cacheDevice.getTrust() == -1
                && deviceType == DeviceType.MIPLAY) {
            cacheDevice.setTrust(0);
        }
        // The maps are refreshed before the write, so getConnectTime sees the new time even if the
        // provider call fails.
        cacheToMap(device, cacheDevice);
        // The id returned by an insert is not kept on the entity, so the next cacheCastDevice call
        // finds the row again through queryDeviceRecord.
        if (id > -1) {
            updateTrustDevice(id, cacheDevice);
        } else {
            insertTrustDevice(cacheDevice);
        }
    }

    /**
     * Derives the cached values from the row; a null row gives connect time 0 and untrusted. The
     * keys come from the live device, not from the row.
     */
    private void cacheToMap(DrariRoDevice device, CacheDevice cacheDevice) {
        long connectTime = cacheDevice == null ? 0 : cacheDevice.getConnectTime();
        boolean trust = cacheDevice != null
                && cacheDevice.getTrust() == 2;
        cacheToMap(device.getP2pMac(), device.getWifiMac(), device.getBleMac(), device.getMiplayId(), device.getLelinkId(), connectTime, trust);
    }

    /**
     * Trust is passed in explicitly because the row in the database still holds its old trust
     * value at this point.
     */
    private void cacheToMap(CacheDevice device, boolean trust) {
        long connectTime = device == null ? 0 : device.getConnectTime();
        cacheToMap(device.getP2pMac(), device.getWifiMac(), device.getBleMac(), device.getMiplayId(), device.getLelinkId(), connectTime, trust);
    }

    /**
     * Writes the same pair under each usable identifier, so a later lookup by any one of them
     * hits. If two devices share an identifier, the later call overwrites the earlier entry.
     */
    private void cacheToMap(String p2pMac, String wifiMac, String bleMac, String miplayId, String lelinkId, long connectTime, boolean trust) {
        if (!TextUtils.isEmpty(p2pMac) && !"00:00:00:00:00:00".equals(p2pMac)) {
            mConnectCache.put(p2pMac, connectTime);
            mTrustCache.put(p2pMac, trust);
        }
        if (!TextUtils.isEmpty(wifiMac) && !"00:00:00:00:00:00".equals(wifiMac)) {
            mConnectCache.put(wifiMac, connectTime);
            mTrustCache.put(wifiMac, trust);
        }
        if (!TextUtils.isEmpty(bleMac) && !"00:00:00:00:00:00".equals(bleMac)) {
            mConnectCache.put(bleMac, connectTime);
            mTrustCache.put(bleMac, trust);
        }
        if (!TextUtils.isEmpty(miplayId)) {
            mConnectCache.put(miplayId, connectTime);
            mTrustCache.put(miplayId, trust);
        }
        if (!TextUtils.isEmpty(lelinkId)) {
            mConnectCache.put(lelinkId, connectTime);
            mTrustCache.put(lelinkId, trust);
        }
    }

    /**
     * True stores trust 2 and false stores 1, never 0 or -1. The maps are updated first with the
     * passed flag and the entity's current connect time. The row is addressed by device.getId(),
     * so the entity must come from the table, as getDeviceList and getTrustDeviceList return.
     */
    public void setDeviceTrust(CacheDevice device, boolean trust) {

        cacheToMap(device, trust);
        ContentValues values = new ContentValues();
        values.put("trust", trust ? 2 : 1);
        values.put("operate_time", System.currentTimeMillis());
        updateTrustDevice(device.getId(), values);
    }

    /**
     * Checks only the identifiers that the type's database lookup uses. MiPlay tries wifi, then
     * BLE, then the MiPlay id; Miracast checks only the exact p2p MAC, not the suffix match used
     * in the database. An unknown type returns 0 without a lookup.
     */
    public long getConnectTime(DrariRoDevice device) {
        System.currentTimeMillis();
        long connectTime = 0;
        DeviceType type = device.getType();
        switch (type) {
            case MIPLAY:
                String wifiMac = device.getWifiMac();
                // containsKey is needed because a key stored after a failed lookup maps to 0, and
                // that 0 is returned here as a valid hit.
                if (mConnectCache.containsKey(wifiMac)) {
                    return mConnectCache.get(wifiMac);
                }
                String bleMac = device.getBleMac();
                if (mConnectCache.containsKey(bleMac)) {
                    return mConnectCache.get(bleMac);
                }
                String miPlayId = device.getMiplayId();
                if (mConnectCache.containsKey(miPlayId)) {
                    return mConnectCache.get(miPlayId);
                }
                break;
            case LELINK:
                String lelinkId = device.getLelinkId();
                if (mConnectCache.containsKey(lelinkId)) {
                    return mConnectCache.get(lelinkId);
                }
                break;
            case MIRACAST:
                String p2pMac = device.getP2pMac();
                if (mConnectCache.containsKey(p2pMac)) {
                    return mConnectCache.get(p2pMac);
                }
                break;
            case AIRKAN:
                String subMac = device.getWifiMac();
                if (mConnectCache.containsKey(subMac)) {
                    return mConnectCache.get(subMac);
                }
                break;
            default:
                return connectTime;
        }
        // On a map miss, the lookup fills the maps as a side effect, so a repeat call for the same
        // device is answered from memory. A missing row gives 0.
        CacheDevice cacheDevice = queryDeviceRecord(device);
        if (cacheDevice != null) {
            connectTime = cacheDevice.getConnectTime();
        }
        return connectTime;
    }

}
