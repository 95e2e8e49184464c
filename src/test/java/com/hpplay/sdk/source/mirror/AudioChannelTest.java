/*
 * Checks the audio channel that ProtocolServer accepts on its fixed port. A receiver from
 * LelinkMirrorReceiver opens the channel, and the server must stream audio frames and report
 * encoder start and exit to the AudioStateListener. Each test gets a fresh server after
 * MirrorHost.init has set up SDK state and a paced recorder. The server is released afterwards so
 * the port is free for the next test. The last test talks to the port over raw sockets with a
 * malformed handshake and bad framing, each of which must close the connection before any encoder
 * starts.
 */
package com.hpplay.sdk.source.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.protocol.ProtocolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.lelink.LelinkMirrorReceiver;

/**
 * The audio channel that a receiver opens to the sender's ProtocolServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest {

    /**
     * The listener is called from the server's threads, so the state log is copy-on-write.
     */
    private final List<String> mStates = new CopyOnWriteArrayList<>();
    private ProtocolServer mServer;

    @Before
    public void setUp() {
        MirrorHost.init();
        mServer = new ProtocolServer(new AudioStateListener() {
            @Override
            public void onStartEncoder() {
                mStates.add("start");
            }

            @Override
            public void onAudioEncoderExit() {
                mStates.add("exit");
            }
        }, true);
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.release();
    }

    @Test
    public void receiverOpensTheAudioChannel() throws Exception {
        LelinkMirrorReceiver receiver = new LelinkMirrorReceiver();
        receiver.start();
        try {
            assertTrue(receiver.openAudioChannel(ProtocolServer.PORT));
            // Waiting for three frames shows the encoder keeps running, not just that one frame
            // went out.
            await(() -> receiver.getChannelFrames().size() >= 3 && mStates.contains("start"));
            byte[] frame = receiver.getChannelFrames().get(0);
            // The first frame must carry the same fixed header bytes that the mirror session test
            // checks on its audio packets.
            assertEquals(0x80, frame[0] & 0xff);
            assertEquals(96, frame[1]);
            assertEquals(0xFFF1, (frame[12] & 0xff) << 8 | (frame[13] & 0xff));
            // Stopping the server must end the encoder and report exit.
            mServer.stop();
            await(() -> mStates.contains("exit"));
        } finally {
            receiver.close();
        }
    }

    @Test
    public void recorderReadsShorterThanAFrameStillMakeFrames() throws Exception {
        // A recorder that hands back half of each read, so a frame spans two partial reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // The short sleep keeps the recorder thread from spinning.
                    Thread.sleep(6);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                // Returns half of every request, so the reader must combine reads to fill one
                // frame.
                return sizeInBytes / 2;
            }
        });
        LelinkMirrorReceiver receiver = new LelinkMirrorReceiver();
        receiver.start();
        try {
            assertTrue(receiver.openAudioChannel(ProtocolServer.PORT));
            // Reaching three frames shows that the partial reads were joined into whole frames.
            await(() -> receiver.getChannelFrames().size() >= 3);
        } finally {
            receiver.close();
        }
    }

    @Test
    public void channelClosesOnBadHandshakeOrFraming() throws Exception {
        // A hello that its signature does not cover: the handshake's second step fails.
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            // message(1, 96) is 101 bytes long, with 101 in its length field.
            out.write(message(1, 96));
            byte[] reply = new byte[101];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            // The reply's own little-endian length field also counts its 5-byte header, so it
            // reads 101.
            assertEquals(101, ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt());
            out.write(message(2, 64));
            // Reading end of stream means the server closed the connection.
            assertClosed(socket.getInputStream());
        }
        // A length past 2 MB, and an unknown type.
        try (Socket socket = connect()) {
            // 3 MB is 3145728 bytes, over the 2 MB limit. Only the 5-byte header is sent, so the
            // server must reject the message on its length alone.
            socket.getOutputStream().write(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(3 * 1024 * 1024).put((byte) 1).array());
            assertClosed(socket.getInputStream());
        }
        try (Socket socket = connect()) {
            // Type 7, with a valid length, is not a type the channel takes.
            socket.getOutputStream().write(message(7, 8));
            assertClosed(socket.getInputStream());
        }
        // None of the rejected connections may start the encoder.
        assertFalse(mStates.contains("start"));
    }

    private static Socket connect() throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), ProtocolServer.PORT);
        // The 5 s read timeout turns a server that never closes into a failure instead of a hang.
        socket.setSoTimeout(5000);
        return socket;
    }

    /** A channel message of that type with a body of zeros: the length counts the 5-byte header. */
    private static byte[] message(int type, int bodyLength) {
        // For type 1 with 96 body bytes, this gives a length of 101, then the type byte, then 96
        // zeros.
        return ByteBuffer.allocate(5 + bodyLength).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(5 + bodyLength).put((byte) type).array();
    }

    private static void assertClosed(InputStream in) throws IOException {
        assertEquals(-1, in.read());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, failing with "not reached".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("not reached");
    }
}
