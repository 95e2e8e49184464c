// Stands in for the event listener of the UPnP library that the sender SDK (com.hpplay) bundles:
// it hears a state variable's new value from a service's event.
package com.hpplay.cybergarage.upnp.event;

public interface EventListener {
    void eventNotifyReceived(String uuid, long seq, String varName, String value);
}
