// Stands in for the service instance of the mDNS library that the sender SDK (com.hpplay)
// bundles, over a jmdns ServiceInfo (see Browse).
package com.hpplay.sdk.source.mdns;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

public class ServiceInstance {

    private final ServiceInfo mInfo;

    ServiceInstance(ServiceInfo info) {
        mInfo = info;
    }

    public Name getName() {
        return new Name(mInfo.getName());
    }

    public InetAddress[] getAddresses() {
        return mInfo.getInetAddresses();
    }

    /**
     * The TXT pairs; null while the record has not come.
     */
    public Map<String, String> getTextAttributes() {
        Enumeration<String> names = mInfo.getPropertyNames();
        if (!names.hasMoreElements()) {
            return null;
        }
        Map<String, String> attributes = new HashMap<>();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            attributes.put(name, mInfo.getPropertyString(name));
        }
        return attributes;
    }

    @Override
    public String toString() {
        return mInfo.getQualifiedName();
    }

    /**
     * The instance part of a service name ("Living room TV" of
     * "Living room TV._leboremote._tcp.local.").
     */
    public static class Name {
        private final String mInstance;

        Name(String instance) {
            mInstance = instance;
        }

        public String getInstance() {
            return mInstance;
        }
    }
}
