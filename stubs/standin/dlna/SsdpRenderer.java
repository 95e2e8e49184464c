// Stands in for a DLNA media renderer as a control point's search finds it, on 127.0.0.1: it
// answers SSDP M-SEARCH (multicast on the loopback interface) with the location of its device
// description, which it serves over HTTP. It records the searches it received. Its AVTransport
// and RenderingControl services are named in the description but not served here.
package standin.dlna;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SsdpRenderer {

    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;

    private final String mFriendlyName;
    private final String mUuid;
    private final HttpServer mServer;
    private final MulticastSocket mSocket;
    private final List<String> mSearches = new CopyOnWriteArrayList<>();

    public SsdpRenderer(String friendlyName, String uuid) throws IOException {
        mFriendlyName = friendlyName;
        mUuid = uuid;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mServer.createContext("/description.xml", exchange -> {
            byte[] body = description().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        InetAddress group = InetAddress.getByName(SSDP_GROUP);
        mSocket = new MulticastSocket(new InetSocketAddress(group, SSDP_PORT));
        mSocket.joinGroup(new InetSocketAddress(group, SSDP_PORT), NetworkInterface.getByInetAddress(loopback));
        new Thread("SsdpRenderer") {
            @Override
            public void run() {
                answerSearches();
            }
        }.start();
    }

    /**
     * The description's url.
     */
    public String getLocation() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/description.xml";
    }

    public List<String> getSearches() {
        return mSearches;
    }

    public void close() {
        mSocket.close();
        mServer.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(search);
                String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("M-SEARCH")) {
                    continue;
                }
                mSearches.add(text);
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + getLocation()
                        + "\r\nST: upnp:rootdevice\r\nUSN: uuid:" + mUuid + "::upnp:rootdevice\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                try (DatagramSocket answer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                    answer.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                }
            } catch (IOException e) {
                // A closed socket ends the loop.
            }
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + mFriendlyName + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>Renderer</modelName>"
                + "<modelDescription>DLNA renderer stand-in</modelDescription>"
                + "<UDN>uuid:" + mUuid + "</UDN><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId></service>"
                + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId></service>"
                + "</serviceList></device></root>";
    }
}
