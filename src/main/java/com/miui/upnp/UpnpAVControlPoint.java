/*
 * Runs two background loops around SOAP over HTTP. The scan thread sends an SSDP search every ten
 * seconds, describes each new answering device once by fetching its description, keeps
 * MediaRenderers in mDevices and reports them found or lost. connect picks one of those and starts
 * the poll thread, which every second asks its transport state and volume and turns changes into
 * EventListener calls. Control methods send their request on the caller's thread, while the two
 * getters answer from a cached pool. Each loop runs while its volatile thread field still names
 * it, so clearing the field and interrupting ends it.
 */
package com.miui.upnp;

import com.drariro.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Finds MediaRenderers by SSDP and drives the connected one through AVTransport and
 * RenderingControl SOAP calls. The search goes to the system property drariro.ssdp.address
 * (host:port, the SSDP multicast group by default), so a run without multicast can point it at
 * a renderer on loopback.
 */
public class UpnpAVControlPoint {
    private static final String TAG = "ML::UpnpAVControlPoint";

    private static final String SSDP_ADDRESS_PROPERTY = "drariro.ssdp.address";
    private static final String SSDP_ADDRESS_DEFAULT = "239.255.255.250:1900";
    /**
     * Sent as the search target, so only renderers of this type are asked to answer.
     */
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final int SEARCH_INTERVAL_MS = 10000;
    // A renderer that leaves three searches in a row unanswered is lost.
    private static final int LOST_TIMEOUT_MS = 3 * SEARCH_INTERVAL_MS + 5000;
    /**
     * Sleep between poll rounds; a round of two SOAP calls to a slow renderer can take much
     * longer.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    /**
     * Applied separately to connecting and to reading, on every description fetch and SOAP call.
     */
    private static final int HTTP_TIMEOUT_MS = 5000;

    public interface GetVolumeHandler {
        void onSucceed(int volume);

        void onFailed(String error);
    }

    /**
     * Position and duration in seconds.
     */
    public interface GetPositionInfoHandler {
        void onSucceed(long position, long duration);

        void onFailed(String error);
    }

    /**
     * Read afresh for every event; found and lost calls run on the scan thread.
     */
    private volatile UpnpDeviceListener mListener;
    // Every renderer described so far, by device id; a connect may come after the scan stopped.
    private final Map<String, UpnpDevice> mDevices = new ConcurrentHashMap<>();
    /**
     * Names the running scan thread; the loop ends once this no longer points to it.
     */
    private volatile Thread mScanThread;

    /**
     * Snapshot once per use, as connected() does, so a disconnect midway cannot leave a null
     * device.
     */
    private volatile UpnpDevice mConnected;
    private volatile MediaRenderer.EventListener mEventListener;
    private volatile Thread mPollThread;
    /**
     * Last state and volume the poll reported, compared each round; set by connect before the poll
     * thread starts, so that thread sees them.
     */
    private String mTransportState;
    private int mVolume;

    /**
     * Threads are made as needed and idle ones reused; being daemon threads, pending requests do
     * not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> daemon(r, "UpnpRequest"));

    public void setListener(UpnpDeviceListener listener) throws UpnpException {
        mListener = listener;
    }

    public void startScan() throws UpnpException {
        // A scan already running makes this a no-op.
        if (mScanThread != null) {
            return;
        }
        String address = System.getProperty(SSDP_ADDRESS_PROPERTY, SSDP_ADDRESS_DEFAULT);
        final DatagramSocket socket;
        final InetSocketAddress target;
        try {
            // Splits at the last colon: h:1901 gives host h and port 1901; no colon or a bad port
            // throws, and the catch turns it into an UpnpException.
            int colon = address.lastIndexOf(':');
            target = new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1)));
            socket = new DatagramSocket();
            // Wakes the thread each second to see whether it should stop.
            socket.setSoTimeout(1000);
        } catch (IOException | RuntimeException e) {
            throw new UpnpException("ssdp setup failed: " + address, e);
        }
        Log.i(TAG, "start scan: " + address);
        // The field is set before start so the loop's first check already finds its own thread.
        Thread thread = daemon(() -> scan(socket, target, address), "UpnpScan");
        mScanThread = thread;
        thread.start();
    }

    public void stopScan() throws UpnpException {
        Log.i(TAG, "stop scan");
        Thread thread = mScanThread;
        // Cleared before the interrupt: the loop checks the field each pass and its receive times
        // out every second, so the thread ends within about a second and closes its socket.
        mScanThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Checks that the renderer answers, then reports its transport state changes and volume to
     * the listener until disconnect.
     */
    public void connect(String deviceId, MediaRenderer.EventListener listener) throws UpnpException {
        // Only devices the scan has described can be connected.
        UpnpDevice device = mDevices.get(deviceId);
        if (device == null) {
            throw new UpnpException("unknown device: " + deviceId);
        }
        // Asked before disconnect, so a renderer that does not answer throws and the current
        // connection stays.
        String state = transportState(device);
        // Ends the old poll thread before the new fields are set.
        disconnect();
        Log.p(TAG, "connected: " + device.mFriendlyName, device.toString());
        // The state at connect is the baseline; only later changes are events.
        mTransportState = state;
        // -1 makes the first volume read other than -1 count as a change, so the first poll
        // reports the current volume.
        mVolume = -1;
        mConnected = device;
        mEventListener = listener;
        // Assigned before start, since the poll loop runs only while this field names it.
        Thread poll = daemon(this::poll, "UpnpPoll");
        mPollThread = poll;
        poll.start();
    }

