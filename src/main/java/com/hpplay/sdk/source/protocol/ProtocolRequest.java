/*
 * Collects a request head in two parts that stay apart until build: one start line, set or
 * replaced by whichever command method runs last, and a block of header lines appended in the
 * order the setters are called. Every method returns this, so a request is written as one chain,
 * for example initRequestLine().initHeaders().setSequence("1").build(true). build joins the two
 * parts without clearing them, so it can be called again and gives the same text plus any headers
 * added since.
 */
package com.hpplay.sdk.source.protocol;

/**
 * Builds the head of a Lelink v2 request: a start line (one of the command methods, or the
 * connect line of initRequestLine) and header lines in call order. The body (a plist, or the
 * JSON of the connect) follows the head as the caller appends it.
 */
public class ProtocolRequest {
    /**
     * Null until a command method runs; build then writes the header lines alone, with no start
     * line.
     */
    private String mStartLine;
    /**
     * Headers are never replaced or merged: calling a setter twice, or initHeaders followed by
     * setUpgrade, writes two lines of the same name.
     */
    private final StringBuilder mHeaders = new StringBuilder();

    /**
     * The sender's registration with the receiver.
     */
    public ProtocolRequest initRequestLine() {
        return startLine("POST /connect");
    }

    public ProtocolRequest play() {
        return startLine("POST /play");
    }

    public ProtocolRequest pause() {
        return startLine("POST /pause");
    }

    public ProtocolRequest resume() {
        return startLine("POST /resume");
    }

    public ProtocolRequest stop() {
        return startLine("POST /stop");
    }

    public ProtocolRequest seek() {
        return startLine("POST /seek");
    }

    public ProtocolRequest volume() {
        return startLine("POST /volume");
    }

    public ProtocolRequest setProperty() {
        return startLine("POST /setProperty");
    }

    public ProtocolRequest playbackInfo() {
        return startLine("GET /playbackInfo");
    }

    public ProtocolRequest reverse() {
        return startLine("POST /reverse");
    }

    /**
     * Relevant info handed through to the receiver's apps.
     */
    public ProtocolRequest passthrough() {
        return startLine("POST /passthrough");
    }

    /**
     * Requests share one connection, which stays open between them.
     */
    public ProtocolRequest initHeaders() {
        return header("Connection", "keep-alive");
    }

    public ProtocolRequest setUserAgent(String value) {
        return header("User-Agent", value);
    }

    public ProtocolRequest setContentType(String value) {
        return header("Content-Type", value);
    }

    public ProtocolRequest setContentLength(String value) {
        return header("Content-Length", value);
    }

    public ProtocolRequest setSessionId(String value) {
        return header("X-LeLink-Session-ID", value);
    }

    public ProtocolRequest setUid(String value) {
        return header("X-LeLink-UID", value);
    }

    public ProtocolRequest setDeviceId(String value) {
        return header("X-LeLink-Device-ID", value);
    }

    /**
     * The request's number in its connection.
     */
    public ProtocolRequest setSequence(String value) {
        return header("CSeq", value);
    }

    public ProtocolRequest setPurpose(String value) {
        return header("X-LeLink-Purpose", value);
    }

    /**
     * Asks to turn the connection into the receiver's event channel.
     */
    public ProtocolRequest setUpgrade(String connection) {
        // Upgrade goes in first, then Connection with the caller's value; a null connection leaves
        // only the Upgrade line.
        header("Upgrade", "PTTH/1.0");
        return header("Connection", connection);
    }

    /**
     * The head as text; with end the blank line that ends it follows.
     */
    public String build(boolean end) {
        // Traced for the chain in the overview with end true: "POST /connect
        // HTTP/1.1\r\nConnection: keep-alive\r\nCSeq: 1\r\n\r\n"; with end false the text stops
        // right after "CSeq: 1\r\n".
        StringBuilder text = new StringBuilder();
        if (mStartLine != null) {
            text.append(mStartLine).append("\r\n");
        }
        text.append(mHeaders);
        if (end) {
            text.append("\r\n");
        }
        return text.toString();
    }

    private ProtocolRequest startLine(String requestTarget) {
        // Each call overwrites the previous start line, so the last command chosen wins; the
        // version is always HTTP/1.1.
        mStartLine = requestTarget + " HTTP/1.1";
        return this;
    }

    private ProtocolRequest header(String name, String value) {
        // A null value drops the whole line rather than writing an empty header, so optional
        // values can be passed straight through.
        if (value != null) {
            mHeaders.append(name).append(": ").append(value).append("\r\n");
        }
        return this;
    }
}
