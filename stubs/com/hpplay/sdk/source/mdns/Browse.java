// Stands in for the mDNS library that the sender SDK (com.hpplay) bundles, its Browse class: a
// small replacement that hands on to the served org.jmdns:jmdns. It browses on the loopback
// interface, since every device this build meets is a stand-in on this machine.
package com.hpplay.sdk.source.mdns;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Browses one DNS-SD service type and reports each resolved instance.
 */
public class Browse {

    private final String mType;
    private JmDNS mJmDNS;

    public Browse(String type) {
        mType = type;
    }

    public void start(final DNSSDListener listener) throws IOException {
        mJmDNS = JmDNS.create(InetAddress.getLoopbackAddress());
        mJmDNS.addServiceListener(mType, new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                event.getDNS().requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                listener.serviceRemoved(Browse.this, new ServiceInstance(event.getInfo()));
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                listener.serviceDiscovered(Browse.this, new ServiceInstance(event.getInfo()));
            }
        });
    }

    public void close() throws IOException {
        if (mJmDNS != null) {
            mJmDNS.close();
            mJmDNS = null;
        }
    }
}
