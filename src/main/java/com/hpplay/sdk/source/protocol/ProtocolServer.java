package com.hpplay.sdk.source.protocol;

import com.hpplay.sdk.source.api.AudioStateListener;

/**
 * The server that receivers open the mirror audio channel to. It belongs to the mirror part,
 * which is not in the build yet; this build never makes one (DeviceModeChecker), and these
 * members only let the SDK service compile.
 */
public class ProtocolServer {

    public ProtocolServer(AudioStateListener listener, boolean encrypt) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void release() {
    }
}
