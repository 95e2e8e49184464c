/*
 * Serves a UPnP MediaRenderer on a free loopback port. Its device description lists AVTransport
 * and RenderingControl with control urls under /control. Every SOAP request there is logged in
 * actions and answered with a "<name>Response" envelope. Play, Pause and Stop change a transport
 * state that GetTransportInfo reports, while the position, duration and volume answers are fixed.
 */
package com.hpplay.sdk.source.process;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tiny DLNA renderer on 127.0.0.1 for the push test: its description and the AVTransport and
 * RenderingControl SOAP actions, answered from a play state; it records "Action value" lines.
 */
class RendererResponder {
    /**
     * ACTION matches the first "<u:Name " element, the action name followed by a space; VALUE
     * matches the first CurrentURI, Target or DesiredVolume text, which is logged with the name.
     */
    private static final Pattern ACTION = Pattern.compile("<u:(\\w+) ");
    private static final Pattern VALUE = Pattern.compile("<(CurrentURI|Target|DesiredVolume)>([^<]*)<");

    /**
     * A CopyOnWriteArrayList, because the server's handler thread appends while tests read.
     */
    final List<String> actions = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;
    /**
     * Starts as NO_MEDIA_PRESENT, and only Play, Pause and Stop change it.
     */
    private volatile String mState = "NO_MEDIA_PRESENT";

    RendererResponder() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/description.xml", exchange -> answer(exchange, "<?xml version=\"1.0\"?><root><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Den TV</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><serviceList>" + service("AVTransport") + service("RenderingControl")
                + "</serviceList></device></root>"));
        // /control matches by prefix, so both /control/AVTransport and /control/RenderingControl
        // land in control.
        mServer.createContext("/control", this::control);
        mServer.start();
    }

    String location() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/description.xml";
    }

    void close() {
        mServer.stop(0);
    }

    private static String service(String name) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType><serviceId>urn:upnp-org:serviceId:"
                + name + "</serviceId><controlURL>/control/" + name + "</controlURL></service>";
    }

    private void control(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher action = ACTION.matcher(body);
        // A body with no "<u:" element is logged under an empty name and answered with a bare
        // "Response" element.
        String name = action.find() ? action.group(1) : "";
        Matcher value = VALUE.matcher(body);
        // For example, a Seek with <Target>00:00:30< is logged as "Seek 00:00:30", and a GetVolume
        // with none of the three elements is logged as "GetVolume".
        actions.add(value.find() ? name + " " + value.group(2) : name);
        String out = "";
        switch (name) {
            case "Play":
                mState = "PLAYING";
                break;
            case "Pause":
                mState = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                mState = "STOPPED";
                break;
            case "GetTransportInfo":
                out = "<CurrentTransportState>" + mState + "</CurrentTransportState>";
                break;
            case "GetPositionInfo":
                // These fixed values, two minutes and thirty seconds, reach the SDK's listener as
                // "position 120/30".
                out = "<TrackDuration>0:02:00</TrackDuration><RelTime>0:00:30</RelTime>";
                break;
            case "GetMediaInfo":
                out = "<MediaDuration>0:02:00</MediaDuration>";
                break;
            case "GetVolume":
                out = "<CurrentVolume>20</CurrentVolume>";
                break;
            default:
                break;
        }
        // Every action, known or not, gets a 200 envelope; unknown actions get an empty response
        // element.
        answer(exchange, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                + name + "Response xmlns:u=\"x\">" + out + "</u:" + name + "Response></s:Body></s:Envelope>");
    }

    private static void answer(HttpExchange exchange, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        // The length sent is the UTF-8 byte count, which the body written below matches exactly.
        exchange.sendResponseHeaders(200, bytes.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