    public void disconnect() throws UpnpException {
        Thread poll = mPollThread;
        // The field is cleared before the interrupt so a poll thread past its sleep also sees it
        // is no longer current.
        mPollThread = null;
        mConnected = null;
        mEventListener = null;
        if (poll != null) {
            poll.interrupt();
        }
    }

    public boolean isConnected() throws UpnpException {
        return mConnected != null;
    }

    public boolean isConnected(String ip) throws UpnpException {
        UpnpDevice device = mConnected;
        // Compared with the host of the description URL, so the ip must be written the same way.
        return device != null && device.mDeviceIp.equals(ip);
    }

    public String getConnectedDeviceIp() throws UpnpException {
        UpnpDevice device = mConnected;
        return device == null ? null : device.mDeviceIp;
    }

    public void play(String url) throws UpnpException {
        play(url, null, null);
    }

    public void play(String url, String title, String extra) throws UpnpException {
        UpnpDevice device = connected();
        // SetAVTransportURI then Play; if the first call throws, Play is not sent.
        soap(device.mAvTransportUrl, device.mAvTransportType, "SetAVTransportURI", "InstanceID", "0",
                "CurrentURI", url, "CurrentURIMetaData", metadata(url, title, extra));
        soap(device.mAvTransportUrl, device.mAvTransportType, "Play", "InstanceID", "0", "Speed", "1");
    }

    public void stop() throws UpnpException {
        UpnpDevice device = connected();
        soap(device.mAvTransportUrl, device.mAvTransportType, "Stop", "InstanceID", "0");
    }

    /**
     * Rate 0 pauses; any other rate plays at that speed.
     */
    public void setPlaybackRate(int rate) throws UpnpException {
        UpnpDevice device = connected();
        // Any other rate goes out as given: rate 2 sends Play with Speed 2.
        if (rate == 0) {
            soap(device.mAvTransportUrl, device.mAvTransportType, "Pause", "InstanceID", "0");
        } else {
            soap(device.mAvTransportUrl, device.mAvTransportType, "Play", "InstanceID", "0",
                    "Speed", String.valueOf(rate));
        }
    }

    public void setPlaybackProgress(int seconds) throws UpnpException {
        UpnpDevice device = connected();
        // Example: 3725 s gives 1 h, 3725 / 60 % 60 = 2 min and 5 s, so the target is 01:02:05;
        // hours past 99 print more digits.
        String target = String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
        soap(device.mAvTransportUrl, device.mAvTransportType, "Seek", "InstanceID", "0",
                "Unit", "REL_TIME", "Target", target);
    }

    public void setVolume(int volume) throws UpnpException {
        UpnpDevice device = connected();
        // The volume is sent unchecked; its range is left to the renderer.
        soap(device.mRenderingControlUrl, device.mRenderingControlType, "SetVolume", "InstanceID", "0",
                "Channel", "Master", "DesiredVolume", String.valueOf(volume));
    }

    /**
     * Answers on a worker thread.
     */
    public void getVolume(final GetVolumeHandler handler) throws UpnpException {
        // A missing connection throws here on the caller's thread; a failed request goes to
        // onFailed instead. The captured device is asked even if a disconnect follows.
        final UpnpDevice device = connected();
        mExecutor.execute(() -> {
            try {
                handler.onSucceed(volume(device));
            } catch (UpnpException e) {
                handler.onFailed(e.getMessage());
            }
        });
    }

