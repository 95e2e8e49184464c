/*
 * Tests AirKanClient directly, without Mcs, against AirKanTv on port 6088. setUp connects the
 * control port and waits until both the Recorder heard "connected" and the TV got "version";
 * tearDown disconnects the client before stopping the TV. The tests cover matching responses to
 * request ids, the heartbeat timeout, and photo caching over a range of sizes.
 */
package com.drariro.airkan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariro.airkan.protocol.AirKanClient;
import com.drariro.airkan.protocol.AirKanClientListener;
import com.drariro.airkan.protocol.AirKanEventCategory;
import com.drariro.host.Await;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlIDList;
import com.evlerio.airkan.parse.PlayControlPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.AirKanTv;

/** The rules the AirKan cast rests on, against the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class AirKanClientTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final AirKanTv mTv = new AirKanTv(6088);
    private final List<String> mHeard = new CopyOnWriteArrayList<>();
    private AirKanClient mClient;

    @Before
    public void setUp() throws Exception {
        mTv.start();
        mClient = new AirKanClient(new Recorder());
        mClient.connectPlayCtrlPort("127.0.0.1", mTv.getControlPort(), 3000);
        Await.until("connected", 5000, () -> mHeard.contains("connected")
                && mTv.received().contains("version"));
    }

    @After
    public void tearDown() {
        mClient.disconnect();
        mTv.stop();
    }

    @Test
    public void responsesAreMatchedToRequestsById() throws Exception {
        assertTrue(mClient.play("http://127.0.0.1/a.mp4", "A", 0, false));
        Await.until("play answered", 5000, () -> mHeard.contains("started"));
        // An answer to an id never asked for is dropped; a refusal of the play is heard.
        mTv.send(response(0x6ffff, (byte) 0));
        mTv.send(response(lastPlayId(), (byte) 1));
        Await.until("refusal", 5000, () -> mHeard.contains("start failed"));
        // Exactly one "started": the answer to the id 0x6ffff was dropped rather than taken as
        // another start, and the error-code-1 answer became "start failed".
        assertEquals(1, mHeard.stream().filter("started"::equals).count());
    }

    @Test
    public void aMissingHeartbeatEndsTheLink() {
        // A 50 ms interval makes the TV send heartbeats at once; the wait confirms the client
        // echoes them, and interval 0 then stops them.
        mTv.setHeartbeatInterval(50);
        Await.until("heartbeat echoed", 5000, () -> mTv.received().contains("heartbeat"));
        mTv.setHeartbeatInterval(0);
        // With heartbeats stopped, the main looper clock is advanced. After 29 s the link must
        // still be up; after 2 more, 31 s in all, it must have ended with the TV seeing "closed".
        // So the client's silence limit lies between 29 and 31 seconds.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(mHeard.contains("disconnected"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Await.until("link ended", 5000, () -> mHeard.contains("disconnected")
                && mTv.received().contains("closed"));
    }

    @Test
    public void photosAreSlicedAndAcknowledged() throws Exception {
        // Each size is cached twice, once from a byte array and once from a file with the same
        // bytes, under consecutive ids. Size 1 uses ids 1 and 2, 1435 uses 3 and 4, and 5000 the
        // last pair, 15 and 16.
        short id = 1;
        for (int size : new int[]{1, 1435, 1436, 1439, 1440, 2878, 2879, 5000}) {
            byte[] photo = new byte[size];
            new Random(size).nextBytes(photo);
            // Each cachePhoto must return true, and the TV must then hold exactly the bytes sent
            // under that id; the message names the size and source that failed.
            assertTrue("bytes " + size, mClient.cachePhoto(id, photo, AirKanClient.FileType.JPEG));
            assertArrayEquals("bytes " + size, photo, mTv.photos().get((int) id));
            id++;
            File file = mFolder.newFile(size + ".jpg");
            Files.write(file.toPath(), photo);
            assertTrue("file " + size, mClient.cachePhoto(id, file.getPath(), AirKanClient.FileType.JPEG));
            assertArrayEquals("file " + size, photo, mTv.photos().get((int) id));
            id++;
        }
    }

    private int lastPlayId() {
        // The id PlayControlIDList holds under key 1 is taken as the id of the play request just
        // sent, so the refusal answers that request.
        return PlayControlIDList.getID((byte) 1);
    }

    /**
     * Builds the bytes of a response packet for the given id and error code, with the data "play",
     * for the TV to send to the client.
     */
    private static byte[] response(int id, byte errorCode) {
        PlayControlPacket packet = new PlayControlPacket();
        packet.makeResp(id, new PlayControlData(errorCode, "play"));
        return packet.getData();
    }

    /**
     * Records only connection and play start outcomes; playback, volume, progress and photo
     * callbacks are ignored, so those tests assert on what the TV received instead.
     */
    private class Recorder implements AirKanClientListener {
        @Override public void didConnected(AirKanClient client) { mHeard.add("connected"); }
        @Override public void didConnectedFailed(AirKanClient client) { mHeard.add("connect failed"); }
        @Override public void didDisconnect(AirKanClient client) { mHeard.add("disconnected"); }
        @Override public void onPlaying(AirKanClient client, AirKanEventCategory category) { }
        @Override public void onPaused(AirKanClient client, AirKanEventCategory category) { }
        @Override public void onStopped(AirKanClient client, AirKanEventCategory category) { }
        @Override public void onLoading(AirKanClient client, AirKanEventCategory category) { }
        @Override public void didStartPlay(AirKanClient client) { mHeard.add("started"); }
        @Override public void didStartPlayFailed(AirKanClient client) { mHeard.add("start failed"); }
        @Override public void didRequestNextItem(AirKanClient client, boolean loop) { }
        @Override public void didRequestPrevItem(AirKanClient client, boolean loop) { }
        @Override public void didGetVolume(AirKanClient client, int volume) { }
        @Override public void didGetPlaybackProgress(AirKanClient client, int progress) { }
        @Override public void didGetPlaybackDuration(AirKanClient client, int duration) { }
        @Override public void didGetPlaybackRate(AirKanClient client, int rate) { }
        @Override public void didRequestPhoto(AirKanClient client, short id) { }
        @Override public void didDisplayedPhoto(AirKanClient client, short id) { }
        @Override public void didDisplayedPhotoFailed(AirKanClient client, short id) { }
    }
}
