/*
 * Runs each of the three browse adapters against a local test receiver on the loopback address and
 * checks what reaches BrowserManager's listener. Every test builds a fresh BrowseTestSupport,
 * hands its merge callback to one adapter, and starts the receiver side before scan(). It then
 * polls the merged list by device name. Adapter and receiver are stopped in finally so that
 * sockets and multicast membership are freed for the next test. The mDNS test also routes the SDK
 * log through Session, to see that an older receiver version was weighed.
 */
package com.hpplay.sdk.source.browse.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.drariro.host.Await;
import com.hpplay.sdk.source.browse.adapter.DLNABrowserAdapter;
import com.hpplay.sdk.source.browse.adapter.LelinkBrowserAdapter;
import com.hpplay.sdk.source.browse.adapter.NewLelinkBrowseAdapter;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.protocol.UdpSocketHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.dlna.DlnaRenderer;
import standin.lelink.LelinkReceiver;

/**
 * Each browse adapter finds its stand-in on 127.0.0.1, and the device reaches the browse
 * listener with code 1 through BrowserManager's merge.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAdaptersTest {

    @Test
    public void mdnsFindsAnnouncedReceiverAndDropsOldVersion() throws Exception {
        BrowseTestSupport browse = new BrowseTestSupport();
        final List<String> sdkLog = new CopyOnWriteArrayList<>();
        // The callback can fire from the adapter's threads, hence the copy-on-write list. It is
        // cleared in finally so that later tests do not keep writing into it.
        Session.getInstance().setLogCallback((level, msg) -> sdkLog.add(msg));
        // Version 3.0 is expected in the list and 2.9 kept out of it. The two ports, 7100 and
        // 7101, tell the receivers apart.
        LelinkReceiver tv = new LelinkReceiver("Living TV", "uid-mdns", "3.0", 7100);
        LelinkReceiver old = new LelinkReceiver("Old TV", "uid-old", "2.9", 7101);
        tv.announce();
        old.announce();
        LelinkBrowserAdapter adapter = new LelinkBrowserAdapter(browse.app, browse.merge, false);
        try {
            adapter.scan();
            // mDNS gets 15 s, three times the wait the UDP and DLNA tests allow.
            LelinkServiceInfo info = browse.await("Living TV", 15000);
            assertNotNull(info);
            assertEquals("127.0.0.1", info.getIp());
            assertEquals("uid-mdns", info.getUid());
            assertEquals(7100, info.getPort());
            assertEquals("Lelink", info.getTypes());
            // The handler logs each version it weighs, before it keeps or drops the receiver.
            Await.until("old version weighed", 15000,
                    () -> sdkLog.stream().anyMatch(line -> line.contains("version:2.9 ")));
            // The log line comes before the keep-or-drop decision. A short pause gives a wrongly
            // kept receiver time to reach the list before its absence is asserted.
            Thread.sleep(200);
            assertNull(browse.find("Old TV"));
        } finally {
            Session.getInstance().setLogCallback(null);
            // An mDNS close takes a while: the old receiver closes beside the others.
            Thread closing = new Thread(() -> {
                try {
                    old.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            closing.start();
            tv.close();
            adapter.stop();
            // Waits for the old receiver's close so that nothing outlives the test.
            closing.join();
        }
    }

    @Test
    public void udpSearchFindsAnsweringReceiver() throws Exception {
        BrowseTestSupport browse = new BrowseTestSupport();
        LelinkReceiver tv = new LelinkReceiver("Bedroom TV", "uid-udp", "3.0", 7200);
        // The receiver listens on the adapter's search port and answers each search it gets.
        tv.answerSearches(UdpSocketHandler.SEARCH_PORT);
        NewLelinkBrowseAdapter adapter = new NewLelinkBrowseAdapter(browse.app, browse.merge, false);
        try {
            adapter.scan();
            LelinkServiceInfo info = browse.await("Bedroom TV", 5000);
            assertNotNull(info);
            assertEquals("127.0.0.1", info.getIp());
            assertEquals("uid-udp", info.getUid());
            assertEquals(7200, info.getPort());
            // Shows the device came from an answered search.
            assertFalse(tv.getSearches().isEmpty());
        } finally {
            adapter.stop();
            tv.close();
        }
    }

    @Test
    public void dlnaFindsRenderer() throws Exception {
        BrowseTestSupport browse = new BrowseTestSupport();
        DlnaRenderer renderer = new DlnaRenderer("Kitchen Renderer", "http://renderer.invalid/",
                "http-get:*:audio/mpeg:*");
        renderer.start();
        // Joining the multicast group lets the renderer hear the adapter's search.
        renderer.joinMulticast();
        DLNABrowserAdapter adapter = new DLNABrowserAdapter(browse.app, browse.merge, false);
        try {
            adapter.scan();
            LelinkServiceInfo info = browse.await("Kitchen Renderer", 5000);
            assertNotNull(info);
            assertEquals("127.0.0.1", info.getIp());
            // The adapter keeps the UDN without its uuid: prefix.
            assertEquals(renderer.udn(), "uuid:" + info.getUid());
            // The port is taken from the renderer's location URL.
            assertEquals(Uri.parse(renderer.location()).getPort(), info.getPort());
            assertEquals("DLNA", info.getTypes());
        } finally {
            adapter.stop();
            renderer.stop();
        }
    }
}
