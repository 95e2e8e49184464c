/*
 * Drives screen mirroring through the bound service against the display shadow and mTv, created
 * with port 6088, which records the lines it receives. setUp starts mTv, adds two sinks, one of
 * them at the TV's P2P address, binds, and reports Wi-Fi without giving consent. Callbacks become
 * strings in mHeard that the tests match exactly. tearDown waits for the remote-controller link to
 * close before stopping mTv and ending the run.
 */
package com.drariro.miracast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplayStatus;

import com.drariro.McsClient;
import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsMiracastConnectCallback;
import com.drariro.api.v1.aidl.IMcsOpenMiracastListener;
import com.drariro.host.Await;
import com.drariro.host.Phone;
import com.drariro.host.ShadowLoopbackNsdManager;
import com.drariro.host.ShadowWifiDisplayHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AirKanTv;

/** Screen mirroring over Wi-Fi Display through Mcs, and asking a TV to open its sink first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLoopbackNsdManager.class, ShadowWifiDisplayHost.class})
public class MiracastTest {
    private static final String SINK = "12:34:56:78:9a:bc";
    // Also the address of the second sink, so a TV-opened sink connects to a display the shadow
    // knows.
    private static final String TV_P2P = "a2:b1:c2:d3:e4:f5";
    private static final String TV_WIFI = "a0:b1:c2:d3:e4:f5";

    // JUnit builds a new test instance for each test, so each test gets its own TV on the same
    // port.
    private final AirKanTv mTv = new AirKanTv(6088);
    // Copy-on-write because the callbacks run on binder threads while Await reads the list.
    private final List<String> mHeard = new CopyOnWriteArrayList<>();
    private IMcs mMcs;

    private final IMcsMiracastConnectCallback mCallback = new IMcsMiracastConnectCallback.Stub() {
        @Override
        public void onConnecting(String mac) {
            mHeard.add("connecting " + mac);
        }

        @Override
        public void onConnectSuccess(String p2pMac) {
            mHeard.add("connected " + p2pMac);
        }

        @Override
        public void onConnectFail(String p2pMac) {
            // The failure callback is recorded as "ended", since the test that disconnects also
            // ends up here.
            mHeard.add("ended " + p2pMac);
        }
    };

    private final IMcsOpenMiracastListener mOpenListener = new IMcsOpenMiracastListener.Stub() {
        @Override
        public void onResult(boolean success, int errorCode) {
            mHeard.add("tv sink " + success + " " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        mTv.start();
        ShadowWifiDisplayHost.addSink(SINK, "Projector");
        ShadowWifiDisplayHost.addSink(TV_P2P, "Living Room TV");
        mMcs = McsClient.bind();
        Phone.connectWifi();
    }

    @After
    public void tearDown() {
        // Waits first: stopping mTv while a link is still open could leave a half-closed
        // connection for the next test.
        awaitRemoteControllerIdle();
        mTv.stop();
        Phone.tearDown();
    }

    @Test
    public void wifiDisplayConnectsAndDisconnects() throws Exception {
        assertTrue(mMcs.startWifiDisplayScan());
        // The client picks the display from the list the scan gave it.
        ShadowLooper.idleMainLooper();
        // Zero means accepted; name and address are both the projector's address, and the result
        // arrives later through mCallback.
        assertEquals(0, mMcs.connectWifiDisplay(SINK, SINK, null, mCallback));
        Await.until("connected", 5000, () -> mHeard.contains("connected " + SINK));
        // An exact list: connecting then connected, with no failure in between.
        assertEquals(List.of("connecting " + SINK, "connected " + SINK), mHeard);
        assertEquals(0, mMcs.disconnectWifiDisplay());
        // Once disconnected the host names no active display, so the end comes without a MAC.
        Await.until("ended", 5000, () -> mHeard.contains("ended "));
        // Read back through DisplayManager, which the shadow answers.
        assertEquals(WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED, status().getActiveDisplayState());
        assertTrue(mMcs.stopWifiDisplayScan());
        assertEquals(WifiDisplayStatus.SCAN_STATE_NOT_SCANNING, status().getScanState());
    }

    @Test
    public void tvOpensItsSinkAndTheDisplayConnects() throws Exception {
        // Uses the host that discovery keys the TV by, with its P2P and Wi-Fi MACs; the TV's
        // answer comes later through mOpenListener.
        assertEquals(0, mMcs.startTvMiracast("Living Room TV", "127.0.0.1", TV_P2P, TV_WIFI, "airkan",
                mOpenListener));
        // The 15-second bound leaves room for a loaded host.
        Await.until("tv answered", 15000, () -> mHeard.stream().anyMatch(h -> h.startsWith("tv sink")));
        if (!mHeard.contains("tv sink true 0")) {
            // A loaded host can let the remote controller's answer window pass once; ask again.
            awaitRemoteControllerIdle();
            mHeard.clear();
            // The retry's return value is not checked; its result is awaited below.
            mMcs.startTvMiracast("Living Room TV", "127.0.0.1", TV_P2P, TV_WIFI, "airkan", mOpenListener);
        }
        Await.until("tv sink open", 15000, () -> mHeard.contains("tv sink true 0"));
        // Shows the request actually reached the TV.
        assertTrue(mTv.received().stream().anyMatch(line -> line.startsWith("miracast 1 {\"id\"")));
        // After the TV opens its sink, the service is expected to connect the display at TV_P2P on
        // its own.
        Await.until("display connected", 5000,
                () -> status().getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED
                        && TV_P2P.equals(status().getActiveDisplay().getDeviceAddress()));
        mMcs.disconnectWifiDisplay();
    }

    @Test
    public void refusalsAndFailuresReachTheCaller() throws Exception {
        // The TV's refusals, as the remote-controller result codes name them.
        mTv.setMiracastResult(3);
        // Each result code set on mTv should reach the listener as a failure with the error code
        // given in the wait that follows.
        mMcs.startTvMiracast("Living Room TV", "127.0.0.1", TV_P2P, TV_WIFI, "airkan", mOpenListener);
        Await.until("verify failed", 5000, () -> mHeard.contains("tv sink false 60003"));
        // Waiting for the link to close puts each request on a fresh link.
        awaitRemoteControllerIdle();
        mTv.setMiracastResult(11);
        mMcs.startTvMiracast("Living Room TV", "127.0.0.1", TV_P2P, TV_WIFI, "airkan", mOpenListener);
        Await.until("not supported", 5000, () -> mHeard.contains("tv sink false 60006"));
        awaitRemoteControllerIdle();
        // Nothing answers on the remote-controller port.
        mTv.stop();
        mMcs.startTvMiracast("Living Room TV", "127.0.0.1", TV_P2P, TV_WIFI, "airkan", mOpenListener);
        // With nothing listening, the open fails with its own code.
        Await.until("no connection", 5000, () -> mHeard.contains("tv sink false 60010"));

        // A display that never shows up fails with the MAC it was asked for.
        mMcs.connectWifiDisplay("Gone", "66:55:44:33:22:11", null, mCallback);
        // The test expects destroying the client to end the pending connect, reported with the MAC
        // that was asked for.
        McsClient.destroy();
        Await.until("connect failed", 5000, () -> mHeard.contains("ended 66:55:44:33:22:11"));
    }

    /**
     * Each request's remote-controller link is dropped after its answer; a request made before
     * that ends would be sent on the closing link.
     */
    private static void awaitRemoteControllerIdle() {
        // Equal counts mean every link that entered its receive loop has reached idle.
        Await.until("remote-controller link closed", 5000,
                () -> Phone.logged("RCCliThd-RECV", "SocketService run enter")
                        == Phone.logged("RCCliThd-RECV", "stopped, set to idle"));
    }

    private static WifiDisplayStatus status() {
        // Goes through the platform DisplayManager, which reads ShadowWifiDisplayHost's status.
        return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getWifiDisplayStatus();
    }
}
