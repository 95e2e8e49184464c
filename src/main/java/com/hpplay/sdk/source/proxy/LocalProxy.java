/*
 * Runs a small HTTP server for files registered by path. start binds a fresh server socket on a
 * free port of the chosen address and runs an accept thread that hands each connection to a thread
 * of its own; serve reads one request, looks its path up in the file map, answers with headers and
 * the whole file and closes the connection. getProxyUrl adds a file to the map and builds its url
 * from the socket's address and port. The map and the server field are read on these threads as
 * well as the caller's, hence the concurrent map and the volatile field.
 */
package com.hpplay.sdk.source.proxy;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.hpplay.sdk.source.util.LogBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the local files a push names to the receiver over HTTP, on the phone's Wi-Fi address
 * (the loopback address without one). Only files handed to getProxyUrl are served, each under a
 * path of its own.
 */
public class LocalProxy {
    private static final String TAG = "ML::LocalProxy";
    private static final LocalProxy INSTANCE = new LocalProxy();

    private Context mContext;
    private final Map<String, String> mFiles = new ConcurrentHashMap<>();
    private volatile ServerSocket mServer;

    public static LocalProxy getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Without init, address always falls back to the loopback address.
        mContext = context.getApplicationContext();
    }

    public boolean isStarted() {
        ServerSocket server = mServer;
        return server != null && !server.isClosed();
    }

    public synchronized void start() {
        // Closing any running server first makes start a restart: the old accept loop sees its
        // socket closed and ends.
        stop();
        try {
            // Port 0 lets the system pick a free port, read back later through getLocalPort; 50 is
            // the backlog of pending connections.
            final ServerSocket server = new ServerSocket(0, 50, address());
            mServer = server;
            new Thread("LocalProxy") {
                @Override
                public void run() {
                    // Checks the local server, not the field, so after a restart each thread only
                    // serves its own socket; errors while the socket is open are logged and
                    // accepting goes on.
                    while (!server.isClosed()) {
                        try {
                            final Socket client = server.accept();
                            new Thread("LocalProxyClient") {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            }.start();
                        } catch (IOException e) {
                            LogBridge.logDebug(TAG, "proxy ends: " + e);
                        }
                    }
                }
            }.start();
        } catch (IOException e) {
            LogBridge.logWarning(TAG, "start: " + e);
        }
    }

    public synchronized void stop() {
        if (mServer != null) {
            try {
                mServer.close();
            } catch (IOException e) {
                LogBridge.logWarning(TAG, e);
            }
            mServer = null;
        }
    }

    /**
     * The url the receiver fetches the file at; null while the proxy is not running.
     */
    public String getProxyUrl(String localPath) {
        ServerSocket server = mServer;
        if (server == null) {
            return null;
        }
        // Example: "/sdcard/My Song.mp3" becomes the hex of the path's hash, a slash and
        // "My_Song.mp3"; the same path always gives the same id, so registering it again only
        // rewrites its entry.
        String id = Integer.toHexString(localPath.hashCode()) + "/" + new File(localPath).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        mFiles.put(id, localPath);
        // Entries stay in the map across stop and start; only the url's address and port change
        // with a new server.
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/" + id;
    }

    private InetAddress address() throws IOException {
        WifiManager wifi = mContext == null ? null : (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing context, manager or connection info counts as no Wi-Fi, as does an address of
        // 0.
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return InetAddress.getLoopbackAddress();
        }
        // The int holds the address low byte first, so 0x0101A8C0 becomes the bytes C0, A8, 01,
        // 01, that is 192.168.1.1.
        return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }

    /**
     * Answers one GET or HEAD with the whole file, or 404 for a path it was not given.
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // A connection closed before any line yields "null", which has no path and so gets the
            // 404.
            String[] request = String.valueOf(reader.readLine()).split(" ");
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                // The request's headers change nothing: the whole file goes out.
            }
            // Example: "GET /ID/My_Song.mp3 HTTP/1.1" splits into three parts; dropping the
            // leading slash of the second gives the key getProxyUrl stored.
            String path = request.length > 1 && request[1].startsWith("/") ? mFiles.get(request[1].substring(1)) : null;
            OutputStream out = socket.getOutputStream();
            File file = path == null ? null : new File(path);
            // A registered path whose file has since gone, or that names a directory, also gets
            // the 404.
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
                    + "\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // HEAD gets the same headers, full length included, but no body; any other method is
            // answered like GET.
            if (!"HEAD".equals(request[0])) {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            LogBridge.logDebug(TAG, "serve: " + e);
        }
    }
}
