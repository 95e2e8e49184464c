// Stands in for a Lelink receiver (a TV) taking a screen mirror session, on 127.0.0.1: the
// RTSP-like control session on its Lelink port (DESCRIBE, ANNOUNCE, SETUP video/audio, RECORD,
// GET_/SET_PARAMETER, OPTIONS as heartbeat, TEARDOWN), the video stream (16-byte little-endian
// packet headers: length, type, flags, pts) on the port its video SETUP answers, and the audio
// packets (12-byte RTP-like header, payload type 96) by UDP on the port its audio SETUP answers.
// It can also open the sender's audio channel as a receiver would (Ed25519 handshake, then AAC
// packets behind a 4-byte little-endian length). It records the steps, packets and frames.
package standin.lelink;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class LelinkMirrorReceiver {

    public static final int PACKET_FRAME = 0;
    public static final int PACKET_CONFIG = 1;
    public static final int PACKET_HEARTBEAT = 2;

    private final InetAddress mHost = InetAddress.getLoopbackAddress();
    private final List<String> mSteps = new CopyOnWriteArrayList<>();
    private final List<String> mStreamOpenings = new CopyOnWriteArrayList<>();
    /** Video packets as type and payload. */
    private final List<Packet> mVideoPackets = new CopyOnWriteArrayList<>();
    private final List<byte[]> mAudioPackets = new CopyOnWriteArrayList<>();
    private final List<byte[]> mChannelFrames = new CopyOnWriteArrayList<>();
    private final Set<String> mRefused = new CopyOnWriteArraySet<>();
    private final List<Socket> mOpen = new CopyOnWriteArrayList<>();
    private volatile int mStatus = 1;
    private ServerSocket mControl;
    private ServerSocket mVideo;
    private DatagramSocket mAudio;

    public static final class Packet {
        public final int type;
        public final byte[] payload;

        Packet(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    public void start() throws IOException {
        mControl = new ServerSocket(0, 5, mHost);
        mVideo = new ServerSocket(0, 5, mHost);
        mAudio = new DatagramSocket(new InetSocketAddress(mHost, 0));
        accept(mControl, true);
        accept(mVideo, false);
        thread(() -> {
            byte[] buffer = new byte[4096];
            while (!mAudio.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    mAudio.receive(packet);
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(), 0, data, 0, data.length);
                    mAudioPackets.add(data);
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** The Lelink port its browse entry names. */
    public int getPort() {
        return mControl.getLocalPort();
    }

    /** The status DESCRIBE answers: 1 ready, others as a busy or refusing receiver says. */
    public void setStatus(int status) {
        mStatus = status;
    }

    /** The next requests of this method (with "SETUP video" or "SETUP audio" for setups) get 453. */
    public void refuse(String step) {
        mRefused.add(step);
    }

    /** The receiver goes away: its connections close, new ones are refused. */
    public void drop() throws IOException {
        mControl.close();
        mVideo.close();
        for (Socket socket : mOpen) {
            socket.close();
        }
    }

    public List<String> getSteps() {
        return mSteps;
    }

    /** The HTTP request lines and headers that opened video streams (first-version senders). */
    public List<String> getStreamOpenings() {
        return mStreamOpenings;
    }

    public List<Packet> getVideoPackets() {
        return mVideoPackets;
    }

    public List<byte[]> getAudioPackets() {
        return mAudioPackets;
    }

    /** AAC packets received on an audio channel this receiver opened (header included). */
    public List<byte[]> getChannelFrames() {
        return mChannelFrames;
    }

    public void close() throws IOException {
        drop();
        mAudio.close();
    }

    private void accept(ServerSocket server, boolean control) {
        thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    mOpen.add(socket);
                    thread(() -> {
                        try {
                            if (control) {
                                serveControl(socket);
                            } else {
                                readVideo(socket);
                            }
                        } catch (IOException e) {
                            // the sender closed
                        }
                    });
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private void serveControl(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            String requestLine = readLine(in);
            String method = requestLine.split(" ")[0];
            String cseq = "";
            String transport = "";
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                String[] header = line.split(":", 2);
                String value = header.length > 1 ? header[1].trim() : "";
                if (header[0].equalsIgnoreCase("CSeq")) {
                    cseq = value;
                } else if (header[0].equalsIgnoreCase("Transport")) {
                    transport = value;
                } else if (header[0].equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(value);
                }
            }
            new DataInputStream(in).readFully(new byte[length]);
            String step = method;
            String body = "";
            if (method.equals("SETUP") && transport.startsWith("video")) {
                step = "SETUP video " + transport.substring(transport.indexOf("port=") + 5);
                body = "port: " + mVideo.getLocalPort() + "\r\n";
            } else if (method.equals("SETUP")) {
                step = "SETUP audio";
                body = "port: " + mAudio.getLocalPort() + "\r\n";
            } else if (method.equals("DESCRIBE")) {
                // DESCRIBE always gives the same 1920x1080 screen at 30 fps and model "standin",
                // whatever sender connects, where a real TV reports its own screen.
                body = "status: " + mStatus + "\r\nmodel: standin\r\nwidth: 1920\r\nheight: 1080\r\nfps: 30\r\n";
            } else if (method.equals("GET_PARAMETER")) {
                body = "width: 1920\r\nheight: 1080\r\n";
            }
            mSteps.add(step);
            boolean refused = mRefused.remove(step) || mRefused.remove(method);
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            // Every answer names the same Session, and the only refusal this receiver can give is
            // 453, armed beforehand through refuse.
            out.write(((refused ? "RTSP/1.0 453 Not Enough Bandwidth" : "RTSP/1.0 200 OK") + "\r\nCSeq: " + cseq
                    + "\r\nSession: standin-1\r\nContent-Length: " + content.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            if (method.equals("TEARDOWN")) {
                socket.close();
                return;
            }
        }
    }

    private void readVideo(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        in.mark(4);
        byte[] start = new byte[4];
        in.readFully(start);
        in.reset();
        if (new String(start, StandardCharsets.US_ASCII).equals("POST")) {
            StringBuilder opening = new StringBuilder();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                opening.append(line).append('\n');
            }
            mStreamOpenings.add(opening.toString());
        }
        byte[] header = new byte[16];
        while (true) {
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            byte[] payload = new byte[fields.getInt()];
            int type = fields.getShort();
            // Packets are only stored with their type, never decoded or shown, so frames that a
            // real decoder would reject still count as received here.
            in.readFully(payload);
            mVideoPackets.add(new Packet(type, payload));
        }
    }

    /**
     * Opens the sender's audio channel at port as a receiver does: signs its hello with a new
     * Ed25519 key, checks the sender's signature over its key, sends its 64-byte message, waits
     * for "switch_protocol", then records the AAC packets. False when the handshake failed.
     */
    public boolean openAudioChannel(int port) throws IOException {
        Socket socket = new Socket(mHost, port);
        mOpen.add(socket);
        socket.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        byte[] key = new byte[32];
        Ed25519.generatePublicKey(seed, 0, key, 0);
        byte[] hello = new byte[64];
        System.arraycopy("lebo".getBytes(StandardCharsets.US_ASCII), 0, hello, 0, 4);
        byte[] helloSignature = new byte[64];
        Ed25519.sign(seed, 0, key, 0, hello, 0, hello.length, helloSignature, 0);
        out.write(message(1, key, helloSignature));
        byte[] reply = readMessage(in);
        byte[] keyTwice = new byte[64];
        System.arraycopy(key, 0, keyTwice, 0, 32);
        System.arraycopy(key, 0, keyTwice, 32, 32);
        if (reply.length != 96 || !Ed25519.verify(reply, 32, reply, 0, keyTwice, 0, 64)) {
            socket.close();
            return false;
        }
        out.write(message(2, hello, new byte[0]));
        if (!new String(readMessage(in), StandardCharsets.US_ASCII).equals("switch_protocol")) {
            socket.close();
            return false;
        }
        socket.setSoTimeout(0);
        thread(() -> {
            try {
                byte[] length = new byte[4];
                while (true) {
                    in.readFully(length);
                    int total = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    byte[] packet = new byte[total - 4];
                    in.readFully(packet);
                    mChannelFrames.add(packet);
                }
            } catch (IOException e) {
                // the sender closed the channel
            }
        });
        return true;
    }

    /** A channel message: 4-byte little-endian total length, type, then the parts. */
    private static byte[] message(int type, byte[] first, byte[] second) {
        ByteBuffer message = ByteBuffer.allocate(5 + first.length + second.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(message.capacity()).put((byte) type).put(first).put(second);
        return message.array();
    }

    private static byte[] readMessage(DataInputStream in) throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
        byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt() - 5];
        in.readFully(body);
        return body;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body, "LelinkMirrorReceiver");
        thread.setDaemon(true);
        thread.start();
    }
}
