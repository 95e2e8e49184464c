/*
 * Simulates multicast service discovery inside the JVM. Tests announce and withdraw services in a
 * static table, and every discovery the app starts through NsdManager is told about matching
 * services, both those already announced and those announced later. Found and lost callbacks go
 * through the executor the app passed in and carry only the name and type; resolveService later
 * looks up the full record by type and name. Both tables are static and concurrent because tests
 * call in from the test thread while callbacks run elsewhere. reset empties them.
 */
package com.drariro.host;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Stands in for the host's network service discovery on a loopback network: Robolectric's
 * NsdManager records discoveries but reports no services, so this one reports what stand-ins
 * announce to the discoveries of that type and resolves it to 127.0.0.1.
 */
@Implements(NsdManager.class)
public class ShadowLoopbackNsdManager extends ShadowNsdManager {
    // Announced services by type + name; types compare without the trailing dot NSD may add.
    private static final Map<String, NsdServiceInfo> sAnnounced = new ConcurrentHashMap<>();
    /**
     * Each running discovery's listener, mapped to the type it asked for and the executor its
     * callbacks must use.
     */
    private static final Map<NsdManager.DiscoveryListener, Discovery> sDiscoveries =
            new ConcurrentHashMap<>();

    /**
     * The type is kept as the app spelled it, so reports echo that exact spelling.
     */
    private static final class Discovery {
        final String mType;
        final Executor mExecutor;

        Discovery(String type, Executor executor) {
            mType = type;
            mExecutor = executor;
        }
    }

    /** A service on the network, announced with its TXT record, as a device would. */
    public static void announce(String name, String type, int port, Map<String, String> txt) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setPort(port);
        info.setHost(InetAddress.getLoopbackAddress());
        for (Map.Entry<String, String> entry : txt.entrySet()) {
            // TXT entries become attributes, which are returned by the resolve and not by
            // discovery.
            info.setAttribute(entry.getKey(), entry.getValue());
        }
        // Announcing the same type and name again replaces the earlier record.
        sAnnounced.put(key(type, name), info);
        for (Map.Entry<NsdManager.DiscoveryListener, Discovery> entry : sDiscoveries.entrySet()) {
            // Every running discovery is offered the service; report drops those of another type.
            report(entry.getKey(), entry.getValue(), info, true);
        }
    }

    /** The service leaves the network (its goodbye packet). */
    public static void withdraw(String name, String type) {
        NsdServiceInfo info = sAnnounced.remove(key(type, name));
        if (info == null) {
            // Withdrawing an unknown service sends no lost callback.
            return;
        }
        for (Map.Entry<NsdManager.DiscoveryListener, Discovery> entry : sDiscoveries.entrySet()) {
            report(entry.getKey(), entry.getValue(), info, false);
        }
    }

    @Resetter
    public static void reset() {
        // Also clears Robolectric's own record of discoveries.
        ShadowNsdManager.reset();
        sAnnounced.clear();
        sDiscoveries.clear();
    }

    /**
     * Only the overload that takes a Network and an Executor is replaced, and only from API 33.
     */
    @Implementation(minSdk = 33)
    @Override
    protected void discoverServices(String serviceType, int protocolType, Network network,
            Executor executor, NsdManager.DiscoveryListener listener) {
        // Calls super first so Robolectric's own record of the discovery is kept.
        super.discoverServices(serviceType, protocolType, network, executor, listener);
        Discovery discovery = new Discovery(serviceType, executor);
        sDiscoveries.put(listener, discovery);
        // Replays earlier announcements, so a service announced before discovery began is still
        // found.
        for (NsdServiceInfo info : sAnnounced.values()) {
            report(listener, discovery, info, true);
        }
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        // Removed before super, so no later announce or withdraw reports to a stopped listener.
        sDiscoveries.remove(listener);
        super.stopServiceDiscovery(listener);
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        // Unlike discovery, the resolve answers at once on the caller's thread.
        NsdServiceInfo info = sAnnounced.get(key(serviceInfo.getServiceType(), serviceInfo.getServiceName()));
        if (info == null) {
            // A withdrawn or never-announced service fails to resolve.
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
        } else {
            listener.onServiceResolved(info);
        }
    }

    private static void report(NsdManager.DiscoveryListener listener, Discovery discovery,
            NsdServiceInfo info, boolean found) {
        // Compares types only, using an empty name: "_x._tcp." and "_x._tcp" both give "_x._tcp/".
        if (!key(discovery.mType, "").equals(key(info.getServiceType(), ""))) {
            return;
        }
        // Discovery reports name and type only; the address comes with the resolve.
        NsdServiceInfo bare = new NsdServiceInfo();
        bare.setServiceName(info.getServiceName());
        bare.setServiceType(discovery.mType);
        // Delivered through the app's executor, never directly on the thread that announced.
        discovery.mExecutor.execute(() -> {
            if (found) {
                listener.onServiceFound(bare);
            } else {
                listener.onServiceLost(bare);
            }
        });
    }

    private static String key(String type, String name) {
        // Strips a single trailing dot only.
        String bare = type.endsWith(".") ? type.substring(0, type.length() - 1) : type;
        return bare + "/" + name;
    }
}
