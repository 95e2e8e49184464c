package com.drariro.client.service.factory.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.drariro.McsClient;
import com.drariro.RecordingDelegate;
import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsDataSource;
import com.drariro.api.v1.aidl.IMcsDeviceListener;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.data.PrefWrapper;
import com.drariro.host.Await;
import com.drariro.host.Phone;
import com.drariro.util.DrariRoURL;
import com.drariro.webserver.HttpServer;
import com.miui.upnp.UpnpAVControlPoint;
import com.miui.upnp.UpnpException;
import com.miui.upnp.UpnpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.dlna.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
public class DlnaCastTest {
    /**
     * Protocol info that accepts mp4 video and mpeg audio over HTTP GET; with it discovery lists
     * the renderer as "dlna.tv", while the audio-only sink in the speaker test is listed as
     * "dlna.speaker".
     */
    private static final String TV_SINK = "http-get:*:video/mp4:*,http-get:*:audio/mpeg:*";

    private DlnaRenderer mRenderer;
    private final Map<String, String> mDevices = new ConcurrentHashMap<>();
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // The control point is process-wide: a scan left by an earlier test would search elsewhere.
        UpnpManager.getInstance().stop();
    }

    @After
    public void tearDown() {
        UpnpManager.getInstance().stop();
        // Every test calls startRenderer first, so mRenderer is set here; the property is cleared
        // so the next test's renderer supplies its own address.
        mRenderer.stop();
        System.clearProperty("drariro.ssdp.address");
    }

    /** A renderer on this machine, the one the next scan finds. */
    private void startRenderer(String name, String manufacturerUrl, String sink) throws Exception {
        mRenderer = new DlnaRenderer(name, manufacturerUrl, sink);
        mRenderer.start();
        // Taken from the running renderer and read by the next scan that starts.
        System.setProperty("drariro.ssdp.address", mRenderer.ssdpAddress());
    }

    @Test
    public void castsToTheRendererThroughMcs() throws Exception {
        startRenderer("Living room TV", "http://renderer.invalid/", TV_SINK);
        IMcs mcs = bindOnWifiWithConsent();
        // Discovery is asynchronous; the key is the renderer's ip and the value is the type
        // discovery assigned.
        waitFor(() -> "dlna.tv".equals(mDevices.get("127.0.0.1")));

        assertEquals(0, mcs.connect("127.0.0.1", 3000));
        assertTrue(mEvents.contains("connected"));

        String url = "http://media.invalid/movie.mp4";
        // commands() drops the polling queries, so SetAVTransportURI is second to last and Play is
        // last.
        assertEquals(0, mcs.startPlayVideo(url, "Movie", 0, 1.0));
        List<DlnaRenderer.Request> commands = commands();
        DlnaRenderer.Request set = commands.get(commands.size() - 2);
        assertEquals("SetAVTransportURI", set.action);
        assertEquals(url, set.args.get("CurrentURI"));
        // The title reaches the renderer inside the DIDL metadata, not only as an argument of Mcs.
        assertTrue(set.args.get("CurrentURIMetaData").contains("<dc:title>Movie</dc:title>"));
        assertEquals("Play", last().action);
        waitFor(() -> mEvents.contains("playing"));

        // A rate of 0 is sent as Pause.
        assertEquals(0, mcs.setPlaybackRate(0));
        assertEquals("Pause", last().action);
        waitFor(() -> mEvents.contains("paused"));

        // The DLNA client takes milliseconds.
        assertEquals(0, mcs.setPlaybackProgress(30000));
        // 30000 ms is 30 s, formatted as "00:00:30".
        assertEquals("00:00:30", last().args.get("Target"));
        // Mcs reports milliseconds: the renderer's 120 s duration comes back as 120000, and the 30
        // s position as 30000.
        waitFor(() -> mcs.getPlaybackDuration() == 120000 && mcs.getPlaybackProgress() == 30000);

        assertEquals(0, mcs.setVolume(40));
        assertEquals("40", last().args.get("DesiredVolume"));
        waitFor(() -> mEvents.contains("volume 40"));
        assertEquals(40, mcs.getVolume());

        assertEquals(0, mcs.stopPlay());
        // Mcs clears the caller's play before it stops, so its own stop is not echoed as onStopped.
        assertEquals("Stop", last().action);
        // After Stop the renderer holds no media.
        assertEquals("NO_MEDIA_PRESENT", mRenderer.state());

        // A local file is served by HttpServer; the renderer fetches it by the url it was given.
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        byte[] bytes = "not really a video".getBytes("UTF-8");
        Files.write(clip.toPath(), bytes);
        assertEquals(0, mcs.startPlayVideo(clip.getAbsolutePath(), "Clip", 0, 1.0));
        // The url keeps the file's .mp4 extension and is named with hex digits and dashes on the
        // server's port.
        String served = commands().get(commands().size() - 2).args.get("CurrentURI");
        assertTrue(served, served.matches("http://127\\.0\\.0\\.1:\\d+/[-0-9a-f]+\\.mp4"));
        // The renderer downloaded exactly the file's bytes, so the url resolves to the temp file.
        assertArrayEquals(bytes, mRenderer.fetched());

        // A key that discovery never listed.
        assertEquals(-2, mcs.connect("no-such-device", 3000));
    }

    @Test
    public void aVideoAfterASongEndsAsAVideo() throws Exception {
        startRenderer("Living room TV", "http://renderer.invalid/", TV_SINK);
        IMcs mcs = bindOnWifiWithConsent();
        waitFor(() -> "dlna.tv".equals(mDevices.get("127.0.0.1")));
        assertEquals(0, mcs.connect("127.0.0.1", 3000));
        assertEquals(0, mcs.startPlayAudio("http://media.invalid/song.mp3", "Song", 0, 1.0));
        waitFor(() -> mEvents.contains("playing"));

        // No stopPlay between the two; a stop sent past the client then ends the video.
        assertEquals(0, mcs.startPlayVideo("http://media.invalid/movie.mp4", "Movie", 0, 1.0));
        // This stop bypasses Mcs, so Mcs still holds the video as its current play; the test then
        // expects "stopped" for the video and never "next audio" for the replaced song.
        UpnpManager.getControlPoint().stop();
        // Waits for either event, so a wrong outcome fails on the assertion below rather than as a
        // timeout.
        waitFor(() -> mEvents.contains("stopped") || mEvents.contains("next audio"));
        mcs.disconnect();
        assertFalse(mEvents.toString(), mEvents.contains("next audio"));
    }

    @Test
    public void lostDlnaDevicesLeaveTheList() throws Exception {
        // A speaker the control point lost.
        startRenderer("Kitchen speaker", "http://renderer.invalid/", "http-get:*:audio/mpeg:*");
        bindOnWifiWithConsent();
        waitFor(() -> "dlna.speaker".equals(mDevices.get("127.0.0.1")));
        DeviceManager devices = DeviceManager.getsInstance();
        // Removes the entry as the control point would when it loses the device; the listener's
        // onDeviceLost removes the key.
        devices.removeDLNADevice(devices.getDLNAMap().get("127.0.0.1"));
        assertNull(mDevices.get("127.0.0.1"));

        // A TV of the vendor's own is listed as AirKan; it goes when the DLNA scan stops.
        UpnpManager.getInstance().stop();
        mRenderer.stop();
        // Same address, new identity: with the manufacturer url from getMiManufacturer the
        // renderer is listed as "airkan".
        startRenderer("Vendor TV", DrariRoURL.getMiManufacturer(), TV_SINK);
        UpnpManager.getInstance().start();
        waitFor(() -> "airkan".equals(mDevices.get("127.0.0.1")));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("drariro.action.cta.reject"));
        // Per the comment above, this broadcast ends the DLNA scan; idling delivers it before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertNull(mDevices.get("127.0.0.1"));
        assertTrue(devices.getContentDevice().isEmpty());
        // The scan's stop also stops the file server, on a worker: let it end before the next test.
        waitFor(() -> !HttpServer.getInstance().isRunning());
    }

    @Test
    public void controlPointReadsTheRendererReplies() throws Exception {
        startRenderer("Living room TV", "http://renderer.invalid/", TV_SINK);
        bindOnWifiWithConsent();
        waitFor(() -> mDevices.containsKey("127.0.0.1"));
        UpnpAVControlPoint controlPoint = UpnpManager.getControlPoint();
        try {
            // An id that discovery never reported makes connect throw before anything reaches the
            // renderer.
            controlPoint.connect("uuid:unknown", null);
            fail();
        } catch (UpnpException expected) {
        }
        // The device id comes from the entry DeviceManager built during discovery.
        controlPoint.connect(DeviceManager.getsInstance().getDLNAMap().get("127.0.0.1").getDeviceId(), null);

        // Nothing to pause: the renderer's UPnP fault is an error, not a success.
        try {
            controlPoint.setPlaybackRate(0);
            fail();
        } catch (UpnpException expected) {
            // The fault code is expected in the exception message.
            assertTrue(expected.getMessage(), expected.getMessage().contains("701"));
        }

        controlPoint.play("http://media.invalid/song.mp3", "Song", "Album");
        // The third argument becomes upnp:album, and an .mp3 is described as a music track.
        String metadata = commands().get(commands().size() - 2).args.get("CurrentURIMetaData");
        assertTrue(metadata, metadata.contains("<upnp:album>Album</upnp:album>")
                && metadata.contains("object.item.audioItem.musicTrack"));
        // The control point takes seconds: 3725 s is 1 h, 2 min and 5 s, so "01:02:05".
        controlPoint.setPlaybackProgress(3725);
        assertEquals("01:02:05", last().args.get("Target"));
        long[] position = new long[2];
        // The answer arrives on a callback; onFailed also counts down, so a failure shows as a
        // wrong position rather than a timeout.
        CountDownLatch answered = new CountDownLatch(1);
        controlPoint.getPositionInfo(new UpnpAVControlPoint.GetPositionInfoHandler() {
            @Override
            public void onSucceed(long rel, long duration) {
                position[0] = rel;
                position[1] = duration;
                answered.countDown();
            }

            @Override
            public void onFailed(String error) {
                answered.countDown();
            }
        });
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // The position echoes the 3725 s seek and the duration is the renderer's 120 s, both in
        // seconds here.
        assertArrayEquals(new long[] {3725, 120}, position);
        controlPoint.disconnect();
    }

    @Test
    public void localFilesAreServedByUrl() throws Exception {
        startRenderer("Living room TV", "http://renderer.invalid/", TV_SINK);
        HttpServer server = HttpServer.getInstance();
        // Started directly; this part of the test does not go through Mcs.
        server.start();
        File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        byte[] bytes = new byte[100000];
        // A fixed seed gives the same 100000 bytes of non-text data on every run.
        new Random(1).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);

        // The file url and the host ip give an http url on that ip and this server's port, named
        // with hex and dashes and keeping .jpg.
        String url = server.localFileTransferToWebUrl("file://" + photo.getAbsolutePath(), "127.0.0.1");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:" + server.getPort() + "/[-0-9a-f]+\\.jpg"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(bytes.length, connection.getContentLengthLong());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // Only the exact issued name is served; any other path gets 404.
        assertEquals(404, ((HttpURLConnection) new URL(url + ".other").openConnection()).getResponseCode());

        // A web url is passed on; a file that cannot be read gets no url.
        assertEquals("https://media.invalid/a.jpg", server.localFileTransferToWebUrl("https://media.invalid/a.jpg", "127.0.0.1"));
        // A path that cannot be read gets null instead of a url.
        assertNull(server.localFileTransferToWebUrl(photo.getAbsolutePath() + ".missing", "127.0.0.1"));

        // Through Mcs, a file that cannot be served fails the cast with the code's -3.
        IMcs mcs = bindOnWifiWithConsent();
        waitFor(() -> mDevices.containsKey("127.0.0.1"));
        assertEquals(0, mcs.connect("127.0.0.1", 3000));
        assertEquals(-3, mcs.startPlayVideo(photo.getAbsolutePath() + ".missing", "Missing", 0, 1.0));
        // No command reached the renderer, so the failure happens before SetAVTransportURI.
        assertTrue(commands().isEmpty());
    }

    /** The last command, past the queries that the control point polls with. */
    private DlnaRenderer.Request last() {
        return commands().get(commands().size() - 1);
    }

    /**
     * Drops every action that starts with "Get", leaving the transport and rendering commands in
     * the order the renderer received them.
     */
    private List<DlnaRenderer.Request> commands() {
        return mRenderer.requests().stream().filter(r -> !r.action.startsWith("Get")).collect(Collectors.toList());
    }

    /**
     * Binds Mcs as a client app does, on a host whose Wi-Fi has this machine's address, once the
     * user agreed to the privacy terms; the system then reports Wi-Fi connected.
     */
    private IMcs bindOnWifiWithConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The host's Wi-Fi address is the loopback address, the same one the renderer is found at.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        // Consent is stored before binding.
        PrefWrapper.setPermissionCTA(app, true);

        IMcs mcs = McsClient.bind();
        mcs.setDeviceListener(new IMcsDeviceListener.Stub() {
            @Override
            public void onDeviceFound2(String key, String name, String type, String p2pMac, String wifiMac,
                    String connectTime) {
                // A device found again overwrites its type under the same key.
                mDevices.put(key, type);
            }

            @Override
            public void onDeviceLost(String key) {
                mDevices.remove(key);
            }
        });
        mcs.setDelegate(new RecordingDelegate(mEvents));
        mcs.setDataSource(new IMcsDataSource.Stub() {
            @Override
            public String getNextPhoto(String current, boolean preload) {
                // These tests cast no photos, so both directions return null.
                return null;
            }

            @Override
            public String getPrevPhoto(String current, boolean preload) {
                return null;
            }
        });
        // Wi-Fi is reported connected only after the listener, delegate and data source are set.
        Phone.connectWifi();
        return mcs;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void waitFor(Await.Condition condition) {
        // Gives asynchronous discovery and playback up to 10000 ms.
        Await.until("condition", 10000, condition);
    }
}
