/*
 * Drives the SDK's connect, push and playback calls end to end against local receivers. The
 * receivers are LelinkReceiver for v1 and v2, RendererResponder for DLNA, LelinkCloud for the
 * relay, or a plain HttpServer. Each test makes a PushTestSupport, whose sdk field issues the
 * calls and whose heard list collects what the connect and play listeners report.
 * PushTestSupport.receiver builds the LelinkServiceInfo from a name, a uid, a browser-info key and
 * TXT key/value pairs, and these choose the route. The tests then poll with PushTestSupport.await
 * until the receiver's recorded requests, the renderer's actions, the relayed commands or heard
 * hold the expected strings. Receivers are closed in finally blocks so a failed assertion still
 * frees their ports.
 */
package com.hpplay.sdk.source.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.drariro.LelinkSdkHost;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.lelink.LelinkCloud;
import standin.lelink.LelinkReceiver;

/**
 * Connect, push and playback control through the SDK service's binder, to the Lelink receiver
 * stand-in: the receiver records each command and the play listener hears the states.
 */
@RunWith(RobolectricTestRunner.class)
public class LelinkPushTest {
    /**
     * A loopback URL on port 9. The tests compare it only as text, in recorded requests, in UPnP
     * actions and in relayed commands.
     */
    private static final String URL = "http://127.0.0.1:9/movie.mp4";

    @Test
    public void pushOverLelinkV1() throws Exception {
        PushTestSupport support = new PushTestSupport();
        // serve() must run before the ports are read for the TXT pairs below.
        LelinkReceiver receiver = new LelinkReceiver("Living room", "uid-v1", "6.0", 0);
        receiver.serve();
        try {
            // Key 1 with airplay and lelinkport ports and no vv or htv pair; the receiver records
            // these requests with a "v1" prefix.
            LelinkServiceInfo info = PushTestSupport.receiver("Living room", "uid-v1", 1,
                    "airplay", String.valueOf(receiver.getAirplayPort()), "lelinkport", String.valueOf(receiver.getLelinkPort()));
            control(support, receiver, info, "v1");
        } finally {
            receiver.close();
        }
    }

    @Test
    public void pushOverLelinkV2() throws Exception {
        PushTestSupport support = new PushTestSupport();
        LelinkReceiver receiver = new LelinkReceiver("Bedroom", "uid-v2", "6.0", 0);
        receiver.serve();
        try {
            // Adding vv=2 and htv=0 to the same kind of info makes the receiver record "v2"
            // requests.
            LelinkServiceInfo info = PushTestSupport.receiver("Bedroom", "uid-v2", 1, "vv", "2", "htv", "0",
                    "airplay", String.valueOf(receiver.getAirplayPort()), "lelinkport", String.valueOf(receiver.getLelinkPort()));
            control(support, receiver, info, "v2");
        } finally {
            receiver.close();
        }
    }

