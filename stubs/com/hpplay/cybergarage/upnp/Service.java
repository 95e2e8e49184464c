// Stands in for the service of the UPnP library that the sender SDK (com.hpplay) bundles: one
// <service> element of a device description, and the SOAP actions posted to its control url.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.xml.Node;

import java.net.MalformedURLException;
import java.net.URL;

public class Service {

    private final Node mNode;
    private final String mLocation;

    /**
     * @param location the description's url, which relative urls of the service resolve against
     */
    Service(Node node, String location) {
        mNode = node;
        mLocation = location;
    }

    /**
     * The <service> element, with any elements a device adds to it.
     */
    public Node getServiceNode() {
        return mNode;
    }

    public String getServiceType() {
        return mNode.getNodeValue("serviceType");
    }

    /**
     * The control url, absolute.
     */
    public String getControlURL() {
        String url = mNode.getNodeValue("controlURL");
        try {
            return mLocation == null ? url : new URL(new URL(mLocation), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public Action getAction(String name) {
        return new Action(this, name);
    }
}
