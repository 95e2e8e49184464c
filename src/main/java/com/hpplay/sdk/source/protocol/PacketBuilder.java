/*
 * One builder makes one request, or one DIDL-Lite item, by chained calls that each return this. A
 * request method stores the start line, later calls replacing it, while each header call appends a
 * CRLF-terminated line to mHeaders, which is never cleared; buildString then joins them. The DIDL
 * fields only take effect in toXml, which escapes the attribute values and the title but writes
 * class, protocolInfo and the resource url as given.
 */
package com.hpplay.sdk.source.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Builds the Lelink v1 (HTTP-style) requests and the DIDL-Lite metadata of a DLNA push.
 * A request is a start line (one of the ...Request methods) and header lines in call order;
 * header methods given null add nothing. The scrub and volume start lines hold a %s that the
 * caller fills with String.format. Without a start line the header lines alone make a
 * text/parameters body. The DIDL setters fill one item, whose kind asVideo/asPhoto/asMusic picks.
 */
public class PacketBuilder {
    /**
     * Appended to every start line, giving e.g. "POST /stop HTTP/1.1".
     */
    private static final String HTTP = " HTTP/1.1";
    /**
     * Written in setProtocolInfo's form: quoted, with a trailing space before an optional size
     * attribute.
     */
    private static final String DEFAULT_PHOTO_PROTOCOL = "\"http-get:*:image/jpeg:*\" ";

    /**
     * Null until a request method is called; buildString then leaves the start line out.
     */
    private String mStartLine;
    private final StringBuilder mHeaders = new StringBuilder();

    private String mPushUri;
    private String mMediaName;
    private String mTitle;
    private String mLocalAddress;
    /**
     * restricted and parentID default to "1" and "0" when not set.
     */
    private String mRestricted = "1";
    private String mParentId = "0";
    /**
     * Set directly or by the first kind call; null writes an empty upnp:class.
     */
    private String mUpnpClass;
    private String mProtocolInfo;
    private String mResourceUrl;
    /**
     * 0 or less leaves the size attribute out.
     */
    private int mSize;

    // Start lines of the v1 requests.

    public PacketBuilder playRequest() {
        return startLine("POST /play");
    }

    /**
     * A play whose body is JSON, carrying the header the media server needs.
     */
    public PacketBuilder playWithHeaderRequest() {
        return startLine("POST /play-header");
    }

    public PacketBuilder scrubRequest() {
        // The position fills %s, e.g. "POST /scrub?position=12.000000 HTTP/1.1"; buildString
        // itself does not format it.
        return startLine("POST /scrub?position=%s");
    }

    public PacketBuilder playbackInfoRequest() {
        return startLine("GET /playback-info");
    }

    public PacketBuilder pauseRequest() {
        // Pause and resume differ only in the rate value, 0 here and 1 in resumeRequest.
        return startLine("POST /rate?value=0.000000");
    }

    public PacketBuilder resumeRequest() {
        return startLine("POST /rate?value=1.000000");
    }

    public PacketBuilder stopRequest() {
        return startLine("POST /stop");
    }

    public PacketBuilder photoRequest() {
        return startLine("PUT /photo");
    }

    public PacketBuilder photoControlRequest() {
        return startLine("POST /photo-control");
    }

    public PacketBuilder screenshotRequest() {
        return startLine("GET /screenshot");
    }

    public PacketBuilder reverseRequest() {
        return startLine("POST /reverse");
    }

    public PacketBuilder volumeRequest() {
        // Like scrub, the caller fills %s, here with the volume.
        return startLine("POST /volume?value=%s");
    }

    public PacketBuilder volumeUpRequest() {
        return startLine("POST /volume?step=up");
    }

    public PacketBuilder volumeDownRequest() {
        return startLine("POST /volume?step=down");
    }

    public PacketBuilder connectRequest() {
        return startLine("POST /connect");
    }

    /**
     * The connection's heartbeat.
     */
    public PacketBuilder feedbackRequest() {
        return startLine("POST /feedback");
    }

    // Header lines.

