/*
 * Drives Mcs end to end against AirKanTv, as a client app would. setUp binds Mcs with
 * RecordingDelegate and a data source that logs each next-photo pull, brings Wi-Fi up, announces
 * the TV through the loopback NSD shadow, and waits until DeviceManager lists it under 127.0.0.1.
 * Each test then connects through Mcs and asserts on two records: the events the delegate heard
 * and the messages the TV received. Mcs calls return 0 at once and outcomes arrive later, so every
 * result is awaited rather than checked right after the call.
 */
package com.drariro.airkan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drariro.McsClient;
import com.drariro.RecordingDelegate;
import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsDataSource;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.host.Await;
import com.drariro.host.Phone;
import com.drariro.host.ShadowLoopbackNsdManager;
import com.drariro.host.ShadowWifiDisplayHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AirKanTv;

/** A client app casts to the stand-in AirKan TV through Mcs's binder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLoopbackNsdManager.class, ShadowWifiDisplayHost.class})
public class AirKanCastTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final AirKanTv mTv = new AirKanTv(6088);
    // Events the delegate heard; copy-on-write because callbacks add to it while the test thread
    // polls it.
    private final List<String> mHeard = new CopyOnWriteArrayList<>();
    // One "next <current path>" entry for each pull the data source answers.
    private final List<String> mAsked = new CopyOnWriteArrayList<>();
    private IMcs mMcs;
    // What getNextPhoto hands back; it stays null until photosAreSentShownAndSlid sets it.
    private String mNextPhoto;

    @Before
    public void setUp() throws Exception {
        // Phone.setUp comes first and Phone.tearDown last; the TV is started before it is
        // announced.
        Phone.setUp();
        mTv.start();
        mMcs = McsClient.bind();
        mMcs.setDeviceName("Test phone");
        mMcs.setDelegate(new RecordingDelegate(mHeard));
        mMcs.setDataSource(new IMcsDataSource.Stub() {
            @Override
            public String getNextPhoto(String current, boolean loop) {
                mAsked.add("next " + current);
                return mNextPhoto;
            }

            @Override
            public String getPrevPhoto(String current, boolean loop) {
                return null;
            }
        });
        Phone.connectWifi();
        // The TV is announced on its own control port, with its wifi and p2p MACs as TXT entries.
        ShadowLoopbackNsdManager.announce("Living Room TV", "_airkan._tcp", mTv.getControlPort(),
                Map.of("wifiMac", "a0:b1:c2:d3:e4:f5", "p2pMac", "a2:b1:c2:d3:e4:f5"));
        mMcs.startWifiDisplayScan();
        Await.until("tv listed", 5000,
                () -> DeviceManager.getsInstance().getContentDevice("127.0.0.1") != null);
    }

    @After
    public void tearDown() {
        mTv.stop();
        Phone.tearDown();
    }

    @Test
    public void videoAndAudioPlayAndAreControlled() throws Exception {
        connect();
        assertEquals(0, mMcs.startPlayVideo("http://127.0.0.1/movie.mp4", "Movie", 0, 1.0));
        Await.until("playing", 5000, () -> mHeard.contains("playing"));
        assertTrue(mTv.received().contains("play http://127.0.0.1/movie.mp4 | Movie"));

        // Unknown values are asked of the TV; its answers are what later calls return.
        Await.until("volume", 5000, () -> mMcs.getVolume() == 50);
        // Duration is -1 at first, before the TV has answered; the awaited 600 comes from the TV.
        assertEquals(-1, mMcs.getPlaybackDuration());
        Await.until("duration", 5000, () -> mMcs.getPlaybackDuration() == 600);
        Await.until("progress", 5000, () -> mMcs.getPlaybackProgress() == 0);
        assertEquals(0, mMcs.setPlaybackProgress(30));
        assertEquals(0, mMcs.setVolume(30));
        // Rate 0 pauses and rate 1 resumes. The pause shows as the delegate's "paused" event; the
        // resume shows only as the TV's "resume" message.
        assertEquals(0, mMcs.setPlaybackRate(0));
        Await.until("paused", 5000, () -> mHeard.contains("paused"));
        assertEquals(0, mMcs.setPlaybackRate(1));
        Await.until("resumed", 5000, () -> mTv.received().contains("resume"));
        // The seek, volume and pause commands are checked together once the resume has arrived.
        assertTrue(mTv.received().containsAll(List.of("seek 30", "volume 30", "pause")));
        // Playback that ends on the TV is reported; a stop the client asks for is not echoed.
        mTv.endPlayback();
        Await.until("stopped", 5000, () -> mHeard.contains("stopped"));

        // startPlayAudioEx also carries a cover name; the TV logs only URL and title, as "play
        // audio <url> | <title>".
        assertEquals(0, mMcs.startPlayAudioEx("http://127.0.0.1/song.mp3", "cover.jpg", "Song", 0, 1.0));
        Await.until("audio", 5000, () -> mTv.received().contains("play audio http://127.0.0.1/song.mp3 | Song"));
        // The stop is confirmed at the TV by both "stop" and "release 1", not by a delegate event.
        assertEquals(0, mMcs.stopPlay());
        Await.until("released", 5000, () -> mTv.received().containsAll(List.of("stop", "release 1")));

        // disconnect answers 0 at once; the link's end is seen as the TV's "closed".
        assertEquals(0, mMcs.disconnect());
        Await.until("link closed", 5000, () -> mTv.received().contains("closed"));
    }

    @Test
    public void photosAreSentShownAndSlid() throws Exception {
        connect();
        File photo = jpeg("photo.jpg", 5000);
        // Arrival is shown by the TV caching exactly one photo and receiving "photo request Test
        // phone", the device name set in setUp.
        assertEquals(0, mMcs.startShow());
        assertEquals(0, mMcs.show(photo.getPath()));
        Await.until("photo cached", 5000, () -> mTv.photos().size() == 1
                && mTv.received().contains("photo request Test phone"));
        // The id is read back from the single key in the TV's photo map and used to match the
        // rotate and zoom messages.
        int id = mTv.photos().keySet().iterator().next();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), mTv.photos().get(id));

        assertEquals(0, mMcs.rotatePhoto(photo.getPath(), true, 90f));
        assertEquals(0, mMcs.zoomPhoto(photo.getPath(), 10, 20, 1900, 1060, 0, 0, 2.0f));
        Await.until("rotate and zoom", 5000, () -> mTv.received().contains("rotate " + id + " 90.0")
                && mTv.received().contains("zoom " + id + " 2.0"));

        // A 200 ms slide interval lets the slideshow advance within the wait; mAsked is cleared so
        // only pulls made by the slideshow count.
        mTv.setSlideInterval(200);
        mNextPhoto = jpeg("next.jpg", 1000).getPath();
        mAsked.clear();
        assertEquals(0, mMcs.startSlideshow(3, false));
        // The first pull takes the photo on show; the next one is asked of the data source.
        Await.until("next photo asked", 5000, () -> mAsked.contains("next " + photo.getPath()));
        Await.until("next photo sent", 5000, () -> mTv.photos().containsKey(101));
        assertArrayEquals(Files.readAllBytes(new File(mNextPhoto).toPath()), mTv.photos().get(101));
        assertEquals(0, mMcs.stopShow());
        Await.until("photo closed", 5000, () -> mTv.received().contains("photo close"));
    }

    @Test
    public void connectWhereNothingListensFails() throws Exception {
        // With the TV stopped nothing listens on its port; connect still returns 0, and the
        // failure arrives only as the delegate's "connect failed".
        mTv.stop();
        assertEquals(0, mMcs.connect("127.0.0.1", 1000));
        Await.until("connect failed", 5000, () -> mHeard.contains("connect failed"));
    }

    // Waits for both the delegate's "connected" and the TV's "version" message, so the link is up
    // on both ends before a test sends anything.
    private void connect() throws Exception {
        assertEquals(0, mMcs.connect("127.0.0.1", 3000));
        Await.until("connected", 5000, () -> mHeard.contains("connected")
                && mTv.received().contains("version"));
    }

    // Fills size random bytes and frames them with the JPEG start marker FF D8 and end marker FF
    // D9. Seeding Random with the size makes each file identical on every run. size must be at
    // least 2, or the marker writes index out of bounds.
    private File jpeg(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xD8;
        bytes[size - 2] = (byte) 0xFF;
        bytes[size - 1] = (byte) 0xD9;
        File file = mFolder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
