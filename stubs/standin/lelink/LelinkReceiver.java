// Stands in for a Lelink receiver (a TV) as the sender's browse finds it, on 127.0.0.1: it
// announces itself over mDNS (_leboremote._tcp with TXT version, u, lelinkport, through jmdns)
// and answers the UDP "LBTP" search. It records the searches it received. Connect, push and
// mirror sessions are not served here.
package standin.lelink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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
    private final int mLelinkPort;
    private final List<String> mSearches = new CopyOnWriteArrayList<>();
    private JmDNS mJmDNS;
    private DatagramSocket mSearchSocket;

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

    public void close() throws IOException {
        if (mJmDNS != null) {
            mJmDNS.close();
        }
        if (mSearchSocket != null) {
            mSearchSocket.close();
        }
    }
}
