// Stands in for the action of the UPnP library that the sender SDK (com.hpplay) bundles: one SOAP
// call of a service, posted to its control url; the answer's arguments can be read after it.
package com.hpplay.cybergarage.upnp;

import android.util.Log;

import com.hpplay.cybergarage.xml.Node;
import com.hpplay.cybergarage.xml.XML;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Action {
    private static final String TAG = "ML::Action";
    private static final int TIMEOUT_MS = 5000;

    private final Service mService;
    private final String mName;
    private final Map<String, String> mArguments = new LinkedHashMap<>();
    private final Map<String, String> mResults = new LinkedHashMap<>();

    Action(Service service, String name) {
        mService = service;
        mName = name;
    }

    public void setArgumentValue(String name, String value) {
        // Any name is accepted and sent in the order it was first set, whereas the library sets
        // only arguments its service description declares, in their declared order.
        mArguments.put(name, value);
    }

    public void setArgumentValue(String name, int value) {
        mArguments.put(name, String.valueOf(value));
    }

    /**
     * Posts the call; true when the service answered 200, whose arguments are then readable.
     */
    public boolean postControlAction() {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        body.append("<u:").append(mName).append(" xmlns:u=\"").append(mService.getServiceType()).append("\">");
        for (Map.Entry<String, String> argument : mArguments.entrySet()) {
            body.append('<').append(argument.getKey()).append('>').append(XML.escapeXMLChars(argument.getValue()))
                    .append("</").append(argument.getKey()).append('>');
        }
        body.append("</u:").append(mName).append("></s:Body></s:Envelope>");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mService.getControlURL()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + mService.getServiceType() + "#" + mName + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    Node envelope = Node.parse(in);
                    Node soapBody = envelope == null || envelope.getNodes().isEmpty() ? null : envelope.getNodes().get(0);
                    Node response = soapBody == null || soapBody.getNodes().isEmpty() ? null : soapBody.getNodes().get(0);
                    mResults.clear();
                    for (int i = 0; response != null && i < response.getNodes().size(); i++) {
                        mResults.put(response.getNodes().get(i).getName(), response.getNodes().get(i).getValue());
                    }
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, mName + ": " + e);
            return false;
        }
    }

    /**
     * An argument of the last answer; null without one.
     */
    public String getArgumentValue(String name) {
        return mResults.get(name);
    }
}
