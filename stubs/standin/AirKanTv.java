/*
 * Binds three loopback listeners in start(), each accepting links on a daemon thread and serving
 * every link on a daemon thread of its own until it fails or stop() closes it. The control service
 * stores its link's stream in mControl, which send() shares with the heartbeat and slideshow
 * threads under a lock on that stream, so send() throws until a control link is open. Control
 * frames are read back into their full 3-byte-header form and dispatched by their first byte. Play
 * and photo requests change the player fields and answer through send(), with frame ids drawn from
 * nextId().
 */
package standin;

import com.drariro.airkan.protocol.duokanpacket.PhotoDataPacket;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelQueryData;
import com.evlerio.airkan.parse.PhotoControlData;
import com.evlerio.airkan.parse.PhotoControlPacket;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlPacket;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;
import com.evlerio.remotecontroller.parse.MiracastCtrlData;
import com.evlerio.remotecontroller.parse.MiracastCtrlPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a TV that speaks AirKan, on 127.0.0.1 only. Control port (given): answers the
 * version handshake, sends heartbeats, answers play, query and photo control and releases its
 * player when asked; it reports its player state as unasked query results, as a TV does. Photo
 * data port 6089: takes the sliced photos and acknowledges each. Remote-controller port 6091:
 * answers the request to open its Miracast sink. It records what it received. It speaks the
 * AirKan packet library, but frames what it sends with its own ids.
 */
public class AirKanTv {
    public static final int DATA_PORT = 6089;
    public static final int RC_PORT = 6091;

    private static final byte TYPE_HEARTBEAT = 2;
    private static final byte TYPE_PLAY = 3;
    private static final byte TYPE_RELEASE = 4;
    private static final byte TYPE_PHOTO = 9;
    private static final byte TYPE_VERSION = 10;

    private final int mControlPort;
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final Map<Integer, byte[]> mPhotos = new ConcurrentHashMap<>();
    private final List<ServerSocket> mServers = new ArrayList<>();
    private final List<Socket> mLinks = new CopyOnWriteArrayList<>();
    private volatile OutputStream mControl;
    private int mNextId = 0x7000;

    private volatile long mHeartbeatMs = 5000;
    private volatile long mSlideMs = 3000;
    private volatile byte mMiracastResult = 0;
    // The player: what it plays and where.
    private volatile boolean mPlaying;
    private volatile boolean mPaused;
    private volatile int mPosition;
    private volatile int mDuration = 600;
    private volatile int mVolume = 50;
    private volatile Thread mSlideshow;

    public AirKanTv(int controlPort) {
        mControlPort = controlPort;
    }

    public void start() throws IOException {
        listen(mControlPort, this::serveControl);
        listen(DATA_PORT, this::serveData);
        listen(RC_PORT, this::serveRemoteController);
    }

    public void stop() {
        stopSlideshow();
        for (ServerSocket server : mServers) {
            close(server);
        }
        for (Socket link : mLinks) {
            close(link);
        }
        mServers.clear();
    }

    public int getControlPort() {
        return mControlPort;
    }

    /** What it received, one line per request, in order. */
    public List<String> received() {
        return mReceived;
    }

    /** The photos taken on the data port, by photo id. */
    public Map<Integer, byte[]> photos() {
        return mPhotos;
    }

    /** Heartbeat period; 0 stops them, as a TV that hangs would. */
    public void setHeartbeatInterval(long ms) {
        mHeartbeatMs = ms;
    }

    /** How long each photo of a slideshow stays before the next is pulled. */
    public void setSlideInterval(long ms) {
        mSlideMs = ms;
    }

    /** The answer to the Miracast request: 0 opens the sink, others are its refusals. */
    public void setMiracastResult(int result) {
        mMiracastResult = (byte) result;
    }

    /** The viewer stops playback on the TV: its video player goes, and the phone hears it. */
    public void endPlayback() throws IOException {
        mPlaying = false;
        send(new byte[]{TYPE_RELEASE, 0, 1, 1});
    }

