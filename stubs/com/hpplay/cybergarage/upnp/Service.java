// Stands in for the service of the UPnP library that the sender SDK (com.hpplay) bundles: one
// <service> element of a device description.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.xml.Node;

public class Service {

    private final Node mNode;

    Service(Node node) {
        mNode = node;
    }

    /**
     * The <service> element, with any elements a device adds to it.
     */
    public Node getServiceNode() {
        return mNode;
    }
}
