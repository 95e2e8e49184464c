// Stands in for the control point of the UPnP library that the sender SDK (com.hpplay) bundles:
// a small replacement with the members the SDK calls. It sends SSDP searches and reads the
// description of each root device that answers, over HTTP. It searches on the loopback
// interface, since every device this build meets is a stand-in on this machine; it does not
// listen for NOTIFY, so devices are found by search only and never reported lost.
package com.hpplay.cybergarage.upnp;

import android.util.Log;

import com.hpplay.cybergarage.upnp.device.DeviceChangeListener;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlPoint {
    private static final String TAG = "ML::ControlPoint";
    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int TIMEOUT_MS = 5000;

    private final String mUid;
    private final List<DeviceChangeListener> mListeners = new CopyOnWriteArrayList<>();
    // The descriptions read so far, so each device is reported once.
    private final Set<String> mLocations = ConcurrentHashMap.newKeySet();
    private MulticastSocket mSocket;

    /**
     * @param uid this control point's id, sent along with each search
     */
    public ControlPoint(String uid) {
        mUid = uid;
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Opens the search socket and sends the first search.
     */
    public synchronized boolean start() {
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            final MulticastSocket socket = new MulticastSocket(new InetSocketAddress(loopback, 0));
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(loopback));
            mSocket = socket;
            new Thread("ControlPoint") {
                @Override
                public void run() {
                    receive(socket);
                }
            }.start();
            search();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "start: " + e);
            return false;
        }
    }

    public synchronized void search() {
        if (mSocket == null) {
            return;
        }
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_GROUP + ":" + SSDP_PORT
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: upnp:rootdevice\r\nUSER-AGENT: Android UPnP/1.0 "
                + mUid + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        try {
            mSocket.send(new DatagramPacket(search, search.length, InetAddress.getByName(SSDP_GROUP), SSDP_PORT));
        } catch (IOException e) {
            Log.w(TAG, "search: " + e);
        }
    }

    /**
     * Closes the search socket; the devices found stay known.
     */
    public synchronized void stopSearch() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * Stops searching and forgets the devices found, so a new start reports them again.
     */
    public boolean stop() {
        stopSearch();
        mLocations.clear();
        return true;
    }

    private void receive(MulticastSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                return;
            }
            SSDPPacket packet = new SSDPPacket(Arrays.copyOf(datagram.getData(), datagram.getLength()));
            String location = packet.getHeader("LOCATION");
            if (location != null && mLocations.add(location)) {
                try {
                    Node device = readDescription(location).getNode("device");
                    if (device != null) {
                        for (DeviceChangeListener listener : mListeners) {
                            listener.deviceAdded(new Device(device, location, packet));
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "description " + location + ": " + e);
                    mLocations.remove(location);
                }
            }
        }
    }

    private static Node readDescription(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            return Node.parse(in);
        } finally {
            connection.disconnect();
        }
    }
}
