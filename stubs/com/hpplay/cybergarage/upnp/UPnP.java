// Stands in for the entry class of the UPnP library that the sender SDK (com.hpplay) bundles: its
// XML parser, which reads a device description from its url.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.xml.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UPnP {
    private static final int TIMEOUT_MS = 5000;
    private static final Parser PARSER = new Parser();

    public static Parser getXMLParser() {
        return PARSER;
    }

    public static class Parser {

        /**
         * The root element of the document at that url.
         */
        public Node parse(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                return Node.parse(in);
            } finally {
                connection.disconnect();
            }
        }
    }
}
