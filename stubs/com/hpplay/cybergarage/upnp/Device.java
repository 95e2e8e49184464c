// Stands in for the device of the UPnP library that the sender SDK (com.hpplay) bundles: a root
// device as its description (fetched from the search response's LOCATION) tells it.
package com.hpplay.cybergarage.upnp;

import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;

public class Device {

    private static final String UUID_PREFIX = "uuid:";

    private final Node mNode;
    private String mLocation;
    private SSDPPacket mPacket;

    /**
     * @param node the description's <device> element
     */
    Device(Node node, String location, SSDPPacket packet) {
        mNode = node;
        mLocation = location;
        mPacket = packet;
    }

    /**
     * A device from its description (the root element and its <device>): its url is the root's
     * URLBase, or the LOCATION of the search response that setSSDPPacket gives it.
     */
    public Device(Node root, Node node) {
        this(node, root.getNodeValue("URLBase"), null);
    }

    public String getDeviceType() {
        return mNode.getNodeValue("deviceType");
    }

    public String getUDN() {
        return mNode.getNodeValue("UDN");
    }

    /**
     * The device's own id: its UDN without the "uuid:" prefix.
     */
    public String getUid() {
        String udn = getUDN();
        return udn.startsWith(UUID_PREFIX) ? udn.substring(UUID_PREFIX.length()) : udn;
    }

    public String getFriendlyName() {
        return mNode.getNodeValue("friendlyName");
    }

    public String getManufacture() {
        return mNode.getNodeValue("manufacturer");
    }

    public String getModelName() {
        return mNode.getNodeValue("modelName");
    }

    public String getModelDescription() {
        return mNode.getNodeValue("modelDescription");
    }

    /**
     * The description's url.
     */
    public String getLocation() {
        return mLocation;
    }

    public SSDPPacket getSSDPPacket() {
        return mPacket;
    }

    public void setSSDPPacket(SSDPPacket packet) {
        mPacket = packet;
        if (mLocation == null || mLocation.isEmpty()) {
            mLocation = packet.getHeader("LOCATION");
        }
    }

    public String getManufactureURL() {
        return mNode.getNodeValue("manufacturerURL");
    }

    /**
     * The service of that serviceId or serviceType, or null.
     */
    public Service getService(String name) {
        // Only this device's own serviceList is searched, by exact match, whereas the library's
        // Device also searches its embedded devices.
        Node list = mNode.getNode("serviceList");
        for (int i = 0; list != null && i < list.getNodes().size(); i++) {
            Node service = list.getNodes().get(i);
            if (name.equals(service.getNodeValue("serviceId")) || name.equals(service.getNodeValue("serviceType"))) {
                return new Service(service, mLocation);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getFriendlyName() + " " + getDeviceType() + " " + mLocation;
    }
}
