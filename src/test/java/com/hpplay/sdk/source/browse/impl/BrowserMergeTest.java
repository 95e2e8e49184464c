/*
 * Feeds BrowserInfo entries straight into BrowserManager's merge callback and checks the list the
 * listener gets. Entries join by uid, or else by name and ip. Offline entries stay out, and a
 * removal drops a whole device. The second test runs AliveCheckThread.checkAlive over two loopback
 * ports, one listening and one closed. It then reports the dead entry through serviceAlive to see
 * it leave the list.
 */
package com.hpplay.sdk.source.browse.impl;

import static com.hpplay.sdk.source.browse.impl.BrowseTestSupport.browserInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.handler.AliveCheckThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * BrowserManager's merge of what the adapters report, and the alive check that drops receivers
 * which stopped answering.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserMergeTest {

    @Test
    public void mergesByUidThenNameAndIpAndRemoves() throws Exception {
        BrowseTestSupport browse = new BrowseTestSupport();
        BrowserInfo lelink = browserInfo(1, "uid-a", "TV A", "127.0.0.1", 7000);
        browse.merge.serviceAdded(lelink);
        // The same uid from the DLNA adapter is the same device, under another name.
        browse.merge.serviceAdded(browserInfo(3, "uid-a", "TV A renderer", "127.0.0.1", 49152));
        assertEquals(1, browse.updated.size());
        // Types join in the order the entries came: type 1 shows as Lelink, type 3 as DLNA.
        assertEquals("Lelink,DLNA", browse.updated.get(0).getTypes());
        // Without a uid, name and ip decide.
        browse.merge.serviceAdded(browserInfo(1, null, "TV B", "127.0.0.2", 7000));
        browse.merge.serviceAdded(browserInfo(3, null, "TV B", "127.0.0.2", 49153));
        // The two TV B entries merged into one device, so the list holds TV A and TV B.
        assertEquals(2, browse.updated.size());
        assertEquals("Lelink,DLNA", browse.find("TV B").getTypes());
        // An entry that is not online is kept back from the listener.
        BrowserInfo offline = browserInfo(1, "uid-c", "TV C", "127.0.0.3", 7000);
        offline.setOnline(false);
        browse.merge.serviceAdded(offline);
        assertNull(browse.find("TV C"));
        // Removing by uid drops the device with all its entries, and the listener hears of it.
        browse.merge.serviceRemoved(lelink);
        // Only TV B is left, because removing lelink also took the DLNA entry that shares uid-a.
        assertEquals(1, browse.updated.size());
        assertNotNull(browse.find("TV B"));
    }

    @Test
    public void aliveCheckTakesDownReceiversThatStopAnswering() throws Exception {
        BrowseTestSupport browse = new BrowseTestSupport();
        // Port 0 picks a free loopback port. This socket keeps listening through the check.
        ServerSocket answering = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closed at once, so the probe to its port is expected to be refused.
        gone.close();
        BrowserInfo up = browserInfo(1, "uid-up", "Up TV", "127.0.0.1", answering.getLocalPort());
        BrowserInfo down = browserInfo(1, "uid-down", "Down TV", "127.0.0.1", gone.getLocalPort());
        // Never added to the merge; it only goes to checkAlive.
        BrowserInfo noIp = browserInfo(1, "uid-noip", "No ip TV", null, 7000);
        browse.merge.serviceAdded(up);
        browse.merge.serviceAdded(down);
        assertEquals(2, browse.updated.size());
        try {
            AliveCheckThread.checkAlive(Arrays.asList(up, down, noIp));
        } finally {
            answering.close();
        }
        assertTrue(up.isOnline());
        assertFalse(down.isOnline());
        // Without an ip there is nothing to ask: the state stays.
        assertTrue(noIp.isOnline());
        // down is now offline, so reporting it takes it out of the list.
        browse.merge.serviceAlive(down);
        assertEquals(1, browse.updated.size());
        assertNotNull(browse.find("Up TV"));
    }
}
