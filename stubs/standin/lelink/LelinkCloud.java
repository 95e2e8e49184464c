// Stands in for the Lelink cloud: its authentication, report and ad servers and its relay, on one
// HTTP port of 127.0.0.1 (the port and paths of the app's url_* resources). The authentication
// server always refuses: this build has no licence, so nothing gets verified. The relay (under
// /gslb) takes a sender's connect and push commands for a receiver on another network, answers
// "200", records them, and hands the sender the messages a receiver would send back (connected,
// playing) when it fetches them from /gslb/Msg.
package standin.lelink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LelinkCloud {

    private final HttpServer mServer;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final List<String> mRelayed = new CopyOnWriteArrayList<>();
    // The receiver's messages that the connected sender has not fetched yet.
    private final List<String> mMessages = new CopyOnWriteArrayList<>();

    public LelinkCloud(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    /**
     * What it received, one "METHOD path?query body" line per request.
     */
    public List<String> getRequests() {
        return mRequests;
    }

    /**
     * What the relay was asked to pass on: "connect <receiver>", "play <url>", "pause", "resume",
     * "seek <s>", "volume <value>", "volume up", "volume down", "stop".
     */
    public List<String> getRelayed() {
        return mRelayed;
    }

    public void close() {
        mServer.stop(0);
    }

    private String relay(String command, Map<String, String> form) {
        switch (command) {
            case "Connect":
                mRelayed.add("connect " + form.get("rid"));
                mMessages.clear();
                mMessages.add("{\"kind\":\"connect\",\"msg\":{\"st\":2,\"fe\":\"11\"}}");
                return "200";
            case "PushUrl":
                String[] names = {"play", "resume", "pause", "stop", "seek", "volume", "volume up", "volume down"};
                int cmd = Integer.parseInt(form.get("cmd"));
                String value = cmd == 0 ? " " + URLDecoder.decode(form.get("url"), StandardCharsets.UTF_8) : cmd == 4 || cmd == 5 ? " " + form.get("value") : "";
                mRelayed.add(names[cmd] + value);
                if (cmd == 0) {
                    mMessages.add("{\"kind\":\"state\",\"msg\":{\"sid\":\"" + form.get("sid") + "\",\"st\":1}}");
                }
                return "200";
            case "Msg":
                String messages = "[" + String.join(",", mMessages) + "]";
                mMessages.clear();
                return messages;
            default:
                return null;
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        String reply;
        if (path.startsWith("/sdkauth")) {
            reply = "{\"status\":401,\"msg\":\"not verified\"}";
        } else if (path.startsWith("/report")) {
            // Reports only get a 200 and a line in the request log; nothing in them is stored or
            // counted.
            reply = "{\"status\":200}";
        } else if (path.startsWith("/gslb/")) {
            reply = relay(path.substring(6), form(path.endsWith("/Msg") ? exchange.getRequestURI().getRawQuery() : body));
        } else if (path.startsWith("/ad")) {
            reply = "{\"status\":200,\"data\":[]}";
        } else {
            reply = null;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