    /**
     * What connect and feedback carry: no body.
     */
    public PacketBuilder addCommonHeaders() {
        // Adds just "Content-Length: 0".
        return contentLength("0");
    }

    /**
     * Marks the sender's own headers that follow, which a receiver of this SDK reads.
     */
    public PacketBuilder extendHeaders() {
        return header("X-LeLink-Extend", "1");
    }

    public PacketBuilder contentType(String value) {
        return header("Content-Type", value);
    }

    public PacketBuilder contentLength(String value) {
        return header("Content-Length", value);
    }

    public PacketBuilder userAgent(String value) {
        return header("User-Agent", value);
    }

    public PacketBuilder sessionId(String value) {
        return header("X-Apple-Session-ID", value);
    }

    public PacketBuilder authorization(String value) {
        return header("Authorization", value);
    }

    public PacketBuilder assetKey(String value) {
        return header("X-Apple-AssetKey", value);
    }

    public PacketBuilder upgrade(String value) {
        return header("Upgrade", value);
    }

    public PacketBuilder connection(String value) {
        return header("Connection", value);
    }

    public PacketBuilder purpose(String value) {
        return header("X-Apple-Purpose", value);
    }

    public PacketBuilder contentLocation(String value) {
        return header("Content-Location", value);
    }

    public PacketBuilder startPosition(String value) {
        return header("Start-Position", value);
    }

    /**
     * The push's uri, which the receiver names it by in its events.
     */
    public PacketBuilder urlId(String value) {
        return header("X-LeLink-Url-ID", value);
    }

    public PacketBuilder deviceName(String value) {
        return header("X-LeLink-Device-Name", value);
    }

    public PacketBuilder imei(String value) {
        return header("X-LeLink-IMEI", value);
    }

    public PacketBuilder appKey(String value) {
        return header("X-LeLink-App-Key", value);
    }

    public PacketBuilder hid(String value) {
        return header("X-LeLink-HID", value);
    }

    public PacketBuilder uid(String value) {
        return header("X-LeLink-UID", value);
    }

    public PacketBuilder platform(String value) {
        return header("X-LeLink-Platform", value);
    }

    public PacketBuilder volumeMode(String value) {
        return header("X-LeLink-Volume-Mode", value);
    }

    public PacketBuilder setDeviceId(String value) {
        return header("X-LeLink-Device-ID", value);
    }

    public PacketBuilder setStateFlag(String value) {
        return header("X-LeLink-State-Flag", value);
    }

    public PacketBuilder setFeatureFlag(String value) {
        return header("X-LeLink-Feature-Flag", value);
    }

    public PacketBuilder setSdkVersion(String value) {
        return header("X-LeLink-SDK-Version", value);
    }

    public PacketBuilder setDeviceModel(String value) {
        return header("X-LeLink-Device-Model", value);
    }

    /**
     * The request as text; with end the blank line that ends its head follows.
     */
    public String buildString(boolean end) {
        StringBuilder text = new StringBuilder();
        // Without a start line the text is only header lines, e.g. "Start-Position: 0\r\n" after
        // startPosition("0").
        if (mStartLine != null) {
            text.append(mStartLine).append("\r\n");
        }
        text.append(mHeaders);
        // end adds the blank line that closes the head; leave it off to append more lines to the
        // text.
        if (end) {
            text.append("\r\n");
        }
        return text.toString();
    }

    public byte[] buildBytes(boolean end) {
        // UTF-8, so a Content-Length for this must count these bytes, not characters.
        return buildString(end).getBytes(StandardCharsets.UTF_8);
    }

    // DIDL-Lite item.

    public PacketBuilder setPushUri(String value) {
        // Becomes the item's id attribute in toXml.
        mPushUri = value;
        return this;
    }

    public PacketBuilder setMediaName(String value) {
        mMediaName = value;
        return this;
    }

    public PacketBuilder setTitle(String value) {
        mTitle = value;
        return this;
    }

    /**
     * The sender that pushed the item.
     */
    public PacketBuilder setLocalAddress(String value) {
        mLocalAddress = value;
        return this;
    }

    /**
     * Replaces the default "1"; null writes an empty attribute.
     */
    public PacketBuilder setRestricted(String value) {
        mRestricted = value;
        return this;
    }

