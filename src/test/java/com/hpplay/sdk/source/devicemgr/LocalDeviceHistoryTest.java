/*
 * Drives the device history returned by ChannelInteractiveFactory.createDeviceManager through
 * addDevices, removeDevices and the sync that start() begins. The saved JSON is read straight from
 * Preference. Each test first empties the stored key so that history from another test cannot leak
 * in. The first test overfills the cap, deletes one entry, and expects the sync to hand back the
 * rest oldest first. The second adds one uid twice from different addresses and expects a single
 * entry with the later address.
 */
package com.hpplay.sdk.source.devicemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.factory.ChannelInteractiveFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device history keeps the 10 latest receivers as JSON in Preference key_local_service_config,
 * forgets a deleted one, and a sync reads back what it keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDeviceHistoryTest {

    private static final String KEY = "key_local_service_config";

    @Test
    public void keepsTenLatestAndForgetsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preference.initPreference(app).put(KEY, "");
        DeviceBrowser history = ChannelInteractiveFactory.createDeviceManager(app);
        // Twelve receivers, two more than the history keeps.
        LelinkServiceInfo[] tvs = new LelinkServiceInfo[12];
        for (int i = 0; i < tvs.length; i++) {
            BrowserInfo found = new BrowserInfo(1, 1);
            found.setUid("uid-" + i);
            found.setName("TV " + i);
            // Receiver i gets ip 127.0.0.(i+1) and port 7000+i.
            found.setIp("127.0.0." + (i + 1));
            found.setPort(7000 + i);
            tvs[i] = new LelinkServiceInfo(1, found);
        }
        history.addDevices(tvs);
        JSONArray saved = new JSONArray(Preference.getInstance().get(KEY));
        assertEquals(10, saved.length());
        // Entries are stored oldest first, so uid-0 and uid-1 were pushed out.
        assertEquals("uid-2", saved.getJSONObject(0).getString("uid"));
        assertEquals("uid-11", saved.getJSONObject(9).getString("uid"));

        history.removeDevices(tvs[5]);
        saved = new JSONArray(Preference.getInstance().get(KEY));
        assertEquals(9, saved.length());
        // The closing quote ties the match to the whole uid value.
        assertFalse(saved.toString().contains("uid-5\""));

        final List<LelinkServiceInfo> synced = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // onSync may come from another thread, so the latch marks when synced has been filled.
        history.setListener(new DeviceBrowser.DeviceListener() {
            @Override
            public void onAddDevice(LelinkServiceInfo... infos) {
            }

            @Override
            public void onSync(int count, List<LelinkServiceInfo> infos) {
                synced.addAll(infos);
                done.countDown();
            }
        });
        history.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The ten kept, minus the deleted uid-5, leaves nine.
        assertEquals(9, synced.size());
        LelinkServiceInfo first = synced.get(0);
        assertEquals("TV 2", first.getName());
        assertEquals("127.0.0.3", first.getBrowserInfos().get(1).getIp());
        assertEquals(7002, first.getPort());
    }

    @Test
    public void savesRediscoveredReceiverAtItsNewAddress() throws Exception {
        Preference.initPreference(RuntimeEnvironment.getApplication()).put(KEY, "");
        DeviceBrowser history = ChannelInteractiveFactory.createDeviceManager(RuntimeEnvironment.getApplication());
        // The same receiver is found again after it moved to another address.
        for (String ip : new String[] {"127.0.0.1", "127.0.0.9"}) {
            BrowserInfo found = new BrowserInfo(1, 1);
            found.setUid("uid-moved");
            found.setName("Moved TV");
            found.setIp(ip);
            history.addDevices(new LelinkServiceInfo(1, found));
        }

        JSONArray saved = new JSONArray(Preference.getInstance().get(KEY));
        // The second add with the same uid leaves a single entry rather than adding another.
        assertEquals(1, saved.length());
        assertEquals("127.0.0.9", saved.getJSONObject(0).getString("ip"));
    }
}
