/*
 * Callback for service discovery: found and removed service instances, received DNS messages and
 * exceptions, each with a source object.
 */
package com.hpplay.sdk.source.mdns;

import com.hpplay.sdk.source.mdns.xbill.dns.Message;

public interface DNSSDListener {
    void handleException(Object obj, Exception exc);

    void receiveMessage(Object obj, Message message);

    void serviceDiscovered(Object obj, ServiceInstance serviceInstance);

    void serviceRemoved(Object obj, ServiceInstance serviceInstance);
}
