/*
 * Runs the sender's control session over one TCP socket and writes video frames to a second one.
 * Every control step goes through request, which is synchronized on the encoder, writes one text
 * request and blocks in readReply for the answer, which it parses (headers and body lines alike)
 * into one map keyed by lower-case name. The steps copy what they need from that map into fields
 * that the getters expose. connect, or a subclass's first step, must open the control socket
 * before any request, and setupVideo must open the video socket before sendBuffers. sendBuffers
 * times each write and reports slow and recovered links to the EncoderListener, and release ends
 * both sockets once.
 */
package com.hpplay.sdk.source.mirror.sender;

import android.content.Context;

import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.mirror.listener.EncoderListener;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The sender of a mirror session: an RTSP-like control session with the receiver on its Lelink
 * port (text requests with a CSeq, replies with "key: value" parameters), and the video stream
 * on the port its video setup names. Audio goes by UDP to the port of the audio setup.
 */
public abstract class MirrorEncoder {
    private static final String TAG = "ML::MirrorEncoder";
    /**
     * Both timeouts bound how long a step can block: 3 s to open either socket, and 5 s for each
     * read of a reply, after which the read throws and request gives null.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int REPLY_TIMEOUT_MS = 5000;
    /**
     * A frame whose write takes longer than this counts as a slow link.
     */
    private static final long SLOW_WRITE_MS = 200;
    /**
     * While the level is above 0, this many fast writes in a row reset it and report a rise.
     */
    private static final int FAST_WRITES_TO_RISE = 100;

    private final Context mContext;
    private final BrowserInfo mBrowserInfo;
    private final MirrorInfoBean mMirrorInfo;
    /**
     * Set by connect; request writes to this socket, and readReply reads the answers through
     * mControlIn.
     */
    private Socket mControl;
    private InputStream mControlIn;
    /**
     * volatile because release closes it before taking the lock, to end a write that sendBuffers
     * may be blocked in while it holds that lock.
     */
    private volatile Socket mVideo;
    private OutputStream mVideoOut;
    /**
     * The CSeq counter is raised before each request is sent, so the first request carries 1 and a
     * failed request still uses up its number.
     */
    private int mSequence;
    /**
     * Taken from the Session parameter of any reply, even a non-200 one, and sent on every later
     * request.
     */
    private String mSession;
    private String mDevModel = "";
    private int mDeviceWidth;
    private int mDeviceHeight;
    private int mFrameRate = 30;
    private int mWidth;
    private int mHeight;
    /**
     * The audio target: the receiver's address and the port its audio setup answered, set only by
     * setupAudio.
     */
    private String mServerHost;
    private int mServerPort;
    private volatile EncoderListener mListener;
    private volatile boolean mStopped;
    /**
     * The slow-link level reported to the listener and the fast writes counted toward its reset;
     * only trackBandwidth changes them.
     */
    private int mSlowLevel;
    private int mFastWrites;

    protected MirrorEncoder(Context context, BrowserInfo browserInfo, MirrorInfoBean mirrorInfo) {
        mContext = context;
        mBrowserInfo = browserInfo;
        mMirrorInfo = mirrorInfo;
    }

