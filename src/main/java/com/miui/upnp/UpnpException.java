/*
 * A checked exception that carries a message and, when there is one, the throwable that caused it.
 */
package com.miui.upnp;

/**
 * A UPnP request that could not be made or that the device refused.
 */
public class UpnpException extends Exception {

    public UpnpException(String message) {
        super(message);
    }

    public UpnpException(String message, Throwable cause) {
        super(message, cause);
    }
}
