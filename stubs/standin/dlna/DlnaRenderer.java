/*
 * Stands in for a DLNA media renderer (a TV or a speaker) on the network. It answers SSDP
 * M-SEARCH for MediaRenderer on a unicast UDP port (a run points the setting drariro.ssdp.address
 * at it) and, once asked to, on the SSDP multicast group on loopback, where the Lelink SDK's
 * search goes; it serves its device description and answers AVTransport, RenderingControl and
 * ConnectionManager SOAP calls over HTTP, all on 127.0.0.1. It records every action it was asked,
 * keeps its transport state and volume, and loads the media it is given: a url on this machine
 * (the app's HttpServer) is fetched, and its bytes kept.
 */
package standin.dlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class DlnaRenderer {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /** Every media it is given lasts this long. */
    private static final String DURATION = "0:02:00";

    /** One SOAP action as received: its name and arguments. */
    public static class Request {
        public final String action;
        public final Map<String, String> args;

        Request(String action, Map<String, String> args) {
            this.action = action;
            this.args = args;
        }

        @Override
        public String toString() {
            return action + args;
        }
    }

    private final String mName;
    private final String mManufacturerUrl;
    private final String mSink;
    private final String mUdn = "uuid:" + UUID.randomUUID();
    private final InetAddress mLoopback = InetAddress.getLoopbackAddress();
    private final List<Request> mRequests = new ArrayList<>();
    private DatagramSocket mSsdp;
    private MulticastSocket mMulticast;
    private HttpServer mHttp;

    private String mState = "NO_MEDIA_PRESENT";
    private String mUri = "";
    private String mPosition = "0:00:00";
    private int mVolume = 20;
    private byte[] mFetched;

    /**
     * @param sink the protocols it plays, e.g. "http-get:*:video/mp4:*" for a TV
     */
    public DlnaRenderer(String name, String manufacturerUrl, String sink) {
        mName = name;
        mManufacturerUrl = manufacturerUrl;
        mSink = sink;
    }

    public void start() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(mLoopback, 0), 0);
        mHttp.createContext("/description.xml", exchange -> reply(exchange, 200, description()));
        mHttp.createContext("/control", this::control);
        mHttp.start();
        mSsdp = new DatagramSocket(new InetSocketAddress(mLoopback, 0));
        listen(mSsdp);
    }

    /** Also answers the searches sent to the SSDP multicast group on the loopback interface. */
    public void joinMulticast() throws IOException {
        InetSocketAddress group = new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900);
        mMulticast = new MulticastSocket(group);
        mMulticast.joinGroup(group, NetworkInterface.getByInetAddress(mLoopback));
        listen(mMulticast);
    }

    public void stop() {
        mSsdp.close();
        if (mMulticast != null) {
            mMulticast.close();
        }
        mHttp.stop(0);
    }

    /** Where a search must go to reach it, as host:port. */
    public String ssdpAddress() {
        return mLoopback.getHostAddress() + ":" + mSsdp.getLocalPort();
    }

    /** Its device description's url, which search answers give. */
    public String location() {
        return "http://" + mLoopback.getHostAddress() + ":" + mHttp.getAddress().getPort()
                + "/description.xml";
    }

    public String udn() {
        return mUdn;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    public synchronized String state() {
        return mState;
    }

    /** The bytes of the last media it fetched, or null. */
    public synchronized byte[] fetched() {
        return mFetched;
    }

    /** Answers the searches that reach this socket on a thread of its own. */
    private void listen(DatagramSocket socket) {
        Thread thread = new Thread(() -> answerSearches(socket), "DlnaRendererSsdp");
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers from the unicast socket: one bound to the multicast group has no source address. */
    private void answerSearches(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!search.startsWith("M-SEARCH") || !(search.contains(MEDIA_RENDERER)
                        || search.contains("ssdp:all") || search.contains("upnp:rootdevice"))) {
                    continue;
                }
                // The answer always gives the MediaRenderer type as ST, even to an ssdp:all or
                // upnp:rootdevice search, where a UPnP device answers with the searched target. It
                // also answers at once, ignoring the search's MX delay, and never sends NOTIFY
                // announcements.
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: " + location() + "\r\nSERVER: Linux/1.0 UPnP/1.0 DlnaRenderer/1.0\r\n"
                        + "ST: " + MEDIA_RENDERER + "\r\nUSN: " + mUdn + "::" + MEDIA_RENDERER + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                mSsdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + MEDIA_RENDERER + "</deviceType>"
                + "<friendlyName>" + mName + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><manufacturerURL>" + mManufacturerUrl
                + "</manufacturerURL><modelName>DlnaRenderer</modelName><UDN>" + mUdn + "</UDN><serviceList>"
                + service(AV_TRANSPORT, "AVTransport") + service(RENDERING_CONTROL, "RenderingControl")
                + service(CONNECTION_MANAGER, "ConnectionManager")
                + "</serviceList></device></root>";
    }

    private static String service(String type, String name) {
        // The SCPD and event urls listed here are never served, because start() creates contexts
        // only for the description and /control. A client fetching a service description or
        // subscribing to events gets a 404 where a UPnP device serves them.
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:"
                + name + "</serviceId><SCPDURL>/" + name + ".xml</SCPDURL><controlURL>/control/"
                + name + "</controlURL><eventSubURL>/event/" + name + "</eventSubURL></service>";
    }

    private void control(HttpExchange exchange) throws IOException {
        String action;
        Map<String, String> args = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(body.getFirstChild());
            action = call.getLocalName();
            for (Element arg = firstElement(call.getFirstChild()); arg != null;
                    arg = firstElement(arg.getNextSibling())) {
                args.put(arg.getLocalName(), arg.getTextContent());
            }
        } catch (Exception e) {
            reply(exchange, 400, "");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String type = path.endsWith("AVTransport") ? AV_TRANSPORT
                : path.endsWith("RenderingControl") ? RENDERING_CONTROL : CONNECTION_MANAGER;
        String out;
        synchronized (this) {
            mRequests.add(new Request(action, args));
            try {
                out = act(action, args);
            } catch (IllegalStateException e) {
                reply(exchange, 500, fault(701, "Transition not available"));
                return;
            }
        }
        if (out == null) {
            reply(exchange, 500, fault(401, "Invalid Action"));
            return;
        }
        reply(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + type + "\">" + out
                + "</u:" + action + "Response>"));
    }

    /**
     * The output arguments of an action, or null for an action it does not have; throws
     * IllegalStateException when the action cannot be done in the current state.
     */
    private String act(String action, Map<String, String> args) {
        // Every action's InstanceID argument is ignored, so all instances share one transport.
        // Only the actions below exist, and any other, such as GetMediaInfo, gets the 401 fault.
        boolean media = !mState.equals("NO_MEDIA_PRESENT");
        switch (action) {
            case "SetAVTransportURI":
                // CurrentURIMetaData is ignored, and the state becomes STOPPED whatever it was
                // before.
                mUri = args.getOrDefault("CurrentURI", "");
                mPosition = "0:00:00";
                mFetched = fetch(mUri);
                mState = "STOPPED";
                return "";
            case "Play":
                if (!media) {
                    throw new IllegalStateException();
                }
                mState = "PLAYING";
                return "";
            case "Pause":
                if (!mState.equals("PLAYING")) {
                    throw new IllegalStateException();
                }
                mState = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                // Like the TVs the app is written for, it closes its player on Stop.
                mState = "NO_MEDIA_PRESENT";
                mUri = "";
                mPosition = "0:00:00";
                return "";
            case "Seek":
                if (!media) {
                    throw new IllegalStateException();
                }
                // The Unit argument is ignored: Target is stored as the position text whatever its
                // unit, and it is never checked against the duration.
                mPosition = args.get("Target");
                return "";
            case "GetPositionInfo":
                // The position changes only through SetAVTransportURI, Seek and Stop; unlike a
                // real renderer's, it does not advance while PLAYING.
                return "<Track>" + (media ? 1 : 0) + "</Track><TrackDuration>" + (media ? DURATION : "0:00:00")
                        + "</TrackDuration><TrackMetaData></TrackMetaData><TrackURI>" + escape(mUri)
                        + "</TrackURI><RelTime>" + mPosition + "</RelTime><AbsTime>" + mPosition
                        + "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + mState + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "SetVolume":
                // The volume is stored with no range check and the Channel argument is ignored,
                // where a RenderingControl service rejects values outside its allowed range.
                mVolume = Integer.parseInt(args.get("DesiredVolume"));
                return "";
            case "GetVolume":
                return "<CurrentVolume>" + mVolume + "</CurrentVolume>";
            case "GetProtocolInfo":
                return "<Source></Source><Sink>" + mSink + "</Sink>";
            default:
                return null;
        }
    }

    /** Fetches only from this machine (127.0.0.1); other urls are kept as given. */
    private byte[] fetch(String uri) {
        try {
            URL url = new URL(uri);
            if (!url.getHost().equals(mLoopback.getHostAddress())) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toByteArray();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    private static String fault(int code, String description) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError>"
                + "</detail></s:Fault>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
