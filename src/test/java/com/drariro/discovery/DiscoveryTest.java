/*
 * Runs discovery end to end under Robolectric. Each test binds through McsClient, feeds network
 * events in through Phone and the two shadows, and then checks what the client's listener heard
 * and what the app logged. Phone.setUp runs before each test and Phone.tearDown after it,
 * resetting the shared static host state and waiting for background discovery to stop, so one test
 * does not see another's devices. The second test checks that the shared background executor takes
 * in a burst of blocked tasks and runs every one of them.
 */
package com.drariro.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drariro.McsClient;
import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsDeviceListener;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.host.Await;
import com.drariro.host.Phone;
import com.drariro.host.ShadowLoopbackNsdManager;
import com.drariro.host.ShadowWifiDisplayHost;
import com.drariro.worker.DrariRoExecutors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A client app's device listener hears what discovery finds and loses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLoopbackNsdManager.class, ShadowWifiDisplayHost.class})
public class DiscoveryTest {
    private static final String TYPE = "_airkan._tcp";
    // Copy-on-write because listener callbacks arrive on binder threads while the test thread
    // reads the list through Await.
    private final List<String> mHeard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void listenerHearsDevicesFoundAndLost() throws Exception {
        IMcs mcs = McsClient.bind();
        // The listener is set before Wi-Fi and consent, so it is already registered when discovery
        // first reports.
        mcs.setDeviceListener(new IMcsDeviceListener.Stub() {
            @Override
            public void onDeviceFound2(String key, String name, String type, String p2pMac,
                    String wifiMac, String connectTime) {
                // Each event becomes one string, so the assertions compare exact text; connectTime
                // is not recorded, so the expected strings never depend on it.
                mHeard.add("found " + key + " " + name + " " + type + " " + p2pMac + " " + wifiMac);
            }

            @Override
            public void onDeviceLost(String key) {
                mHeard.add("lost " + key);
            }
        });

        // Wi-Fi alone starts nothing before the privacy consent.
        Phone.connectWifi();
        // Counts exact log lines: after Wi-Fi alone there is none, and consent adds exactly one
        // content scan and one dlna scan.
        assertEquals(0, Phone.logged("ML::Mcs", "Mcs add scan: purpose=content_scan, flag=10000"));
        Phone.agreePrivacy();
        assertEquals(1, Phone.logged("ML::Mcs", "Mcs add scan: purpose=content_scan, flag=10000"));
        assertEquals(1, Phone.logged("ML::ProtocolManager", "scan dlna"));

        // The shadow replays announced services to discoveries that start later, so announcing
        // before or after the scan gives the same result.
        ShadowLoopbackNsdManager.announce("Living Room TV", TYPE, 6088,
                Map.of("wifiMac", "a0:b1:c2:d3:e4:f5", "p2pMac", "a2:b1:c2:d3:e4:f5"));
        ShadowWifiDisplayHost.addSink("12:34:56:78:9a:bc", "Projector");
        assertTrue(mcs.startWifiDisplayScan());
        // The TV's key is the loopback host the resolve returns, followed by the TXT record's
        // p2pMac and then its wifiMac; the projector is keyed by its device address and has no
        // Wi-Fi MAC, which concatenation renders as "null".
        String tv = "found 127.0.0.1 Living Room TV airkan a2:b1:c2:d3:e4:f5 a0:b1:c2:d3:e4:f5";
        String projector = "found 12:34:56:78:9a:bc Projector miracast 12:34:56:78:9a:bc null";
        // Await idles the main looper between checks, so broadcast-driven reports get to run.
        Await.until("both devices", 5000, () -> mHeard.contains(tv) && mHeard.contains(projector));

        // Withdrawing sends onServiceLost to the running discovery, which should reach the
        // listener as a loss of the same key.
        ShadowLoopbackNsdManager.withdraw("Living Room TV", TYPE);
        Await.until("tv lost", 5000, () -> mHeard.contains("lost 127.0.0.1"));
        // The lost device must also be gone from both of DeviceManager's lookups, not only
        // reported.
        assertNull(DeviceManager.getsInstance().getContentDevice("127.0.0.1"));
        assertFalse(DeviceManager.getsInstance().getMirrorDevice().containsKey("127.0.0.1"));
    }

    @Test
    public void burstOfBackgroundTasksAllRun() throws Exception {
        // For example, 8 processors give (int) 12.0 + 1 = 13 tasks.
        int burst = (int) (Runtime.getRuntime().availableProcessors() * 1.5f) + 1;
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(burst);
        for (int i = 0; i < burst; i++) {
            // Every task blocks until release opens. If execute ran a task on the calling thread,
            // that task would wait on a latch that is only opened later, and the test would hang.
            DrariRoExecutors.execute(() -> {
                try {
                    // An interrupt is ignored, so the task still counts down and done can reach
                    // zero.
                    release.await();
                } catch (InterruptedException ignored) {
                }
                done.countDown();
            });
        }
        release.countDown();
        // Passes only if all the tasks ran within five seconds of the release.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
