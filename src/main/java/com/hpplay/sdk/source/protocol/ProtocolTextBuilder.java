/*
 * Builds raw HTTP-style request text in two shapes: a GET /server-info query and a POST /reverse
 * upgrade to PTTH/1.0. Each method assembles a template from the constant header names with %s
 * slots, then fills it through String.format.
 */
package com.hpplay.sdk.source.protocol;

public class ProtocolTextBuilder {
    private static String getServerInfoLine = "GET /server-info HTTP/1.1\r\n";

    private static String deviceIdHeader = "X-LeLink-Device-ID: ";
    private static String mobileDevicesChannelHeader = "Mobile-Devices-Channel: ";
    private static String mobileDevicesChannelHeaderCopy = "Mobile-Devices-Channel: ";
    private static String mobileDevicesVersionHeader = "Mobile-Devices-Version: ";
    private static String deviceTypeHeader = "DeviceType: ";
    private static String contentLengthHeader = "Content-Length: ";
    private static String userAgentHeader = "User-Agent: ";
    private static String sessionIdHeader = "X-LeLink-Session-ID: ";

    private static String reversePostLine = "POST /reverse HTTP/1.1\r\n";
    private static String upgradeHeader = "Upgrade: ";
    private static String connectionHeader = "Connection: ";
    private static String applePurposeHeader = "X-Apple-Purpose: ";
    private static String appleSessionIdHeader = "X-Apple-Session-ID: ";

    private static String mediaControlVersionLine = "MediaControl/1.0\r\n";

    /**
     * Needs at least five args, or reading args[4] throws ArrayIndexOutOfBoundsException; extra
     * args are ignored. Slots fill in order: device ID, channel, channel again, version, session
     * ID.
     */
    public static String buildServerInfoRequest(String... args) {
        StringBuilder builder = new StringBuilder();
        builder.append(getServerInfoLine);
        builder.append(deviceIdHeader).append("%s\r\n");
        builder.append(mobileDevicesChannelHeader).append("%s\r\n");
        builder.append(mobileDevicesChannelHeaderCopy).append("%s\r\n");
        builder.append(mobileDevicesVersionHeader).append("%s\r\n");
        // DeviceType gets an empty value and no slot, so args[4] lands in the session-ID header.
        builder.append(deviceTypeHeader).append("\r\n");
        builder.append(contentLengthHeader).append("0\r\n");
        builder.append(userAgentHeader).append("HappyCast3,1\r\n");
        builder.append(sessionIdHeader).append("%s\r\n");
        // The blank line ends the header block; with Content-Length 0, no body follows.
        builder.append("\r\n");

        return String.format(builder.toString(), args[0], args[1], args[2], args[3], args[4]);
    }

    /**
     * Needs at least one arg, which becomes the X-Apple-Session-ID value.
     */
    public static String buildReverseRequest(String... args) {
        StringBuilder builder = new StringBuilder();
        builder.append(reversePostLine);
        builder.append(upgradeHeader).append("PTTH/1.0\r\n");
        builder.append(connectionHeader).append("Upgrade\r\n");
        builder.append(applePurposeHeader).append("event\r\n");
        builder.append(contentLengthHeader).append("0\r\n");
        // The constant already ends in CRLF, so the User-Agent value is MediaControl/1.0.
        builder.append(userAgentHeader).append(mediaControlVersionLine);
        builder.append(appleSessionIdHeader).append("%s\r\n");
        builder.append("\r\n");

        return String.format(builder.toString(), args[0]);
    }
}