    /** Sends a frame on the control link, as a TV with its own idea of the protocol would. */
    public void send(byte[] frame) throws IOException {
        OutputStream out = mControl;
        if (out == null) {
            throw new IOException("no control link");
        }
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    // ---- control port

    private void serveControl(Socket link) throws IOException {
        mControl = link.getOutputStream();
        Thread heartbeat = new Thread(() -> beat(link), "AirKanTv-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
        DataInputStream in = new DataInputStream(link.getInputStream());
        try {
            while (true) {
                onControl(readFrame(in));
            }
        } finally {
            mReceived.add("closed");
        }
    }

    private void onControl(byte[] frame) throws IOException {
        switch (frame[0]) {
            case TYPE_HEARTBEAT:
                mReceived.add("heartbeat");
                break;
            case TYPE_VERSION:
                answerVersion(frame, mControl);
                break;
            case TYPE_PLAY:
                onPlayControl(frame);
                break;
            case TYPE_RELEASE:
                mReceived.add("release " + frame[3]);
                endPlayback();
                break;
            case TYPE_PHOTO:
                onPhotoControl(frame);
                break;
            default:
                mReceived.add("unknown type " + frame[0]);
                break;
        }
    }

    private void beat(Socket link) {
        try {
            while (!link.isClosed()) {
                long ms = mHeartbeatMs;
                if (ms > 0) {
                    send(new byte[]{TYPE_HEARTBEAT, 0, 0});
                }
                Thread.sleep(ms > 0 ? ms : 100);
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    private void onPlayControl(byte[] frame) throws IOException {
        PlayControlPacket packet = new PlayControlPacket();
        int code = packet.parse(frame);
        int id = packet.getPlayCtrlHdr().getId();
        PlayControlData data = packet.getPlayCtrlData();
        switch (code) {
            case 1:
            case 16:
                mReceived.add((code == 1 ? "play " : "play audio ") + data.getUrl() + " | " + data.getTitle());
                mPlaying = true;
                mPaused = false;
                mPosition = data.getPosition();
                PlayControlPacket response = new PlayControlPacket();
                response.makeResp(id, new PlayControlData((byte) 0, "ok"));
                send(response.getData());
                reportPlayState();
                break;
            case 2:
                mReceived.add("stop");
                mPlaying = false;
                break;
            case 3:
                mReceived.add("pause");
                mPaused = true;
                reportPlayState();
                break;
            case 4:
                mReceived.add("resume");
                mPaused = false;
                reportPlayState();
                break;
            case 5:
                mReceived.add("seek " + data.getPosition());
                mPosition = data.getPosition();
                break;
            case 7:
                ParcelQueryData query = data.getParcelQueryData();
                mReceived.add("query" + (query.querylen == 1 ? " duration" : "")
                        + (query.querypos == 1 ? " position" : "")
                        + (query.queryplaystatus == 1 ? " status" : "")
                        + (query.queryvolume == 1 ? " volume" : ""));
                answerQuery(query);
                break;
            case 14:
                mReceived.add("volume " + data.getVolume());
                mVolume = data.getVolume();
                break;
            default:
                mReceived.add("play control " + code);
                break;
        }
    }

    private void reportPlayState() throws IOException {
        ParcelQueryData state = new ParcelQueryData();
        state.queryplaystatus = 1;
        answerQuery(state);
    }

    private void answerQuery(ParcelQueryData query) throws IOException {
        query.playlength = mDuration;
        query.position = mPosition;
        query.playing = mPlaying;
        query.pausing = mPaused;
        query.volume = (byte) mVolume;
        byte[] body = new PlayControlData(query, (byte) 2).getData();
        send(frame(TYPE_PLAY, (byte) 8, nextId(), body));
    }

    private void onPhotoControl(byte[] frame) throws IOException {
        PhotoControlPacket packet = new PhotoControlPacket();
        int code = packet.parse(frame);
        int id = packet.getPhotoCtrlHdr().getId();
        PhotoControlData data = packet.getPhotoCtrlData();
        switch (code) {
            case 1:
                mReceived.add("photo request " + data.getDeviceName());
                byte[] offer = new PhotoControlData(DATA_PORT, (short) 1920, (short) 1080, 1).getData();
                send(frame(TYPE_PHOTO, (byte) 2, nextId(), offer));
                break;
            case 4:
                if (data.getShowTypeCode() == 2) {
                    mReceived.add("slideshow");
                    startSlideshow();
                } else {
                    mReceived.add("show " + data.getHandle());
                    PhotoControlPacket response = new PhotoControlPacket();
                    response.makeResp(id, new PhotoControlData((byte) 0, "show:" + data.getHandle()));
                    send(response.getData());
                }
                break;
            case 6:
                mReceived.add("photo response " + data.getErrorCode());
                break;
            case 9:
                mReceived.add("photo close");
                stopSlideshow();
                break;
            case 11:
                mReceived.add("zoom " + data.getPhotoID() + " " + data.getViewScale());
                break;
            case 12:
                mReceived.add("rotate " + data.getPhotoID() + " " + data.getRotateDegree());
                break;
            default:
                mReceived.add("photo control " + code);
                break;
        }
    }

    // Pulls a photo at once and then one per slide interval, under ids it picks.
    private synchronized void startSlideshow() {
        stopSlideshow();
        Thread slideshow = new Thread(() -> {
            try {
                for (int photoId = 100; mSlideshow == Thread.currentThread(); photoId++) {
                    mReceived.add("pull " + photoId);
                    byte[] pull = new PhotoControlData(new int[]{photoId}).getData();
                    send(frame(TYPE_PHOTO, (byte) 10, nextId(), pull));
                    Thread.sleep(mSlideMs);
                }
            } catch (IOException | InterruptedException e) {
                // the slideshow ended
            }
        }, "AirKanTv-slideshow");
        slideshow.setDaemon(true);
        mSlideshow = slideshow;
        slideshow.start();
    }

    private synchronized void stopSlideshow() {
        Thread slideshow = mSlideshow;
        mSlideshow = null;
        if (slideshow != null) {
            slideshow.interrupt();
        }
    }

    // ---- photo data port: [slice type][length 2][photo id 2][format][data]; 0 ends a photo,
    // whose last 4 bytes give its size.

    private void serveData(Socket link) throws IOException {
        DataInputStream in = new DataInputStream(link.getInputStream());
        OutputStream out = link.getOutputStream();
        Map<Integer, ByteArrayOutputStream> pending = new ConcurrentHashMap<>();
        while (true) {
            byte type = in.readByte();
            int length = in.readUnsignedShort();
            int photoId = in.readShort();
            byte format = in.readByte();
            byte[] slice = new byte[length];
            in.readFully(slice);
            pending.computeIfAbsent(photoId, k -> new ByteArrayOutputStream()).write(slice);
            if (type == PhotoDataPacket.Type.FILE_END) {
                byte[] all = pending.remove(photoId).toByteArray();
                int size = ByteBuffer.wrap(all, all.length - 4, 4).getInt();
                byte[] photo = new byte[Math.max(0, Math.min(size, all.length - 4))];
                System.arraycopy(all, 0, photo, 0, photo.length);
                mPhotos.put(photoId, photo);
                mReceived.add("photo " + photoId + " " + photo.length + " bytes");
                out.write(PhotoDataPacket.create(PhotoDataPacket.Type.FILE_OK, (short) photoId,
                        format, new byte[1]).toBytes());
                out.flush();
            }
        }
    }

    // ---- remote-controller port

    private void serveRemoteController(Socket link) throws IOException {
        DataInputStream in = new DataInputStream(link.getInputStream());
        OutputStream out = link.getOutputStream();
        while (true) {
            byte[] frame = readFrame(in);
            if (frame[0] == TYPE_VERSION) {
                answerVersion(frame, out);
            } else if (frame[0] == 9) {
                ByteBuffer body = ByteBuffer.wrap(frame, 3, frame.length - 3);
                byte command = body.get();
                byte[] text = new byte[Math.max(0, Math.min(body.getInt(), body.remaining()))];
                body.get(text);
                mReceived.add("miracast " + command + " " + new String(text, StandardCharsets.UTF_8));
                MiracastCtrlPacket answer = new MiracastCtrlPacket();
                answer.makeMiracastCtrlPacket(new MiracastCtrlData(mMiracastResult, null));
                synchronized (out) {
                    out.write(answer.getData());
                    out.flush();
                }
            } else {
                mReceived.add("remote controller type " + frame[0]);
            }
        }
    }

    // ---- common

    private void answerVersion(byte[] frame, OutputStream out) throws IOException {
        VersionPacket version = new VersionPacket();
        if (version.parse(frame) == 1) {
            mReceived.add("version");
            VersionPacket answer = new VersionPacket();
            answer.makeRes(new VersionData((byte) 1));
            synchronized (out) {
                out.write(answer.getData());
                out.flush();
            }
        }
    }

    private synchronized int nextId() {
        return mNextId++;
    }

    // A control frame: AirKan header, then code, 4-byte id, 2-byte length and the body.
    private static byte[] frame(byte type, byte code, int id, byte[] body) {
        return ByteBuffer.allocate(3 + 7 + body.length)
                .put(type).putShort((short) (7 + body.length))
                .put(code).putInt(id).putShort((short) body.length).put(body).array();
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte type = in.readByte();
        int length = in.readUnsignedShort();
        byte[] frame = new byte[3 + length];
        frame[0] = type;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        in.readFully(frame, 3, length);
        return frame;
    }

    private interface Service {
        void serve(Socket link) throws IOException;
    }

    private void listen(int port, Service service) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 4);
        mServers.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket link = server.accept();
                    mLinks.add(link);
                    Thread serve = new Thread(() -> {
                        try {
                            service.serve(link);
                        } catch (IOException e) {
                            // the phone closed the link
                        } finally {
                            mLinks.remove(link);
                            close(link);
                        }
                    }, "AirKanTv-" + port);
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "AirKanTv-accept-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
