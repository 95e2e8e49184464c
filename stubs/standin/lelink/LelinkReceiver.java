// Stands in for a Lelink receiver (a TV) on 127.0.0.1, as the sender's browse finds it and as
// its push sessions meet it: it announces itself over mDNS (_leboremote._tcp with TXT version, u,
// lelinkport, through jmdns) and answers the UDP "LBTP" search; with serve it takes Lelink v1
// requests (HTTP-style, on its "airplay" port) and Lelink v2 requests (plist bodies, on its
// "lelinkport"), answers them as a receiver would, keeps a play state and a volume, and reports
// each change of its play state as an event on the sender's reverse channel. It records the
// searches and the requests it received. Mirror sessions are not served here.
package standin.lelink;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class LelinkReceiver {

    private static final String SERVICE_TYPE = "_leboremote._tcp.local.";

    private final String mName;
    private final String mUid;
    private final String mVersion;
    private int mLelinkPort;
    private final List<String> mSearches = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> mServers = new CopyOnWriteArrayList<>();
    private final List<Socket> mSessions = new CopyOnWriteArrayList<>();
    private JmDNS mJmDNS;
    private DatagramSocket mSearchSocket;
    private int mAirplayPort;
    // The sender's reverse channel of each protocol, which events go out on.
    private volatile Socket mEventsV1;
    private volatile Socket mEventsV2;
    private volatile String mState = "stopped";
    private volatile String mUuid = "";
    private volatile int mVolume = 20;
    private volatile String mPassword;

    public LelinkReceiver(String name, String uid, String version, int lelinkPort) {
        mName = name;
        mUid = uid;
        mVersion = version;
        mLelinkPort = lelinkPort;
    }

    public void announce() throws IOException {
        Map<String, String> txt = new HashMap<>();
        txt.put("version", mVersion);
        txt.put("u", mUid);
        txt.put("lelinkport", String.valueOf(mLelinkPort));
        mJmDNS = JmDNS.create(InetAddress.getLoopbackAddress(), mUid);
        mJmDNS.registerService(ServiceInfo.create(SERVICE_TYPE, mName, mLelinkPort, 0, 0, txt));
    }

    /**
     * Answers each search on searchPort: "LBTP/1.0 200 OK", a header and its JSON on the third
     * line, sent to the searcher's address at the Reply-Port the search names.
     */
    public void answerSearches(int searchPort) throws IOException {
        mSearchSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), searchPort));
        final DatagramSocket socket = mSearchSocket;
        new Thread("LelinkReceiver") {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                        socket.receive(search);
                        String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8);
                        mSearches.add(text);
                        int replyPort = Integer.parseInt(text.split("Reply-Port: ")[1].split("\r\n")[0].trim());
                        byte[] reply = ("LBTP/1.0 200 OK\r\nContent-Type: application/json\r\n{\"devicename\":\""
                                + mName + "\",\"deviceip\":\"127.0.0.1\",\"u\":\"" + mUid + "\",\"lelinkport\":\""
                                + mLelinkPort + "\",\"version\":\"" + mVersion + "\"}\r\n").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, search.getAddress(), replyPort));
                    } catch (IOException | RuntimeException e) {
                        // A closed socket ends the loop; a search without a reply port gets no answer.
                    }
                }
            }
        }.start();
    }

    public List<String> getSearches() {
        return mSearches;
    }

    /**
     * Opens the v1 port and the v2 port (the lelinkport given, or any free one for 0).
     */
    public void serve() throws IOException {
        mAirplayPort = listen(0, false);
        mLelinkPort = listen(mLelinkPort, true);
    }

    /**
     * A receiver with a password: v1 plays need an Authorization (else 401 with a digest
     * challenge), and v2 pin setups must carry it as their pin code (else 603).
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    public int getAirplayPort() {
        return mAirplayPort;
    }

    public int getLelinkPort() {
        return mLelinkPort;
    }

    /**
     * What it was asked, one line per request: "v1 " or "v2 ", then the command and its value
     * ("v1 play <url>", "v2 seek 30", "v1 volume 50", "v2 pause" ...).
     */
    public List<String> getRequests() {
        return mRequests;
    }

    private int listen(int port, final boolean v2) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mServers.add(server);
        new Thread("LelinkReceiver" + (v2 ? "V2" : "V1")) {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        new Thread("LelinkReceiverSession") {
                            @Override
                            public void run() {
                                session(client, v2);
                            }
                        }.start();
                    } catch (IOException e) {
                        // A closed server ends the loop.
                    }
                }
            }
        }.start();
        return server.getLocalPort();
    }

    /**
     * Answers the requests of one connection in order until the sender closes it.
     */
    private void session(Socket socket, boolean v2) {
        mSessions.add(socket);
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            for (String[] request = read(in); request != null; request = read(in)) {
                String[] startLine = request[0].split(" ");
                String path = startLine.length > 1 ? startLine[1] : "";
                if (path.startsWith("/reverse")) {
                    mRequests.add((v2 ? "v2" : "v1") + " reverse");
                    if (v2) {
                        mEventsV2 = socket;
                    } else {
                        mEventsV1 = socket;
                    }
                    out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: PTTH/1.0\r\nConnection: Upgrade\r\n\r\n"
                            .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    continue;
                }
                String previous = mState;
                String[] answer = refusal(path, request[2]);
                if (answer == null) {
                    answer = v2 ? answerV2(path, request[1]) : answerV1(path, request[1]);
                }
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                // A header the status brings (a challenge) goes last, where senders read it.
                String[] status = answer[0].split("\r\n", 2);
                out.write(("HTTP/1.1 " + status[0] + "\r\nContent-Type: " + (v2 ? "application/plist+xml" : "text/parameters")
                        + "\r\nContent-Length: " + body.length + (status.length > 1 ? "\r\n" + status[1] : "")
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
                if (!previous.equals(mState) && !"stopped".equals(mState)) {
                    event(v2 ? mEventsV2 : mEventsV1);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The sender went away.
        } finally {
            mSessions.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    /**
     * The answer of a receiver with a password to a request that lacks it; null otherwise.
     */
    private String[] refusal(String path, String head) {
        String password = mPassword;
        if (password == null) {
            return path.startsWith("/pin-setup") ? ok("") : null;
        }
        if (path.startsWith("/pin-setup")) {
            record("v2 pin-setup", "");
            return head.contains("X-LeLink-Pin-Code: " + password + "\r\n") ? ok("") : new String[]{"603 Pin Refused", ""};
        }
        if (path.startsWith("/play") && !head.contains("Authorization: ")) {
            record("v1 play refused", "");
            // Any Authorization header is then let through: the digest it carries is never checked
            // against the password or the nonce, as HTTP Digest would require.
            return new String[]{"401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"receiver\", nonce=\"" + Long.toHexString(System.nanoTime()) + "\"", ""};
        }
        return null;
    }

    /**
     * A v1 request: its answer's status and body.
     */
    private String[] answerV1(String path, String body) {
        String command = path.split("\\?")[0];
        String value = path.contains("=") ? path.substring(path.indexOf('=') + 1) : "";
        switch (command) {
            case "/connect":
            case "/feedback":
                record("v1 " + command.substring(1), "");
                return ok("");
            case "/play":
            case "/play-header":
                record("v1 play", param(body, "Content-Location"));
                mUuid = String.valueOf(param(body, "X-LeLink-Url-ID"));
                mState = "playing";
                return ok("");
            case "/rate":
                boolean pause = value.startsWith("0");
                record(pause ? "v1 pause" : "v1 resume", "");
                mState = pause ? "paused" : "playing";
                return ok("");
            case "/scrub":
                record("v1 seek", value);
                // A seek is only recorded; it does not move the position that playback-info
                // reports.
                return ok("");
            case "/volume":
                record("v1 volume", value);
                mVolume = "up".equals(value) ? mVolume + 10 : "down".equals(value) ? mVolume - 10 : Integer.parseInt(value);
                return ok("");
            case "/stop":
                record("v1 stop", "");
                mState = "stopped";
                return ok("");
            case "/playback-info":
                // Duration and position are fixed at 120 and 30 seconds, whatever was played,
                // paused or sought, where a real receiver reports its own playback.
                return ok("duration: 120.000000\r\nposition: 30.000000\r\n");
            case "/photo":
                record("v1 photo", body.length() + " bytes");
                mState = "playing";
                return ok("");
            default:
                record("v1 " + command.substring(1), "");
                return new String[]{"404 Not Found", ""};
        }
    }

    /**
     * A v2 request: its answer's status and body.
     */
    private String[] answerV2(String path, String body) throws IOException {
        String command = path.split("\\?")[0].substring(1);
        if ("connect".equals(command)) {
            record("v2 connect", "");
            return ok("");
        }
        if ("passthrough".equals(command)) {
            java.util.regex.Matcher number = java.util.regex.Pattern.compile("\"type\":(-?\\d+)").matcher(body);
            int type = number.find() ? Integer.parseInt(number.group(1)) : -1;
            record("v2 passthrough", String.valueOf(type));
            // Every passthrough gets an empty data object, except type 0, which always gets the
            // same manifest.
            return ok("{\"type\":" + type + ",\"data\":" + (type == 0 ? "{\"manifest\":[12,15]}" : "{}") + "}");
        }
        NSDictionary plist = body.isEmpty() ? new NSDictionary() : (NSDictionary) parsePlist(body);
        switch (command) {
            case "play":
                NSDictionary item = (NSDictionary) ((NSArray) plist.objectForKey("items")).objectAtIndex(0);
                record("v2 play", item.objectForKey("content-location").toString());
                mUuid = item.objectForKey("uuid").toString();
                mState = "playing";
                return ok("");
            case "pause":
            case "resume":
                record("v2 " + command, "");
                mState = "pause".equals(command) ? "paused" : "playing";
                return ok("");
            case "seek":
                record("v2 seek", plist.objectForKey("seek-position").toString());
                return ok("");
            case "setProperty":
                record("v2 volume", plist.objectForKey("value").toString());
                mVolume = Integer.parseInt(plist.objectForKey("value").toString());
                return ok("");
            case "volume":
                record("v2 volume", plist.objectForKey("event").toString());
                return ok("");
            case "stop":
                record("v2 stop", "");
                mState = "stopped";
                return ok("");
            case "playbackInfo":
                // As in v1, these are the same fixed 120 and 30 seconds whatever is playing.
                return ok(dict("duration", "120", "position", "30"));
            default:
                record("v2 " + command, "");
                return new String[]{"404 Not Found", ""};
        }
    }

    /**
     * Its play state to the sender, on the reverse channel, as a plist event.
     */
    private void event(Socket channel) {
        if (channel == null) {
            return;
        }
        byte[] body = dict("state", mState, "uuid", mUuid).getBytes(StandardCharsets.UTF_8);
        try {
            OutputStream out = channel.getOutputStream();
            out.write(("POST /event HTTP/1.1\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + body.length
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            mRequests.add("event " + mState);
        } catch (IOException e) {
            // The sender closed its reverse channel.
        }
    }

    private void record(String command, String value) {
        mRequests.add(value.isEmpty() ? command : command + " " + value);
    }

    private static String[] ok(String body) {
        return new String[]{"200 OK", body};
    }

    private static String dict(String... pairs) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            xml.append("<key>").append(pairs[i]).append("</key><string>").append(pairs[i + 1]).append("</string>");
        }
        return xml.append("</dict></plist>").toString();
    }

    private static Object parsePlist(String body) throws IOException {
        try {
            return PropertyListParser.parse(body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The value of a "Name: value" line of a text/parameters body; null without one.
     */
    private static String param(String body, String name) {
        for (String line : body.split("\r?\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT) + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    /**
     * One request: its start line, its body and its head; null once the sender closed the
     * connection.
     */
    private static String[] read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
        }
        String[] lines = head.toString("UTF-8").split("\r\n");
        int length = 0;
        for (String line : lines) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = in.readNBytes(length);
        return new String[]{lines[0], new String(body, StandardCharsets.UTF_8), head.toString("UTF-8")};
    }

    /**
     * Switched off: it stops listening and drops the senders' connections.
     */
    public void close() throws IOException {
        for (ServerSocket server : mServers) {
            server.close();
        }
        for (Socket session : mSessions) {
            session.close();
        }
        if (mJmDNS != null) {
            mJmDNS.close();
        }
        if (mSearchSocket != null) {
            mSearchSocket.close();
        }
    }
}
