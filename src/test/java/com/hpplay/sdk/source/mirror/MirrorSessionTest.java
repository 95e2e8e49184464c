/*
 * Runs whole mirror sessions from MirrorManagerImpl to LelinkMirrorReceiver on loopback.
 * MirrorHost supplies SDK state, consent, the service, and a codec that the test feeds by hand.
 * setUp starts the receiver first so its port is known. start builds the receiver entry and calls
 * startMirror, and the listener turns start, stop and error callbacks into strings in mEvents for
 * the tests to wait on. Screen frames go in through the captured codec, and app sound through
 * updatePCMData. The last test drives MirrorEncoderBasic directly against plain server sockets to
 * see release end a blocked video write.
 */
package com.hpplay.sdk.source.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaCodec;

import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoder;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoderBasic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.lelink.LelinkMirrorReceiver;

/**
 * A mirror session from MirrorManagerImpl, the player's mirror part, to the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MirrorHost.ShadowScreenCodec.class, MirrorHost.ShadowProjectionCompat.class})
public class MirrorSessionTest {

    // Callbacks arrive from session threads, hence the copy-on-write list.
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private LelinkMirrorReceiver mReceiver;
    private ScreenCastService mService;
    private MirrorManagerImpl mManager;

    @Before
    public void setUp() throws Exception {
        mReceiver = new LelinkMirrorReceiver();
        mReceiver.start();
        mService = MirrorHost.init();
        mManager = new MirrorManagerImpl(RuntimeEnvironment.getApplication());
        mManager.setPlayerListener(new Listener());
    }

    @After
    public void tearDown() throws Exception {
        // Stops any session a test left running before the receiver closes.
        mManager.stopMirror();
        mReceiver.close();
    }

    @Test
    public void mirrorSessionSendsScreenAndSound() throws Exception {
        start(sessionInfo(false), MirrorHost.consent(), false);
        await(() -> mEvents.contains("start") && mReceiver.getSteps().contains("OPTIONS"));
        // Only start was heard: no error came before the session began.
        assertEquals(Arrays.asList("start"), mEvents);
        // The receiver must see these requests in exactly this order.
        assertEquals(Arrays.asList("DESCRIBE", "ANNOUNCE", "SETUP video 52523", "SETUP audio", "RECORD",
                "GET_PARAMETER", "SET_PARAMETER", "OPTIONS"), mReceiver.getSteps());

        for (int i = 0; i < 3; i++) {
            // Three frames whose last bytes run 0x65, 0x66 and 0x67; only the first is flagged as
            // a key frame.
            screenFrame(new byte[]{0, 0, 0, 1, (byte) (0x65 + i)}, i == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        await(() -> frames().size() == 3 && mReceiver.getAudioPackets().size() > 5);
        // The video stream opens with a POST carrying the receiver's session id.
        assertTrue(mReceiver.getStreamOpenings().get(0).startsWith("POST /stream HTTP/1.1\nX-Session-Id: standin-1\n"));
        // A config packet comes before any frame.
        assertEquals(LelinkMirrorReceiver.PACKET_CONFIG, mReceiver.getVideoPackets().get(0).type);
        // The second frame kept its last byte, 0x66, at index 4 of its five bytes.
        assertEquals(0x66, frames().get(1)[4]);
        byte[] audio = mReceiver.getAudioPackets().get(0);
        assertEquals(0x80, audio[0] & 0xff);
        assertEquals(96, audio[1]);
        assertEquals(0xFFF1, (audio[12] & 0xff) << 8 | (audio[13] & 0xff));

        mManager.stopMirror();
        // Stopping must both tell the listener and send TEARDOWN.
        await(() -> mEvents.contains("stop") && mReceiver.getSteps().contains("TEARDOWN"));
    }

    @Test
    public void sessionFailuresReachTheListener() throws Exception {
        // No projection token in the consent's result: the code's no-consent error.
        start(sessionInfo(false), new Intent(), false);
        await(() -> mEvents.contains("error 211000 211003"));
        // With no token, the session fails before it contacts the receiver.
        assertTrue(mReceiver.getSteps().isEmpty());

        // A busy receiver ends the session after the status query.
        mReceiver.setStatus(10);
        // bound is true, so no start intent is handed to the service here.
        start(sessionInfo(false), MirrorHost.consent(), true);
        await(() -> mEvents.contains("error 211010 211026"));
        // Status goes back to 1 so that the later cases are not refused as busy.
        mReceiver.setStatus(1);

        // A refused video setup ends it before record.
        mReceiver.refuse("SETUP video 52523");
        start(sessionInfo(false), MirrorHost.consent(), true);
        await(() -> mEvents.contains("error 211020 211022"));
        // The session stopped at the refused setup and never reached RECORD.
        assertTrue(!mReceiver.getSteps().contains("RECORD"));

        // A receiver that goes away mid-session: the frames no longer go out and it stops.
        start(sessionInfo(false), MirrorHost.consent(), true);
        await(() -> mEvents.contains("start"));
        mReceiver.drop();
        // Sends up to three 4096-byte frames, 50 ms apart, and stops early once stop is seen.
        // Writing to the dropped receiver is what ends the session.
        for (int i = 0; i < 3 && !mEvents.contains("stop"); i++) {
            screenFrame(new byte[4096], 0);
            Thread.sleep(50);
        }
        await(() -> mEvents.contains("stop"));
    }

    @Test
    public void appSoundReachesTheReceiver() throws Exception {
        // With customAudio true, the sound comes from updatePCMData rather than from the recorder.
        start(sessionInfo(true), MirrorHost.consent(), false);
        await(() -> mEvents.contains("start"));
        byte[] pcm = new byte[4096];
        for (int i = 0; i < 4; i++) {
            // 4096 bytes of 16-bit stereo are 1024 samples, about 23 ms at 44.1 kHz, so the
            // timestamps step by 23.
            mManager.updatePCMData(44100, 2, 2, pcm, pcm.length, i * 23);
        }
        await(() -> mReceiver.getAudioPackets().size() >= 4);
        assertEquals(96, mReceiver.getAudioPackets().get(0)[1]);
    }

    @Test
    public void smallMonoAppSoundReachesTheReceiver() throws Exception {
        start(sessionInfo(true), MirrorHost.consent(), false);
        await(() -> mEvents.contains("start"));
        // 512 bytes of 16-bit mono: each chunk is doubled to stereo, shorter than one frame.
        byte[] pcm = new byte[512];
        for (int i = 0; i < 8; i++) {
            // 256 samples at 44.1 kHz last about 5.8 ms, hence the step of 6.
            mManager.updatePCMData(44100, 1, 2, pcm, pcm.length, i * 6);
        }
        // Eight such chunks must still yield at least three packets.
        await(() -> mReceiver.getAudioPackets().size() >= 3);
    }

    @Test
    public void stopEndsAVideoWriteTheReceiverNoLongerReads() throws Exception {
        InetAddress host = InetAddress.getLoopbackAddress();
        // Both sockets take a free loopback port. control acts as the receiver's command port, and
        // video as the stream port its reply names.
        try (ServerSocket control = new ServerSocket(0, 1, host); ServerSocket video = new ServerSocket(0, 1, host)) {
            BrowserInfo receiver = new BrowserInfo(1, 1);
            receiver.setIp(host.getHostAddress());
            receiver.setPort(control.getLocalPort());
            MirrorEncoder sender = new MirrorEncoderBasic(RuntimeEnvironment.getApplication(), receiver, sessionInfo(false));
            // connect() completes against the control socket's backlog before the connection is
            // accepted.
            assertTrue(sender.connect());
            // The replies to the video setup and to the teardown; the video stream is never read.
            String ok = "RTSP/1.0 200 OK\r\nport: " + video.getLocalPort() + "\r\nContent-Length: 0\r\n\r\n";
            Socket peer = control.accept();
            // Both replies are written before they are asked for, and the sender reads them in
            // turn.
            peer.getOutputStream().write((ok + ok).getBytes(StandardCharsets.US_ASCII));
            assertEquals(1, sender.setupVideo(52523));
            // Writes 1 MB buffers until a write fails. As nothing reads the video socket, a write
            // soon blocks.
            Thread writer = new Thread(() -> {
                try {
                    while (true) {
                        sender.sendBuffers(new ByteBuffer[]{ByteBuffer.allocate(1 << 20)});
                    }
                } catch (IOException e) {
                    // closed by release
                }
            });
            writer.start();
            // Half a second for the writer to get stuck.
            Thread.sleep(500);
            // release runs on its own thread, which must end within 3 s even though the writer is
            // blocked.
            Thread stopper = new Thread(sender::release);
            stopper.start();
            stopper.join(3000);
            assertFalse(stopper.isAlive());
            // Closes the accepted control connection; the server sockets close with the try block.
            peer.close();
        }
    }

    private MirrorInfoBean sessionInfo(boolean customAudio) {
        MirrorInfoBean info = new MirrorInfoBean();
        info.setAudioEnable(true);
        info.setCustomAudio(customAudio);
        return info;
    }

    private void start(MirrorInfoBean info, Intent consent, boolean bound) {
        // Clears the events so each case waits only for its own.
        mEvents.clear();
        BrowserInfo receiver = new BrowserInfo(1, 1);
        receiver.setUid("standin-uid");
        receiver.setName("Stand-in TV");
        receiver.setIp("127.0.0.1");
        receiver.setPort(mReceiver.getPort());
        mManager.startMirror(consent, receiver, info);
        if (!bound) {
            MirrorHost.deliverStart(mService);
        }
        // Runs work the manager posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * One frame of the screen into the codec, on an input buffer the codec offers (the host's
     * codec offers them as the encoder gives its output back).
     */
    private void screenFrame(byte[] frame, int flags) {
        // The codec the shadow captured when the encoder asked for its input surface.
        MediaCodec codec = MirrorHost.ShadowScreenCodec.sCodec;
        // Lets main-looper codec callbacks run so that input buffers are offered.
        ShadowLooper.idleMainLooper();
        // Tries the first ten indices; an index that is not offered gives null or throws
        // CodecException.
        for (int index = 0; index < 10; index++) {
            try {
                ByteBuffer input = codec.getInputBuffer(index);
                if (input != null) {
                    input.clear();
                    input.put(frame);
                    // The presentation time is in microseconds.
                    codec.queueInputBuffer(index, 0, frame.length, System.nanoTime() / 1000, flags);
                    return;
                }
            } catch (MediaCodec.CodecException e) {
                // not offered
            }
        }
        throw new AssertionError("no input buffer offered");
    }

    private List<byte[]> frames() {
        List<byte[]> frames = new ArrayList<>();
        for (LelinkMirrorReceiver.Packet packet : mReceiver.getVideoPackets()) {
            if (packet.type == LelinkMirrorReceiver.PACKET_FRAME) {
                frames.add(packet.payload);
            }
        }
        return frames;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles the main looper on each pass, because listener callbacks and codec work may be
        // posted there.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("not reached");
    }

    // Only start, stop and error are recorded; the other callbacks do nothing.
    private class Listener implements ILelinkPlayerListener {
        @Override
        public void onLoading() {
        }

        @Override
        public void onStart() {
            mEvents.add("start");
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onCompletion() {
        }

        @Override
        public void onStop() {
            mEvents.add("stop");
        }

        @Override
        public void onSeekComplete(int position) {
        }

        @Override
        public void onInfo(int what, int extra) {
        }

        @Override
        public void onInfo(int what, String extra) {
        }

        @Override
        public void onError(int what, int extra) {
            mEvents.add("error " + what + " " + extra);
        }

        @Override
        public void onVolumeChanged(float percent) {
        }

        @Override
        public void onPositionUpdate(long duration, long position) {
        }
    }
}
