/*
 * Feeds DeviceManager device reports from AirKan (Bonjour), Miracast (WifiDisplay) and Lelink. It
 * checks the mirror and content lists, and what the registered IMcsDeviceListeners hear. mHeard
 * records each callback as "found key type p2pMac wifiMac" or "lost key", so order and MAC fields
 * can be asserted. DeviceManager is a singleton, so tearDown empties its lists and drops its
 * listeners after each test.
 */
package com.drariro.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.display.WifiDisplay;
import android.os.RemoteException;

import com.drariro.api.v1.aidl.IMcsDeviceListener;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.client.service.type.DeviceType;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.miui.bonjour.serviceinfo.impl.BonjourServiceInfoImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The rules by which DeviceManager merges and removes what the protocols report. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final DeviceManager mManager = DeviceManager.getsInstance();
    /**
     * One entry per listener callback, in the order the manager sends them.
     */
    private final List<String> mHeard = new ArrayList<>();

    @After
    public void tearDown() {
        mManager.clean();
        mManager.clearRemoteListener();
    }

    @Test
    public void mergesByMacAndIpWithProtocolPriority() {
        listen();
        mManager.addAirKanDevice(airKan("10.0.0.5", "TV", "a0:00:00:00:00:05", "a2:00:00:00:00:05"));
        // A Miracast sink with the TV's p2p MAC takes the TV's place in the mirror list only.
        mManager.updateMiracastDevice(new WifiDisplay[]{display("a2:00:00:00:00:05", "TV")});
        // The sink is keyed by its address, the TV's p2p MAC, and replaces the TV's ip entry in
        // the mirror list.
        assertEquals(DeviceType.MIRACAST, mManager.getMirrorDevice().get("a2:00:00:00:00:05").getType());
        assertFalse(mManager.getMirrorDevice().containsKey("10.0.0.5"));
        // The content list still holds the AirKan TV under its ip.
        assertEquals(DeviceType.AIRKAN, mManager.getContentDevice("10.0.0.5").getType());
        // A Lelink receiver on an AirKan TV's ip stays hidden, and carries its ip as Wi-Fi MAC.
        mManager.addAirKanDevice(airKan("10.0.0.6", "TV2", "a0:00:00:00:00:06", null));
        mManager.updateLeLinkDevice(List.of(lelink("10.0.0.6"), lelink("10.0.0.7")));
        assertEquals(DeviceType.AIRKAN, mManager.getMirrorDevice().get("10.0.0.6").getType());
        assertTrue(mHeard.contains("found 10.0.0.7 lelink null 10.0.0.7"));
        // A sink without a real address has no p2p MAC.
        mManager.updateMiracastDevice(new WifiDisplay[]{display("00:00:00:00:00:00", "Old")});
        assertTrue(mHeard.contains("found 00:00:00:00:00:00 miracast null null"));
    }

    @Test
    public void removalShowsWhatWasHiddenAndReachesEveryListener() {
        // A listener whose app died must not keep the others from hearing.
        mManager.addRemoteListener(new IMcsDeviceListener.Stub() {
            @Override
            public void onDeviceFound2(String key, String name, String type, String p2pMac,
                    String wifiMac, String connectTime) throws RemoteException {
                throw new RemoteException("dead");
            }

            @Override
            public void onDeviceLost(String key) throws RemoteException {
                throw new RemoteException("dead");
            }
        });
        listen();
        BonjourServiceInfoImpl tv = airKan("10.0.0.5", "TV", "a0:00:00:00:00:05", "a2:00:00:00:00:05");
        mManager.addAirKanDevice(tv);
        // A Lelink receiver on the TV's ip, hidden behind the TV.
        mManager.updateLeLinkDevice(List.of(lelink("10.0.0.5")));
        // The sink carries the TV's p2p MAC, so it takes the TV's place in the mirror list.
        mManager.updateMiracastDevice(new WifiDisplay[]{display("a2:00:00:00:00:05", "TV")});
        // The sink goes: the AirKan TV it hid comes back.
        mManager.updateMiracastDevice(new WifiDisplay[0]);
        assertEquals(DeviceType.AIRKAN, mManager.getMirrorDevice().get("10.0.0.5").getType());
        // The TV goes: it is lost from both lists, and the Lelink receiver on its ip shows.
        mHeard.clear();
        mManager.removeAirKanDevice(tv);
        assertEquals(List.of("lost 10.0.0.5", "found 10.0.0.5 lelink null 10.0.0.5", "lost 10.0.0.5"),
                mHeard);
        assertEquals(DeviceType.LELINK, mManager.getMirrorDevice().get("10.0.0.5").getType());
        // The TV is gone from the content list too.
        assertEquals(null, mManager.getContentDevice("10.0.0.5"));
    }

    private void listen() {
        mManager.addRemoteListener(new IMcsDeviceListener.Stub() {
            @Override
            public void onDeviceFound2(String key, String name, String type, String p2pMac,
                    String wifiMac, String connectTime) {
                mHeard.add("found " + key + " " + type + " " + p2pMac + " " + wifiMac);
            }

            @Override
            public void onDeviceLost(String key) {
                mHeard.add("lost " + key);
            }
        });
    }

    private static BonjourServiceInfoImpl airKan(String ip, String name, String wifiMac, String p2pMac) {
        BonjourServiceInfoImpl info = new BonjourServiceInfoImpl();
        info.setName(name);
        info.setType("_airkan._tcp.");
        info.setIp(ip);
        info.setPort(6088);
        // Map.of rejects null values, so a TV without a p2p MAC gets a map with only the Wi-Fi
        // MAC.
        info.setProperties(p2pMac == null ? Map.of("wifiMac", wifiMac)
                : Map.of("wifiMac", wifiMac, "p2pMac", p2pMac));
        return info;
    }

    private static WifiDisplay display(String address, String name) {
        // The address becomes the sink's key in the mirror list.
        return new WifiDisplay(address, name, null, true, true, false);
    }

    private static LelinkServiceInfo lelink(String ip) {
        LelinkServiceInfo info = new LelinkServiceInfo();
        info.setIp(ip);
        info.setName("Box");
        // A uid derived from the ip keeps each receiver distinct.
        info.setUid("uid-" + ip);
        info.setManufacturer("other");
        return info;
    }
}
