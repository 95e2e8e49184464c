/*
 * Checks that casting a device records its connect time in the cache device table, and that a
 * device found again gets that time back. Each test casts through DrariRoCastManager with cast(),
 * which calls onStart and then onStop. It then reads the table through the application's content
 * resolver with query(), or asks CacheDeviceDao and DeviceTransfer.wrap for the time. Rows are
 * matched by P2P MAC, by MiPlay id, or by a Wi-Fi MAC derived from the P2P MAC.
 */
package com.drariro.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.drariro.client.service.presence.DeviceTransfer;
import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.data.table.CacheDeviceTable;
import com.miui.bonjour.serviceinfo.impl.BonjourServiceInfoImpl;
import com.xiaomi.miplay.client.MiPlayDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The DAO keeps a process-wide map beside the table, so each test uses identifiers of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDeviceDaoTest {

    @Test
    public void castRecordsConnectTime() {
        // Taken before the cast, so the stored time must fall between this value and the clock
        // read in the assertion.
        long before = System.currentTimeMillis();
        cast(miracast("02:10:00:00:00:01"));
        try (Cursor c = query("p2p=?", "02:10:00:00:00:01")) {
            // A single cast of a new P2P MAC makes exactly one row keyed by that MAC.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            long connectTime = c.getLong(c.getColumnIndexOrThrow("connect_time"));
            assertTrue(connectTime >= before && connectTime <= System.currentTimeMillis());
        }
    }

    @Test
    public void connectTimeFollowsTheDeviceForThePickersOrder() {
        // A MiPlay speaker without a MAC, cast in an earlier run: found again, it gets that time.
        ContentValues earlier = new ContentValues();
        // The row has a MiPlay id, a connect time and a trust value, and no MAC column at all.
        earlier.put("miplayId", "7");
        earlier.put("connect_time", 1000L);
        earlier.put("trust", 0);
        // The row is written straight through the provider, not through a cast, so it stands for a
        // record left by an earlier run.
        resolver().insert(CacheDeviceTable.CONTENT_URI, earlier);
        // The two nulls leave the device without a MAC, so wrap can only match the row by MiPlay
        // id 7 to return 1000.
        DrariRoDevice speaker = DeviceTransfer.wrap(new MiPlayDevice(7, "Speaker", "127.0.0.1", null, null));
        assertEquals(1000L, speaker.getConnectTime());
        // Cast again: the same row takes the new time.
        cast(speaker);
        try (Cursor c = query("miplayId=?", "7")) {
            // A count of 1 shows the cast updated the existing row for id 7 rather than adding a
            // second one.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The new time comes from the current clock in milliseconds, which is far past 1000.
            assertTrue(c.getLong(c.getColumnIndexOrThrow("connect_time")) > 1000L);
        }

        // A TV cast over Miracast is found over AirKan: its Wi-Fi MAC differs from the P2P MAC
        // only in the first octet, and the cached connect time carries over.
        cast(miracast("02:20:00:00:00:02"));
        // A fresh device with the same P2P MAC reads back the time the cast just stored.
        long miracastTime = CacheDeviceDao.getInstance().getConnectTime(miracast("02:20:00:00:00:02"));
        BonjourServiceInfoImpl airkan = new BonjourServiceInfoImpl();
        airkan.setName("Living room TV");
        airkan.setIp("127.0.0.1");
        HashMap<String, String> txt = new HashMap<>();
        // The first octet is 00 where the cast's P2P MAC has 02; the rest is the same, and wrap
        // must still match the cached row.
        txt.put("wifiMac", "00:20:00:00:00:02");
        airkan.setProperties(txt);
        // A positive time makes sure the equality below is not two zeros from a row that was never
        // found.
        assertTrue(miracastTime > 0);
        assertEquals(miracastTime, DeviceTransfer.wrap(airkan).getConnectTime());
    }

    @Test
    public void anAirKanTvWithoutAWifiMacHasNoConnectTime() {
        // The identifier is an IP address and no Wi-Fi MAC is set, so the DAO has no key to look
        // up and answers 0.
        assertEquals(0, CacheDeviceDao.getInstance().getConnectTime(new DrariRoDevice("127.0.0.1", DeviceType.AIRKAN)));
    }

    private static DrariRoDevice miracast(String p2pMac) {
        // The P2P MAC also serves as the device identifier, so the cast row and later lookups
        // share one key.
        DrariRoDevice device = new DrariRoDevice(p2pMac, DeviceType.MIRACAST);
        device.setP2pMac(p2pMac);
        device.setName("Living room TV");
        return device;
    }

    private static void cast(DrariRoDevice device) {
        // onStart comes before onStop; the tests rely on this pair to write or refresh the row's
        // connect_time.
        DrariRoCastManager.getInstance().onStart(device);
        DrariRoCastManager.getInstance().onStop(device);
    }

    private static Cursor query(String selection, String arg) {
        return resolver().query(CacheDeviceTable.CONTENT_URI, CacheDeviceTable.PROJECTION,
                selection, new String[]{arg}, null);
    }

    private static ContentResolver resolver() {
        // Uses the Robolectric application's resolver, so CONTENT_URI resolves to the provider
        // registered in the test application.
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