    public PacketBuilder setParentId(String value) {
        mParentId = value;
        return this;
    }

    public PacketBuilder setUpnpClass(String value) {
        mUpnpClass = value;
        return this;
    }

    /**
     * The res element's protocolInfo attribute as written: quoted, with a space after it.
     */
    public PacketBuilder setProtocolInfo(String value) {
        mProtocolInfo = value;
        return this;
    }

    /**
     * The media url, already XML-escaped.
     */
    public PacketBuilder setResourceUrl(String value) {
        mResourceUrl = value;
        return this;
    }

    public PacketBuilder setSize(int value) {
        mSize = value;
        return this;
    }

    /**
     * Each kind only fills class and protocolInfo not already set, so explicit setters win
     * whatever the order.
     */
    public PacketBuilder asVideo() {
        return kind("object.item.videoItem", null);
    }

    public PacketBuilder asPhoto() {
        return kind("object.item.imageItem.photo", DEFAULT_PHOTO_PROTOCOL);
    }

    public PacketBuilder asMusic() {
        return kind("object.item.audioItem.musicTrack", null);
    }

    /**
     * The DIDL-Lite document of the item; escaped, it is ready to sit inside another XML text.
     */
    public String toXml(boolean escaped) {
        StringBuilder xml = new StringBuilder();
        // Namespaces for the dc: and upnp: prefixes used below.
        xml.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        // Attribute values go through escape; a null id becomes an empty attribute.
        xml.append("<item id=\"").append(escape(mPushUri)).append("\" parentID=\"").append(escape(mParentId))
                .append("\" restricted=\"").append(escape(mRestricted)).append("\">");
        // The title wins over the media name; both null give an empty dc:title.
        xml.append("<dc:title>").append(escape(mTitle != null ? mTitle : mMediaName)).append("</dc:title>");
        if (mLocalAddress != null) {
            // dc:creator appears only when a local address was set.
            xml.append("<dc:creator>").append(escape(mLocalAddress)).append("</dc:creator>");
        }
        // The class and resource url use text, not escape, so they go in unchanged.
        xml.append("<upnp:class>").append(text(mUpnpClass)).append("</upnp:class>");
        // The default protocolInfo accepts any type; with size 1024 the tag reads <res
        // protocolInfo="http-get:*:*:*" size="1024">, the space coming from the protocolInfo
        // value.
        xml.append("<res protocolInfo=").append(mProtocolInfo != null ? mProtocolInfo : "\"http-get:*:*:*\" ");
        if (mSize > 0) {
            xml.append("size=\"").append(mSize).append("\"");
        }
        xml.append(">").append(text(mResourceUrl)).append("</res></item></DIDL-Lite>");
        String result = xml.toString();
        // Escaping the whole document turns & first, so an existing &amp; becomes &amp;amp; and
        // the outer parser hands back the document unchanged.
        return escaped ? result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") : result;
    }

    /**
     * asVideo then asPhoto with no setters keeps the video class but takes the photo protocolInfo,
     * since asVideo left protocolInfo null.
     */
    private PacketBuilder kind(String upnpClass, String protocolInfo) {
        if (mUpnpClass == null) {
            mUpnpClass = upnpClass;
        }
        if (mProtocolInfo == null) {
            mProtocolInfo = protocolInfo;
        }
        return this;
    }

    private PacketBuilder startLine(String requestTarget) {
        // Stores the whole start line; a second request method overwrites it, and the headers
        // stay.
        mStartLine = requestTarget + HTTP;
        return this;
    }

    private PacketBuilder header(String name, String value) {
        if (value != null) {
            // A null value adds no line; an empty one still adds "Name: ".
            mHeaders.append(name).append(": ").append(value).append("\r\n");
        }
        return this;
    }

    private static String text(String value) {
        // Null becomes an empty string so appends never write "null".
        return value == null ? "" : value;
    }

    private static String escape(String value) {
        // & is replaced first, so the entities made by the later replacements are not escaped
        // again: "a<b" gives "a&lt;b", not "a&amp;lt;b".
        return text(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
