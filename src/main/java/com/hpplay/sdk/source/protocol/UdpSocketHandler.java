/*
 * Holds the receiving socket and one reusable packet for subclasses, which open the reply port,
 * send the search, read answers into packet and release the socket when done. Each search leaves
 * from a fresh socket of its own, so sending never depends on the reply port being open.
 */
package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.R;
import com.hpplay.sdk.source.util.ContextHolder;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The UDP side of the Lelink search. A searcher sends "LBTP/1.0 SEARCH" to the receivers' search
 * port at R.string.browse_search_host (a broadcast address on a device); each receiver answers,
 * to the sender's address at the reply port the search names, "LBTP/1.0 200 OK", a header line,
 * and its JSON on the third line. The answering side opens the reply port.
 */
public class UdpSocketHandler {
    private static final String TAG = "ML::UdpSocketHandler";
    public static final int SEARCH_PORT = 41515;
    public static final int REPLY_PORT = 41516;
    private static final int BUFFER_SIZE = 2048;

    protected DatagramSocket socket;
    protected DatagramPacket packet;

    /**
     * Opens the reply port; false when it is taken.
     */
    protected boolean openSocket() {
        try {
            // Created unbound so reuse can be switched on before the bind; a failure here or at
            // bind closes what was made and returns false.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(REPLY_PORT));
            // One 2048-byte buffer serves every receive; a longer datagram is cut to that size.
            packet = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
            return true;
        } catch (IOException e) {
            LogBridge.logWarning(TAG, e);
            releaseSocket();
            return false;
        }
    }

    /**
     * Sends one search, from a socket of its own.
     */
    protected void sendData() throws IOException {
        String host = ContextHolder.getInstance().getContext().getString(R.string.browse_search_host);
        // The datagram is "LBTP/1.0 SEARCH\r\nReply-Port: 41516\r\n\r\n", naming REPLY_PORT as the
        // place for answers.
        byte[] search = ("LBTP/1.0 SEARCH\r\nReply-Port: " + REPLY_PORT + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket sender = new DatagramSocket()) {
            // Needed to send to a broadcast address; try-with-resources closes the sender even
            // when send throws.
            sender.setBroadcast(true);
            sender.send(new DatagramPacket(search, search.length, InetAddress.getByName(host), SEARCH_PORT));
        }
    }

    protected void releaseSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
