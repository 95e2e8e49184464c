/*
 * Wraps a native HTTP file server in a lazily created singleton. The native library loads when the
 * class initializes, and construction calls native init. localFileTransferToWebUrl turns a local
 * path or a file: or content: URI into an http URL. It does this by registering the file with the
 * native server under a random name, then prefixing the given host.
 */
package com.drariro.webserver;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;

public class HttpServer {
    private static final String TAG = "ML:HttpServer";
    private static volatile HttpServer instance = null;

    static {
        // Must run before any native method is called, so it sits in the static initializer.
        System.loadLibrary("httpserver");
    }

    private HttpServer() {
        init();
    }

    public static HttpServer getInstance() {
        if (instance == null) {
            synchronized (HttpServer.class) {
                // Double-checked locking relies on instance being volatile, so other threads see a
                // fully built object.
                if (instance == null) {
                    instance = new HttpServer();
                }
            }
        }
        return instance;
    }

    public native boolean init();
    public native boolean destory();
    public native int getPort();
    public native boolean start();
    public native void stop();
    public native boolean isRunning();
    public native int addFolder(String name, String path);
    public native void removeFolder(String name);
    public native String addFile(String name, String path);
    public native void removeFile(String name);

    @Override
    protected void finalize() throws Throwable {
        // Releases native resources when the object is garbage-collected.
        this.destory();
        super.finalize();
    }

    public String localFileTransferToWebUrl(String localFile, String host) {
        Log.i(TAG, "start localFileTransferToWebUrl: " + localFile);
        if (null == localFile) {
            Log.i(TAG, "file is null");
            return null;
        }
        // Any string starting with "http" is returned unchanged, without decoding.
        if (localFile.startsWith("http")) {
            Log.i(TAG, "file is a http url: " + localFile);
            return localFile;
        }
        String localFilePath = null;
        try {
            localFilePath = URLDecoder.decode(localFile, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "URLDecoder error: ", e);
            return null;
        }

        Log.d(TAG, "decode file: " + localFilePath);

        boolean isLocalFile = false;
        String path = null;

        String parts[] = localFilePath.split("//");
        if (parts.length == 1) {
            path = localFilePath;
            isLocalFile = true;
        } else if (parts.length == 2) {
            if (parts[0].equalsIgnoreCase("file:")) {
                isLocalFile = true;
                path = parts[1];
            }
        } else if (parts.length == 3) {
            if (parts[0].equalsIgnoreCase("content:")) {
                isLocalFile = true;
                path = "/" + parts[2];
            }
        }

        String urlWithoutIp = null;
        String url = null;

        // Two-part input without "file:", and three-part input without "content:", leave
        // isLocalFile false. Such input is returned decoded, as is.
        if (isLocalFile) {
            Log.d(TAG, "transfer local file");
            String extParts[] = path.split("\\.");
            String webFile = String.format("%s.%s",
                    UUID.randomUUID().toString(), extParts[extParts.length - 1]);
            Log.d(TAG, "target webFile: " + webFile);
            urlWithoutIp = addFile(webFile, path);
            Log.d(TAG, "url without ip: " + urlWithoutIp);
            if (urlWithoutIp == null) {
                Log.i(TAG, "transfer error");
                return null;
            }
            url = String.format("http://%s%s", host, urlWithoutIp);
        } else {
            url = localFilePath;
        }

        Log.i(TAG, "localFileTransferToWebUrl success: " + url);
        return url;
    }
}