    /**
     * Answers on a worker thread.
     */
    public void getPositionInfo(final GetPositionInfoHandler handler) throws UpnpException {
        // As in getVolume, the captured device is asked and only a failed request reaches
        // onFailed.
        final UpnpDevice device = connected();
        mExecutor.execute(() -> {
            try {
                Document response = soap(device.mAvTransportUrl, device.mAvTransportType,
                        "GetPositionInfo", "InstanceID", "0");
                handler.onSucceed(seconds(text(response, "RelTime")),
                        seconds(text(response, "TrackDuration")));
            } catch (UpnpException e) {
                handler.onFailed(e.getMessage());
            }
        });
    }

    private UpnpDevice connected() throws UpnpException {
        UpnpDevice device = mConnected;
        if (device == null) {
            throw new UpnpException("not connected");
        }
        return device;
    }

    private void scan(DatagramSocket socket, InetSocketAddress target, String address) {
        // MX 3 asks renderers to answer within three seconds; HOST repeats the configured address.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\nST: " + MEDIA_RENDERER + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // Keyed by the uuid of the USN, so repeated answers are not described again.
        Map<String, UpnpDevice> found = new HashMap<>();
        Map<String, Long> lastSeen = new HashMap<>();
        // An answer longer than 2048 bytes is cut to the buffer, so its later headers are lost.
        byte[] buffer = new byte[2048];
        // Zero, so the first pass searches at once.
        long nextSearch = 0;
        try {
            while (mScanThread == Thread.currentThread()) {
                long now = System.currentTimeMillis();
                if (now >= nextSearch) {
                    nextSearch = now + SEARCH_INTERVAL_MS;
                    try {
                        socket.send(new DatagramPacket(search, search.length, target));
                    } catch (IOException e) {
                        Log.w(TAG, "search failed: " + e.getMessage());
                    }
                    // Loss is checked only on search passes, not on every received packet.
                    Iterator<Map.Entry<String, Long>> it = lastSeen.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Long> entry = it.next();
                        if (now - entry.getValue() > LOST_TIMEOUT_MS) {
                            it.remove();
                            UpnpDevice device = found.remove(entry.getKey());
                            // Two-argument remove, so an entry another key has since taken under
                            // the same device id is kept.
                            mDevices.remove(device.mDeviceId, device);
                            Log.p(TAG, "lost: " + device.mFriendlyName, device.toString());
                            UpnpDeviceListener listener = mListener;
                            if (listener != null) {
                                listener.onDeviceLost(device);
                            }
                        }
                    }
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout goes back to the loop check, which is how stopScan is noticed
                    // while nothing answers.
                    continue;
                }
                Map<String, String> headers = headers(
                        new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String location = headers.get("location");
                // Answers with no LOCATION cannot be described and are ignored.
                if (location == null) {
                    continue;
                }
                String usn = headers.get("usn");
                // USN uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1 gives key uuid:abc, so
                // answers for the same device share one entry; without a USN the location is the
                // key.
                String key = usn == null ? location : usn.split("::")[0];
                if (!found.containsKey(key)) {
                    UpnpDevice device;
                    try {
                        // Describing blocks this thread through the description fetch and the
                        // protocol-info call, so searches and loss checks wait for it. A failed
                        // describe records nothing, and the next answer tries again.
                        device = describe(location, key);
                    } catch (IOException | UpnpException e) {
                        Log.w(TAG, "describe failed: " + location + ", " + e.getMessage());
                        continue;
                    }
                    found.put(key, device);
                    mDevices.put(device.mDeviceId, device);
                    Log.p(TAG, "found: " + device.mFriendlyName, device.toString());
                    UpnpDeviceListener listener = mListener;
                    if (listener != null) {
                        listener.onDeviceFound(device);
                    }
                }
                // Every answer, new or repeated, refreshes the loss clock.
                lastSeen.put(key, System.currentTimeMillis());
            }
        } catch (IOException e) {
            // Any other socket error ends the scan; the socket is closed on every exit.
            Log.e(TAG, "scan error", e);
        } finally {
            socket.close();
        }
    }