    public synchronized boolean connect() {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(mBrowserInfo.getIp(), mBrowserInfo.getPort()), CONNECT_TIMEOUT_MS);
            // A receiver that stays silent makes a reply read throw after 5 s instead of blocking
            // request for good.
            socket.setSoTimeout(REPLY_TIMEOUT_MS);
            mControl = socket;
            // Buffered because readLine reads one byte at a time.
            mControlIn = new BufferedInputStream(socket.getInputStream());
            return true;
        } catch (IOException e) {
            LogBridge.logWarning(TAG, e);
            return false;
        }
    }

    /**
     * The receiver's state and screen: its status (0 when it did not answer).
     */
    public int queryStatus() {
        Map<String, String> reply = request("DESCRIBE", null, null);
        if (reply == null) {
            return 0;
        }
        // Each field keeps its earlier value when the reply lacks the key, or, for numbers, when
        // the value is not an integer.
        mDevModel = value(reply, "model", mDevModel);
        mDeviceWidth = number(reply, "width", mDeviceWidth);
        mDeviceHeight = number(reply, "height", mDeviceHeight);
        mFrameRate = number(reply, "fps", mFrameRate);
        // A reply without a numeric status counts as status 1.
        return number(reply, "status", 1);
    }

    public boolean announce() {
        // For a 1920x1080 source with audio the body is the lines "width: 1920", "height: 1080"
        // and "audio: 1"; a failure or a non-200 status gives false.
        return request("ANNOUNCE", null, "width: " + mMirrorInfo.getWidth() + "\r\nheight: " + mMirrorInfo.getHeight()
                + "\r\naudio: " + (mMirrorInfo.isAudioEnable() ? 1 : 0) + "\r\n") != null;
    }

    /**
     * Asks for the video stream at port and opens it where the receiver answers: its status,
     * 0 when that failed.
     */
    public int setupVideo(int port) {
        // With port 7100 the Transport header reads "video;port=7100".
        Map<String, String> reply = request("SETUP", "video;port=" + port, null);
        if (reply == null) {
            return 0;
        }
        try {
            Socket socket = new Socket();
            // Connects to the port the reply names, or to the asked port when the reply has none
            // or a non-integer one.
            socket.connect(new InetSocketAddress(mBrowserInfo.getIp(), number(reply, "port", port)), CONNECT_TIMEOUT_MS);
            // Turns off Nagle's algorithm so each flushed frame goes out without waiting to be
            // batched with later data.
            socket.setTcpNoDelay(true);
            mVideo = socket;
            mVideoOut = socket.getOutputStream();
        } catch (IOException e) {
            LogBridge.logWarning(TAG, e);
            return 0;
        }
        return number(reply, "status", 1);
    }

    public boolean setupAudio() {
        Map<String, String> reply = request("SETUP", "audio", null);
        // A missing port and a zero or negative one both fail, so the audio target is set only
        // with a port above 0.
        if (reply == null || number(reply, "port", 0) <= 0) {
            return false;
        }
        mServerHost = mBrowserInfo.getIp();
        mServerPort = number(reply, "port", 0);
        return true;
    }

    public boolean startRecord() {
        return request("RECORD", null, null) != null;
    }

    /**
     * The receiver's current screen size.
     */
    public boolean getParameter() {
        // The body lists key names only; the values come back as body lines of the reply, which
        // readReply merges into the map.
        Map<String, String> reply = request("GET_PARAMETER", null, "width\r\nheight\r\n");
        if (reply == null) {
            return false;
        }
        mDeviceWidth = number(reply, "width", mDeviceWidth);
        mDeviceHeight = number(reply, "height", mDeviceHeight);
        return true;
    }

    public boolean setParameter() {
        // mWidth and mHeight go out as setWidth and setHeight left them, 0 until those are called.
        return request("SET_PARAMETER", null, "width: " + mWidth + "\r\nheight: " + mHeight
                + "\r\nbitrate: " + mMirrorInfo.getBitRate() + "\r\n") != null;
    }

    /**
     * A keep-alive; a receiver that no longer answers breaks the session.
     */
    public boolean heartbeat() {
        boolean alive = request("OPTIONS", null, null) != null;
        EncoderListener listener = mListener;
        // No break is reported after release, whose closed control socket makes every later
        // request fail.
        if (!alive && !mStopped && listener != null) {
            listener.onBroken();
        }
        return alive;
    }

    /**
     * Writes the buffers, in order, to the video stream; slow writes tell the listener.
     */
    public void sendBuffers(ByteBuffer[] buffers) throws IOException {
        // Timed from before the lock, so time spent waiting behind another writer also counts
        // toward a slow write.
        long start = System.currentTimeMillis();
        synchronized (this) {
            // Null before setupVideo and again after release.
            if (mVideoOut == null) {
                throw new IOException("connection aborted: no video stream");
            }
            for (ByteBuffer buffer : buffers) {
                if (buffer != null && buffer.hasRemaining()) {
                    byte[] bytes = new byte[buffer.remaining()];
                    // Copies through a duplicate, so the caller's buffer keeps its position: a
                    // buffer with 1200 bytes remaining writes 1200 bytes and still has 1200
                    // remaining.
                    buffer.duplicate().get(bytes);
                    mVideoOut.write(bytes);
                }
            }
            mVideoOut.flush();
        }
        trackBandwidth(System.currentTimeMillis() - start);
    }

    private void trackBandwidth(long writeMs) {
        EncoderListener listener = mListener;
        if (listener == null) {
            return;
        }
        // Three writes over 200 ms report levels 1, 2 and 3, and each slow write restarts the fast
        // count; after that, 100 fast writes in a row reset the level to 0 and report one rise.
        // Fast writes at level 0 are not counted.
        if (writeMs > SLOW_WRITE_MS) {
            mFastWrites = 0;
            listener.onBandwidthReduce(++mSlowLevel);
        } else if (mSlowLevel > 0 && ++mFastWrites >= FAST_WRITES_TO_RISE) {
            mSlowLevel = 0;
            mFastWrites = 0;
            listener.onBandwidthRise();
        }
    }

    /**
     * Ends the session with the receiver; later calls do nothing.
     */
    public void release() {
        // Closed before taking the lock, so that a sendBuffers blocked in a write while holding
        // the lock fails and lets release go on.
        close(mVideo);
        synchronized (this) {
            // Only the first call goes past here; mStopped also keeps heartbeat from reporting a
            // break.
            if (mStopped) {
                return;
            }
            mStopped = true;
        }
        if (mControl != null) {
            // TEARDOWN goes out while the control socket is still open; its reply is not checked.
            request("TEARDOWN", null, null);
        }
        synchronized (this) {
            close(mVideo);
            close(mControl);
            mVideo = null;
            // With mVideoOut null, later sendBuffers calls throw instead of writing to a closed
            // stream.
            mVideoOut = null;
            mControl = null;
        }
    }

    /**
     * One request and its reply: the reply's headers and parameters by lower-case name, null
     * when it failed or was not 200.
     */
    private synchronized Map<String, String> request(String method, String transport, String body) {
        // Before connect and after release, every step fails with null.
        if (mControl == null) {
            return null;
        }
        try {
            // Content-Length counts the body's UTF-8 bytes rather than its characters, and is 0
            // without a body.
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            StringBuilder text = new StringBuilder();
            text.append(method).append(" rtsp://").append(mBrowserInfo.getIp()).append('/')
                    .append(mBrowserInfo.getUid()).append(" RTSP/1.0\r\n");
            text.append("CSeq: ").append(++mSequence).append("\r\n");
            if (mSession != null) {
                text.append("Session: ").append(mSession).append("\r\n");
            }
            if (transport != null) {
                text.append("Transport: ").append(transport).append("\r\n");
            }
            text.append("Content-Length: ").append(content.length).append("\r\n\r\n");
            OutputStream out = mControl.getOutputStream();
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            // The reply is read under the same lock, so requests from different threads never mix
            // their replies.
            return readReply(method);
        } catch (IOException e) {
            LogBridge.logWarning(TAG, method + " failed: " + e);
            return null;
        }
    }

    private Map<String, String> readReply(String method) throws IOException {
        String status = readLine();
        Map<String, String> reply = new HashMap<>();
        // The headers end at the first empty line.
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            putParameter(reply, line);
        }
        // Reads exactly content-length bytes, looping because one read may return fewer; end of
        // stream first throws, and a missing length means no body.
        byte[] content = new byte[number(reply, "content-length", 0)];
        for (int read = 0; read < content.length; ) {
            int n = mControlIn.read(content, read, content.length - read);
            if (n < 0) {
                throw new IOException("closed");
            }
            read += n;
        }
        // Body lines go into the same map as the headers, so a body key overwrites a header of the
        // same name.
        for (String line : new String(content, StandardCharsets.UTF_8).split("\r\n")) {
            putParameter(reply, line);
        }
        if (reply.containsKey("session")) {
            mSession = reply.get("session");
        }
        // Only a status line with " 200 " between spaces, such as "RTSP/1.0 200 OK", counts as
        // success.
        if (!status.contains(" 200 ")) {
            LogBridge.logWarning(TAG, method + ": " + status);
            return null;
        }
        return reply;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads up to '\n' and drops every '\r', so both CRLF and a bare LF end a line; end of
        // stream before '\n' throws.
        for (int c = mControlIn.read(); c != '\n'; c = mControlIn.read()) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static void putParameter(Map<String, String> map, String line) {
        // Splits at the first colon only, so a value may itself hold colons; lines with no colon,
        // or one in first place, are skipped. "Content-Length: 12" stores "12" under
        // "content-length".
        int colon = line.indexOf(':');
        if (colon > 0) {
            map.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
    }

    private static String value(Map<String, String> map, String key, String fallback) {
        String value = map.get(key);
        return value == null ? fallback : value;
    }

    private static int number(Map<String, String> map, String key, int fallback) {
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException, so it
            // also gives the fallback.
            return Integer.parseInt(map.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    public String getDeviceId() {
        return mBrowserInfo.getUid();
    }

    public String getDevModel() {
        return mDevModel;
    }

    /**
     * With the real resolution asked for, the sink keeps its size.
     */
    public boolean isResizeDisabled() {
        return mMirrorInfo.isUseRealResolution();
    }

    public boolean isStopped() {
        return mStopped;
    }

    public void setEncoderListener(EncoderListener listener) {
        mListener = listener;
    }

    /**
     * The size the video is encoded at.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public String getServerHost() {
        return mServerHost;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public int getDeviceWidth() {
        return mDeviceWidth;
    }

    public int getDeviceHeight() {
        return mDeviceHeight;
    }

    /**
     * The phone's side of the picture, as the session settings give it.
     */
    public int getSourceWidth() {
        return mMirrorInfo.getWidth();
    }

    public int getSourceHeight() {
        return mMirrorInfo.getHeight();
    }

    public HashMap<String, Object> getEncodeConfig() {
        return mMirrorInfo.getAvcConfigure();
    }

    /**
     * The receiver's session, which the video stream names.
     */
    public String getPrimaryParam() {
        return mSession;
    }

    public String getSecondaryParam() {
        return getDeviceId();
    }
}
