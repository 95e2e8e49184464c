// Stands in for the Lelink cloud: its authentication, report and ad servers, on one HTTP port of
// 127.0.0.1 (the port and paths of the app's url_* resources). The authentication server always
// refuses: this build has no licence, so nothing gets verified.
package standin.lelink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LelinkCloud {

    private final HttpServer mServer;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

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

    public void close() {
        mServer.stop(0);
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
            reply = "{\"status\":200}";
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