    private static Map<String, String> headers(String response) {
        Map<String, String> headers = new HashMap<>();
        // Each line splits at its first colon, so a LOCATION value with colons of its own stays
        // whole, and a first line without a colon is skipped. Names are lowercased since header
        // names are case-insensitive; a repeated header keeps its last value.
        for (String line : response.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                        line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static UpnpDevice describe(String location, String key) throws IOException, UpnpException {
        URL url = new URL(location);
        Document description;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        try {
            description = parse(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        Element renderer = null;
        // Document order, so the first MediaRenderer device wins, root or embedded.
        NodeList devices = description.getElementsByTagNameNS("*", "device");
        for (int i = 0; i < devices.getLength() && renderer == null; i++) {
            Element device = (Element) devices.item(i);
            String type = childText(device, "deviceType");
            if (type != null && type.contains(":MediaRenderer:")) {
                renderer = device;
            }
        }
        if (renderer == null) {
            throw new UpnpException("no MediaRenderer in " + location);
        }
        String urlBase = childText(description.getDocumentElement(), "URLBase");
        // A relative controlURL takes the scheme, host and port of this base; an absolute one
        // stands as given.
        URL base = urlBase == null || urlBase.isEmpty() ? url : new URL(urlBase);

        UpnpDevice device = new UpnpDevice();
        String udn = childText(renderer, "UDN");
        // The UDN is the device id when present; otherwise the USN key or location it was found
        // under.
        device.mDeviceId = udn == null ? key : udn;
        // The IP is the host of the description URL, as written there.
        device.mDeviceIp = url.getHost();
        device.mFriendlyName = childText(renderer, "friendlyName");
        device.mManufacturerURL = childText(renderer, "manufacturerURL");
        String connectionType = null;
        String connectionUrl = null;
        NodeList services = renderer.getElementsByTagNameNS("*", "service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String type = childText(service, "serviceType");
            String control = childText(service, "controlURL");
            if (type == null || control == null) {
                continue;
            }
            String controlUrl = new URL(base, control).toString();
            // Matched by substring, so any version of each service type is taken; a later service
            // of a kind replaces an earlier one.
            if (type.contains(":AVTransport:")) {
                device.mAvTransportType = type;
                device.mAvTransportUrl = controlUrl;
            } else if (type.contains(":RenderingControl:")) {
                device.mRenderingControlType = type;
                device.mRenderingControlUrl = controlUrl;
            } else if (type.contains(":ConnectionManager:")) {
                connectionType = type;
                connectionUrl = controlUrl;
            }
        }
        // A renderer takes video when its sink protocols name a video type; one that does not
        // tell is taken as a TV.
        device.mSupportVideo = true;
        if (connectionUrl != null) {
            try {
                // Example: a Sink list holding http-get:*:video/mp4:* marks video support; an
                // audio-only list clears it, and a failed call leaves it set.
                String sink = text(soap(connectionUrl, connectionType, "GetProtocolInfo"), "Sink");
                device.mSupportVideo = sink == null || sink.contains("video/");
            } catch (UpnpException e) {
                Log.w(TAG, "protocol info: " + e.getMessage());
            }
        }
        return device;
    }

    private void poll() {
        while (mPollThread == Thread.currentThread()) {
            try {
                // Sleeps first, so the first round comes about a second after connect; an
                // interrupt from disconnect ends the thread here.
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            UpnpDevice device = mConnected;
            MediaRenderer.EventListener listener = mEventListener;
            // Rechecked after the sleep so a disconnect or a newer connect stops this thread
            // before it calls anyone.
            if (device == null || listener == null || mPollThread != Thread.currentThread()) {
                return;
            }
            try {
                String state = transportState(device);
                // A missing state is ignored; a state outside the switch is stored but fires
                // nothing, so only a later change away from it reports.
                if (state != null && !state.equals(mTransportState)) {
                    mTransportState = state;
                    Log.d(TAG, "transport state: " + state);
                    switch (state) {
                        case "TRANSITIONING":
                            listener.onLoading();
                            break;
                        case "PLAYING":
                            listener.onPlaying();
                            break;
                        case "PAUSED_PLAYBACK":
                            listener.onPaused();
                            break;
                        case "STOPPED":
                            listener.onStopped();
                            break;
                        case "NO_MEDIA_PRESENT":
                            listener.onNoMediaPresent_Stopped();
                            break;
                    }
                }
                // Volume is polled only when the renderer has RenderingControl.
                if (device.mRenderingControlUrl != null) {
                    int volume = volume(device);
                    if (volume != mVolume) {
                        mVolume = volume;
                        listener.onVolumeChanged(volume);
                    }
                }
            } catch (UpnpException e) {
                // A failed round is logged and the next one tries again; the connection stays.
                Log.w(TAG, "poll: " + e.getMessage());
            }
        }
    }

    private static String transportState(UpnpDevice device) throws UpnpException {
        // Null when the response has no CurrentTransportState.
        return text(soap(device.mAvTransportUrl, device.mAvTransportType, "GetTransportInfo",
                "InstanceID", "0"), "CurrentTransportState");
    }

    private static int volume(UpnpDevice device) throws UpnpException {
        String volume = text(soap(device.mRenderingControlUrl, device.mRenderingControlType,
                "GetVolume", "InstanceID", "0", "Channel", "Master"), "CurrentVolume");
        try {
            // A missing CurrentVolume reaches parseInt as null and fails, becoming an
            // UpnpException like any other bad value.
            return Integer.parseInt(volume);
        } catch (NumberFormatException e) {
            throw new UpnpException("bad volume: " + volume, e);
        }
    }

    /**
     * Calls an action with its arguments given as name, value pairs, and returns the response.
     */
    private static Document soap(String controlUrl, String serviceType, String action, String... args)
            throws UpnpException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
                .append(action).append(" xmlns:u=\"").append(serviceType).append("\">");
        // Pairs run name then value; a trailing name without a value is dropped. Stop with
        // InstanceID 0 becomes a u:Stop element holding one InstanceID element with text 0. Names
        // go in as given; only values are escaped.
        for (int i = 0; i + 1 < args.length; i += 2) {
            body.append('<').append(args[i]).append('>').append(escape(args[i + 1]))
                    .append("</").append(args[i]).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(controlUrl).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed length sends a Content-Length for the exact bytes instead of chunked encoding.
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-200 reply may carry a SOAP fault, whose errorCode and errorDescription are
                // put into the message; a body that fails to parse falls to the catch below.
                InputStream error = connection.getErrorStream();
                Document fault = error == null ? null : parse(error);
                throw new UpnpException(action + " failed: HTTP " + code + (fault == null ? ""
                        : ", " + text(fault, "errorCode") + " " + text(fault, "errorDescription")));
            }
            return parse(connection.getInputStream());
        } catch (IOException e) {
            // Network and parse errors alike leave as an UpnpException naming the action.
            throw new UpnpException(action + " failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware parsing gives elements local names, which the wildcard-namespace
            // lookups in text and describe match regardless of prefix.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities and DTDs resolve to nothing; no file or host is read.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            // Parser errors become IOException so callers handle one type.
            throw new IOException(e);
        } finally {
            // The stream is closed on every path, parsed or not.
            in.close();
        }
    }

    /**
     * Text of the first element with this local name anywhere in the document.
     */
    private static String text(Document document, String name) {
        NodeList nodes = document.getElementsByTagNameNS("*", name);
        // Trimmed; an empty element gives an empty string, an absent one null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Text of a direct child, so an embedded device's fields are not taken for its parent's.
     */
    private static String childText(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only element children count; an absent child gives null.
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName())) {
                return node.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * H+:MM:SS[.F+] in whole seconds; NOT_IMPLEMENTED or a missing value count as 0.
     */
    private static long seconds(String time) {
        long seconds = 0;
        try {
            for (String part : time.split(":")) {
                // Example: 01:02:05.5 gives 1, then 1 × 60 + 2 = 62, then 62 × 60 + 5 = 3725; the
                // fraction is cut off.
                seconds = seconds * 60 + (long) Double.parseDouble(part);
            }
        } catch (RuntimeException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * DIDL-Lite item for the url; the extra (the album of a track) goes in upnp:album.
     */
    private static String metadata(String url, String title, String extra) {
        // Guessed from the url's file name; an unknown name gives null, which means a video item
        // with protocolInfo http-get:*:*:*.
        String mime = URLConnection.guessContentTypeFromName(url);
        String upnpClass = "object.item.videoItem";
        if (mime != null && mime.startsWith("image/")) {
            upnpClass = "object.item.imageItem";
        } else if (mime != null && mime.startsWith("audio/")) {
            upnpClass = "object.item.audioItem.musicTrack";
        }
        // Values are escaped here, and the whole DIDL string is escaped again as a SOAP argument,
        // so the renderer's XML parser hands it back as text.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + escape(title == null ? "" : title) + "</dc:title>"
                + (extra == null ? "" : "<upnp:album>" + escape(extra) + "</upnp:album>")
                + "<upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + (mime == null ? "*" : mime) + ":*\">"
                + escape(url) + "</res></item></DIDL-Lite>";
    }

    private static String escape(String text) {
        // Ampersands go first so the entities added after are not escaped again: a<b&c becomes
        // a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the process alive on their own.
        thread.setDaemon(true);
        return thread;
    }
}