    /**
     * A local file goes out as a url of the local proxy, which serves its bytes.
     */
    @Test
    public void pushLocalFile() throws Exception {
        PushTestSupport support = new PushTestSupport();
        LelinkReceiver receiver = new LelinkReceiver("Study", "uid-file", "6.0", 0);
        receiver.serve();
        // A four-byte temporary file whose content is compared byte for byte after the push.
        File movie = File.createTempFile("movie", ".mp4");
        Files.write(movie.toPath(), new byte[]{1, 2, 3, 4});
        try {
            // Only the lelinkport is given, with no airplay port.
            LelinkServiceInfo info = PushTestSupport.receiver("Study", "uid-file", 1, "vv", "2", "htv", "0",
                    "lelinkport", String.valueOf(receiver.getLelinkPort()));
            support.sdk.connect(info);
            assertTrue("connected " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
            // A file path is passed where the other tests pass a URL.
            support.sdk.startPlayMediaImmed(info, movie.getPath(), 0, false);
            // The pushed address begins with the loopback host and a port, not the file path, so
            // the file went out as a proxy URL.
            assertTrue("played " + receiver.getRequests(), PushTestSupport.await(() -> receiver.getRequests().stream()
                    .anyMatch(request -> request.startsWith("v2 play http://127.0.0.1:"))));
            // substring(8) removes the eight-character "v2 play " prefix and leaves the URL the
            // receiver was given.
            String url = receiver.getRequests().stream().filter(request -> request.startsWith("v2 play ")).findFirst().get().substring(8);
            // Reading the URL proves the proxy serves the file's exact bytes, not just an address.
            try (InputStream in = new URL(url).openStream()) {
                assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
            }
            support.sdk.stopPlay();
            support.sdk.disConnect(info);
        } finally {
            receiver.close();
            // The temporary file is removed even if an assertion failed.
            movie.delete();
        }
    }

    /**
     * A DLNA renderer, as the browse lists it: the control sequence goes out as UPnP actions.
     */
    @Test
    public void pushOverDlna() throws Exception {
        PushTestSupport support = new PushTestSupport();
        RendererResponder renderer = new RendererResponder();
        try {
            LelinkServiceInfo info = connectDlna(support, renderer);
            support.sdk.startPlayMediaImmed(info, URL, 0, false);
            // SetAVTransportURI carries the pushed URL, so the media reached the renderer before
            // any playback action.
            assertTrue("played " + renderer.actions, PushTestSupport.await(() -> renderer.actions.contains("SetAVTransportURI " + URL)));
            assertTrue("heard start " + support.heard, PushTestSupport.await(() -> support.heard.contains("start")));
            // The renderer's progress reaches the listener as the same "position 120/30" string
            // that control expects on the v1 and v2 paths.
            assertTrue("position " + support.heard, PushTestSupport.await(() -> support.heard.contains("position 120/30")));
            support.sdk.pause();
            assertTrue("heard pause " + support.heard, PushTestSupport.await(() -> support.heard.contains("pause")));
            support.sdk.resume();
            support.sdk.seekTo(30);
            support.sdk.setVolume(50);
            // seekTo(30) is sent as a Seek to 00:00:30, 30 seconds written as hours, minutes and
            // seconds.
            assertTrue("sought " + renderer.actions, PushTestSupport.await(() -> renderer.actions.contains("Seek 00:00:30")));
            assertTrue("volume " + renderer.actions, PushTestSupport.await(() -> renderer.actions.contains("SetVolume 50")));
            support.sdk.stopPlay();
            assertTrue("heard stop " + support.heard, PushTestSupport.await(() -> support.heard.contains("stop")));
            // containsAll checks that Pause, Play and Stop were each sent, not the order they came
            // in.
            assertTrue(renderer.actions.toString(), renderer.actions.containsAll(Arrays.asList("Pause", "Play", "Stop")));
            support.sdk.disConnect(info);
        } finally {
            renderer.close();
        }
    }

    /**
     * A second push to a DLNA renderer stops the first media before the new one is set.
     */
    @Test
    public void aNewDlnaPushStopsThePreviousMediaFirst() throws Exception {
        PushTestSupport support = new PushTestSupport();
        RendererResponder renderer = new RendererResponder();
        try {
            LelinkServiceInfo info = connectDlna(support, renderer);
            support.sdk.startPlayMediaImmed(info, URL, 0, false);
            // Waiting for Play makes sure the first media is playing before the second push.
            assertTrue("played " + renderer.actions, PushTestSupport.await(() -> renderer.actions.contains("Play")));
            support.sdk.startPlayMediaImmed(info, URL + "?next", 0, false);
            assertTrue("played next " + renderer.actions, PushTestSupport.await(() -> renderer.actions.contains("SetAVTransportURI " + URL + "?next")));
            List<String> actions = renderer.actions;
            // indexOf finds the first Play and the second SetAVTransportURI; Stop must fall
            // between them, so it went out before the new URI was set.
            assertTrue(actions.toString(), actions.subList(actions.indexOf("Play"), actions.indexOf("SetAVTransportURI " + URL + "?next")).contains("Stop"));
            support.sdk.disConnect(info);
        } finally {
            renderer.close();
        }
    }

    /**
     * A receiver on another network, reached through the cloud relay stand-in.
     */
    @Test
    public void pushThroughCloudRelay() throws Exception {
        // startCloud returns the relay, whose getRelayed() lists the commands it passed on.
        LelinkCloud cloud = LelinkSdkHost.startCloud();
        try {
            PushTestSupport support = new PushTestSupport();
            // Key 4 with only the uid under "u" and no ports, so the relay is the only route to
            // this receiver.
            LelinkServiceInfo info = PushTestSupport.receiver("Office", "uid-cloud", 4, "u", "uid-cloud");
            support.sdk.connect(info);
            assertTrue("connected " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
            // The relay saw the connect for this uid, so the connection went through it.
            assertTrue(cloud.getRelayed().toString(), cloud.getRelayed().contains("connect uid-cloud"));
            support.sdk.startPlayMediaImmed(info, URL, 0, false);
            assertTrue("heard start " + support.heard, PushTestSupport.await(() -> support.heard.contains("start")));
            support.sdk.pause();
            assertTrue("heard pause " + support.heard, PushTestSupport.await(() -> support.heard.contains("pause")));
            support.sdk.resume();
            support.sdk.seekTo(30);
            support.sdk.setVolume(50);
            support.sdk.stopPlay();
            assertTrue("heard stop " + support.heard, PushTestSupport.await(() -> support.heard.contains("stop")));
            // Awaited rather than checked at once, because the stop event can reach the listener
            // before the relay has logged every command.
            assertTrue(cloud.getRelayed().toString(), PushTestSupport.await(() -> cloud.getRelayed().containsAll(
                    Arrays.asList("play " + URL, "pause", "resume", "seek 30", "volume 50", "stop"))));
            support.sdk.disConnect(info);
        } finally {
            cloud.close();
        }
    }

    /**
     * A receiver that does not answer on its Lelink port is tried over DLNA, then through the
     * cloud relay; with neither the connect listener hears the disconnect. A push to a receiver
     * that has gone away reaches the play listener as an error.
     */
    @Test
    public void connectFallsBackLelinkDlnaCloud() throws Exception {
        LelinkCloud cloud = LelinkSdkHost.startCloud();
        RendererResponder renderer = new RendererResponder();
        try {
            PushTestSupport support = new PushTestSupport();
            // Ports from PushTestSupport.deadPort() are given wherever a receiver must not answer.
            String deadLelink = String.valueOf(PushTestSupport.deadPort());
            String deadLocation = "http://127.0.0.1:" + PushTestSupport.deadPort() + "/description.xml";

            // One info merged from three browser infos with updateByBroserInfo: key 1 with a dead
            // port, key 3 with the live renderer, and key 4 with a relay uid.
            LelinkServiceInfo dlna = PushTestSupport.receiver("Kitchen", "uid-a", 1, "airplay", deadLelink);
            dlna.updateByBroserInfo(1, PushTestSupport.receiver("Kitchen", "uid-a", 3, "dlna_location", renderer.location(),
                    "ssdp_packet_data", "LOCATION: " + renderer.location() + "\r\n").getBrowserInfos().get(3));
            dlna.updateByBroserInfo(1, PushTestSupport.receiver("Kitchen", "uid-a", 4, "u", "uid-a").getBrowserInfos().get(4));
            support.sdk.connect(dlna);
            assertTrue("over dlna " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
            assertTrue("the renderer was asked", PushTestSupport.await(() -> !renderer.actions.isEmpty()));
            // The relay must still be empty, which shows DLNA was tried and succeeded before the
            // cloud.
            assertTrue("not the relay " + cloud.getRelayed(), cloud.getRelayed().isEmpty());

            // Cleared so the next await cannot match the earlier connect.
            support.heard.clear();
            LelinkServiceInfo relayed = PushTestSupport.receiver("Hall", "uid-b", 1, "airplay", deadLelink);
            // Here the DLNA location is also dead, leaving only the key 4 relay route.
            relayed.updateByBroserInfo(1, PushTestSupport.receiver("Hall", "uid-b", 3, "dlna_location", deadLocation)
                    .getBrowserInfos().get(3));
            relayed.updateByBroserInfo(1, PushTestSupport.receiver("Hall", "uid-b", 4, "u", "uid-b").getBrowserInfos().get(4));
            support.sdk.connect(relayed);
            assertTrue("through the relay " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
            assertTrue(cloud.getRelayed().toString(), cloud.getRelayed().contains("connect uid-b"));

            support.heard.clear();
            // Only a dead port and no key 3 or key 4 info, so every route fails.
            LelinkServiceInfo gone = PushTestSupport.receiver("Attic", "uid-c", 1, "airplay", deadLelink);
            support.sdk.connect(gone);
            // The failed connect reaches the connect listener as "disconnect 212010/212011".
            assertTrue("disconnect " + support.heard, PushTestSupport.await(() -> support.heard.contains("disconnect 212010/212011")));
            // A push to the unreachable receiver reaches the play listener as "error
            // 210010/210013".
            support.sdk.startPlayMediaImmed(gone, URL, 0, false);
            assertTrue("error " + support.heard, PushTestSupport.await(() -> support.heard.contains("error 210010/210013")));
            // Disconnects the two receivers that did connect earlier in this test.
            support.sdk.disConnect(dlna);
            support.sdk.disConnect(relayed);
        } finally {
            renderer.close();
            cloud.close();
        }
    }

    /**
     * A receiver switched off mid-push: the requests after the dropped connection fail at once,
     * so stop still reaches the listener.
     */
    @Test
    public void stopAfterTheReceiverWentAway() throws Exception {
        PushTestSupport support = new PushTestSupport();
        LelinkReceiver receiver = new LelinkReceiver("Porch", "uid-gone", "6.0", 0);
        receiver.serve();
        LelinkServiceInfo info = PushTestSupport.receiver("Porch", "uid-gone", 1, "vv", "2", "htv", "0",
                "airplay", String.valueOf(receiver.getAirplayPort()), "lelinkport", String.valueOf(receiver.getLelinkPort()));
        support.sdk.connect(info);
        assertTrue("connected " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
        support.sdk.startPlayMediaImmed(info, URL, 0, false);
        assertTrue("heard start " + support.heard, PushTestSupport.await(() -> support.heard.contains("start")));
        // The receiver is closed after start is heard, so pause and stop go to a dropped
        // connection.
        receiver.close();
        support.sdk.pause();
        support.sdk.stopPlay();
        // stop must still be heard even though the receiver is gone.
        assertTrue("heard stop " + support.heard, PushTestSupport.await(() -> support.heard.contains("stop")));
        support.sdk.disConnect(info);
    }

    /**
     * A v2 receiver reached on its remote port whose TXT info lacks "raop": the connect
     * listener hears the failure.
     */
    @Test
    public void incompleteTxtInfoFailsConnect() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the "remote" TXT pair.
        HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/", exchange -> {
            // The leLinkTxt object holds lelinkport and airplay but no "raop" entry.
            byte[] body = "{\"leLinkTxt\":{\"lelinkport\":\"1\",\"airplay\":\"1\"}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        remote.start();
        try {
            PushTestSupport support = new PushTestSupport();
            // vv=2 and a remote port with no lelinkport, so the TXT info can only come from the
            // HTTP server above.
            LelinkServiceInfo info = PushTestSupport.receiver("Porch", "uid-txt", 1, "vv", "2",
                    "remote", String.valueOf(remote.getAddress().getPort()));
            support.sdk.connect(info);
            assertTrue("disconnect " + support.heard, PushTestSupport.await(() -> support.heard.contains("disconnect 212010/212011")));
        } finally {
            // Stops the server with no delay.
            remote.stop(0);
        }
    }

    /**
     * A receiver with a password: its v1 401 challenge and its v2 pin refusal (603) reach the
     * play listener as the authentication error.
     */
    @Test
    public void passwordReceiverRefuses() throws Exception {
        PushTestSupport support = new PushTestSupport();
        LelinkReceiver receiver = new LelinkReceiver("Guest room", "uid-pin", "6.0", 0);
        receiver.serve();
        // The password is set before any connect, so both the v1 and v2 pushes below meet it.
        receiver.setPassword("1234");
        try {
            LelinkServiceInfo v1 = PushTestSupport.receiver("Guest room", "uid-pin", 1,
                    "airplay", String.valueOf(receiver.getAirplayPort()));
            support.sdk.connect(v1);
            // The connect itself succeeds; the password only refuses the play.
            assertTrue("connected " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
            support.sdk.startPlayMediaImmed(v1, URL, 0, false);
            assertTrue("v1 refused " + support.heard, PushTestSupport.await(() -> support.heard.contains("error 210010/211026")));
            // The receiver logged its refusal of the v1 play, so the error came from the receiver
            // and not from a failed connect.
            assertTrue(receiver.getRequests().toString(), receiver.getRequests().contains("v1 play refused"));
            support.sdk.disConnect(v1);

            support.heard.clear();
            // htv is 1 here, where the other v2 infos use 0.
            LelinkServiceInfo v2 = PushTestSupport.receiver("Guest room", "uid-pin", 1, "vv", "2", "htv", "1",
                    "lelinkport", String.valueOf(receiver.getLelinkPort()));
            support.sdk.connect(v2);
            assertTrue("connected " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
            support.sdk.startPlayMediaImmed(v2, URL, 0, false);
            assertTrue("v2 refused " + support.heard, PushTestSupport.await(() -> support.heard.contains("error 210010/211026")));
            support.sdk.disConnect(v2);
        } finally {
            receiver.close();
        }
    }

    private static LelinkServiceInfo connectDlna(PushTestSupport support, RendererResponder renderer) throws Exception {
        // Key 3 with an empty uid; the SSDP response text carries the same LOCATION as
        // dlna_location.
        LelinkServiceInfo info = PushTestSupport.receiver("Den TV", "", 3, "dlna_location", renderer.location(),
                "ssdp_packet_data", "HTTP/1.1 200 OK\r\nLOCATION: " + renderer.location() + "\r\n\r\n");
        support.sdk.connect(info);
        assertTrue("connected " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
        return info;
    }

    /**
     * Connect, play, pause, resume, seek to 30 s, volume 50, stop: the receiver records each,
     * the listener hears start, pause, start again and stop.
     */
    private static void control(PushTestSupport support, LelinkReceiver receiver, LelinkServiceInfo info,
            String protocol) throws Exception {
        // Each command waits until the receiver has logged it before the next is sent, so the
        // requests come in a fixed order.
        support.sdk.connect(info);
        assertTrue("connected " + support.heard, PushTestSupport.await(() -> support.heard.contains("connect")));
        support.sdk.startPlayMediaImmed(info, URL, 0, false);
        // The protocol prefix ("v1" or "v2") shows which path carried the request.
        assertTrue("played " + receiver.getRequests(), PushTestSupport.await(() -> receiver.getRequests().contains(protocol + " play " + URL)));
        assertTrue("heard start " + support.heard, PushTestSupport.await(() -> support.heard.contains("start")));
        assertTrue("position " + support.heard, PushTestSupport.await(() -> support.heard.contains("position 120/30")));
        support.sdk.pause();
        assertTrue("paused " + receiver.getRequests(), PushTestSupport.await(() -> receiver.getRequests().contains(protocol + " pause")));
        assertTrue("heard pause " + support.heard, PushTestSupport.await(() -> support.heard.contains("pause")));
        support.sdk.resume();
        assertTrue("resumed " + receiver.getRequests(), PushTestSupport.await(() -> receiver.getRequests().contains(protocol + " resume")));
        // The seek is logged as 30, the same number passed to seekTo.
        support.sdk.seekTo(30);
        assertTrue("sought " + receiver.getRequests(), PushTestSupport.await(() -> receiver.getRequests().contains(protocol + " seek 30")));
        support.sdk.setVolume(50);
        assertTrue("volume " + receiver.getRequests(), PushTestSupport.await(() -> receiver.getRequests().contains(protocol + " volume 50")));
        support.sdk.stopPlay();
        assertTrue("stopped " + receiver.getRequests(), PushTestSupport.await(() -> receiver.getRequests().contains(protocol + " stop")));
        assertTrue("heard stop " + support.heard, PushTestSupport.await(() -> support.heard.contains("stop")));
        // Disconnects after stop is heard, so the listener has had every event before the
        // connection is dropped.
        support.sdk.disConnect(info);
    }
}
