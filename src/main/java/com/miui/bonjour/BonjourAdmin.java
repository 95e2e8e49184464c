/*
 * Wraps the platform NsdManager behind one shared instance. start must run first: it fetches the
 * manager, and registering or discovering does nothing while the manager is null. Each discovered
 * type gets its own discovery listener; found services wait in a queue, resolveNext resolves them
 * one at a time, and onResolved turns each result into a BonjourServiceInfoImpl, records it and
 * reports it, while onLost drops queued and recorded entries and reports the loss. The maps, the
 * queue and the resolving flag are guarded by this object's monitor, since NSD calls back on its
 * own threads, and the listener is always called after that monitor is released.
 */
package com.miui.bonjour;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.RemoteException;
import android.util.Pair;

import com.drariro.airkan.protocol.open.miracast.AirkanClientManager;
import com.drariro.api.v1.aidl.IMcsOpenMiracastListener;
import com.drariro.client.service.DrariRoApiCallback;
import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.Log;
import com.drariro.worker.DrariRoExecutors;
import com.miui.bonjour.impl.getter.ExtraInfoGetter;
import com.miui.bonjour.impl.getter.ExtraInfoGetterFactory;
import com.miui.bonjour.impl.setter.ExtraInfoSetter;
import com.miui.bonjour.impl.setter.ExtraInfoSetterFactory;
import com.miui.bonjour.serviceinfo.BonjourServiceInfo;
import com.miui.bonjour.serviceinfo.impl.BonjourServiceInfoImpl;
import com.miui.wifidisplay.WifiDisplayAdmin;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Bonjour over the host's network service discovery: each found service is resolved and handed
 * to the listener with its address and TXT properties. Also asks an AirKan TV to open its
 * Miracast sink before connecting to it as a Wi-Fi Display.
 */
public class BonjourAdmin implements Bonjour {
    private static final String TAG = "ML::BonjourAdmin";

    /**
     * Created eagerly; all callers share this instance and its maps.
     */
    private static final BonjourAdmin sInstance = new BonjourAdmin();

    /**
     * Set only by start and never cleared, so once non-null it stays usable for unregistering and
     * stopping.
     */
    private NsdManager mNsdManager;
    /**
     * Read once into a local before each call, so a listener swapped midway is not half used.
     */
    private volatile BonjourListener mListener;
    /**
     * Checked for null before use; with none, resolved services keep the empty property map of
     * BonjourServiceInfoImpl.
     */
    private final ExtraInfoGetter mExtraInfoGetter = ExtraInfoGetterFactory.create();
    /**
     * One discovery per service type; an entry also marks its type as still wanted, which
     * onResolved checks before reporting.
     */
    private final Map<String, NsdManager.DiscoveryListener> mDiscoveries = new HashMap<>();
    // Keyed by type + name: a lost service comes without the address the listener needs.
    private final Map<String, BonjourServiceInfo> mFound = new HashMap<>();
    // NSD resolves one service at a time before API 34, so found services wait their turn.
    private final LinkedList<Pair<String, NsdServiceInfo>> mResolveQueue = new LinkedList<>();
    /**
     * True from the resolve request until its success or failure callback, so only one resolve is
     * ever outstanding.
     */
    private boolean mResolving;
    /**
     * Keyed by the info object as its equals defines; BonjourServiceInfoImpl keeps identity, so a
     * new object with the same fields registers again.
     */
    private final Map<BonjourServiceInfo, NsdManager.RegistrationListener> mRegistrations =
            new HashMap<>();

    public static BonjourAdmin getInstance() {
        return sInstance;
    }

    @Override
    public void setListener(BonjourListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        // A missing application context leaves the manager null, start reports failure, and a
        // later start tries again.
        if (mNsdManager == null) {
            Context context = DrariRoApplication.getAppContext();
            if (context != null) {
                mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
            }
        }
        Log.i(TAG, "start: " + (mNsdManager != null));
        BonjourListener listener = mListener;
        if (listener != null) {
            if (mNsdManager != null) {
                listener.onStarted();
            } else {
                listener.onStartFailed();
            }
        }
    }

    @Override
    public void stop() {
        // Only discoveries end; registered services stay announced until unregisterService.
        stopAllDiscovery();
        BonjourListener listener = mListener;
        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public synchronized void registerService(BonjourServiceInfo serviceInfo) {
        // A second registration of the same info is ignored while the first is held.
        if (mNsdManager == null || mRegistrations.containsKey(serviceInfo)) {
            return;
        }
        NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
        nsdServiceInfo.setServiceName(serviceInfo.getName());
        nsdServiceInfo.setServiceType(serviceInfo.getType());
        nsdServiceInfo.setPort(serviceInfo.getPort());
        ExtraInfoSetter setter = ExtraInfoSetterFactory.create();
        // Without a setter, or when it fails, the service is still registered, just with no TXT
        // data.
        if (setter != null) {
            setter.set(nsdServiceInfo, serviceInfo.getProperties());
        }
        NsdManager.RegistrationListener registration = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "register failed: " + errorCode);
                synchronized (BonjourAdmin.this) {
                    // Removes only if the entry still maps to this listener, so a newer
                    // registration of the same info survives.
                    mRegistrations.remove(serviceInfo, this);
                }
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "unregister failed: " + errorCode);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                Log.i(TAG, "registered: " + info.getServiceName());
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
                Log.i(TAG, "unregistered: " + info.getServiceName());
            }
        };
        // Stored before the request so the failure callback, which waits on this monitor, always
        // finds it.
        mRegistrations.put(serviceInfo, registration);
        mNsdManager.registerService(nsdServiceInfo, NsdManager.PROTOCOL_DNS_SD, registration);
    }

    @Override
    public synchronized void unregisterService(BonjourServiceInfo serviceInfo) {
        NsdManager.RegistrationListener registration = mRegistrations.remove(serviceInfo);
        // An info that was never registered, or whose registration failed, is ignored.
        if (registration != null) {
            mNsdManager.unregisterService(registration);
        }
    }

    @Override
    public synchronized void startDiscovery(final String type) {
        // A type already being discovered is ignored until its discovery fails or stopAllDiscovery
        // runs.
        if (mNsdManager == null || mDiscoveries.containsKey(type)) {
            return;
        }
        NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "discovery failed: " + serviceType + ", " + errorCode);
                synchronized (BonjourAdmin.this) {
                    // Two-argument remove, as for registrations, so a later discovery of the same
                    // type is kept.
                    mDiscoveries.remove(type, this);
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "stop discovery failed: " + serviceType + ", " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.i(TAG, "discovery started: " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "discovery stopped: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                synchronized (BonjourAdmin.this) {
                    // Queued rather than resolved here; resolveNext starts it only when no other
                    // resolve is in flight.
                    mResolveQueue.add(Pair.create(type, serviceInfo));
                    resolveNext();
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                onLost(type, serviceInfo);
            }
        };
        mDiscoveries.put(type, discovery);
        mNsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    @Override
    public synchronized void stopAllDiscovery() {
        // Each stop is tried on its own, so one refused listener does not keep the rest running.
        for (NsdManager.DiscoveryListener discovery : mDiscoveries.values()) {
            try {
                mNsdManager.stopServiceDiscovery(discovery);
            } catch (IllegalArgumentException e) {
                // NSD refuses a discovery it has already dropped.
                Log.w(TAG, "stop discovery: " + e.getMessage());
            }
        }
        mDiscoveries.clear();
        // Recorded services are dropped without any onServiceLost call.
        mFound.clear();
        // A resolve already in flight still completes, but onResolved reports nothing because its
        // type is gone from mDiscoveries.
        mResolveQueue.clear();
    }

    public void connect(BonjourServiceInfo serviceInfo) {
        // A service whose TXT lacks either MAC passes null for it.
        connect(serviceInfo.getName(), serviceInfo.getIp(),
                serviceInfo.getProperties().get("p2pMac"), serviceInfo.getProperties().get("wifiMac"));
    }

    /**
     * Asks the TV over its remote-controller port to open its Miracast sink, then connects to it
     * as a Wi-Fi Display. The outcome of the request goes to the caller of Mcs.startTvMiracast.
     */
    public void connect(final String name, final String ip, final String p2pMac, final String wifiMac) {
        Log.p(TAG, "connect: name=" + name, "ip=" + ip + ", p2pMac=" + p2pMac + ", wifiMac=" + wifiMac);
        final AirkanClientManager manager = AirkanClientManager.sharedInstance();
        // The Miracast request is sent only from onInitReady, after the manager has finished
        // initializing.
        manager.init(DrariRoApplication.getAppContext(), new AirkanClientManager.OnInitCallback() {
            @Override
            public void onInitReady() {
                manager.startMiracast(ip, new AirkanClientManager.OnResultCallback() {
                    @Override
                    public void onResult(boolean bSuccess, final int errorCode) {
                        Log.i(TAG, "open tv miracast: success=" + bSuccess + ", code=" + errorCode);
                        // The open-Miracast listener may be absent; a RemoteException from it is
                        // logged so the connect or failure report below still runs.
                        IMcsOpenMiracastListener listener =
                                DrariRoApiCallback.getInstance().getMiracastOpenCallback();
                        if (listener != null) {
                            try {
                                listener.onResult(bSuccess, errorCode);
                            } catch (RemoteException e) {
                                Log.e(TAG, "open miracast callback error: " + e.getMessage());
                            }
                        }
                        if (bSuccess) {
                            // Only a TV that accepted the request is connected as a Wi-Fi Display,
                            // by name and both MACs.
                            WifiDisplayAdmin.getInstance().connect(name, p2pMac, wifiMac);
                        } else {
                            // Reported the way a Wi-Fi Display connect that finds no sink is.
                            DrariRoExecutors.executeMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The failure device is keyed by the p2p MAC and posted to the
                                    // main thread, where the cast manager gets it with the
                                    // request's error code.
                                    DrariRoDevice device = new DrariRoDevice(p2pMac, DeviceType.MIRACAST);
                                    device.setP2pMac(p2pMac);
                                    DrariRoCastManager.getInstance().onFail(device, errorCode);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    private void resolveNext() {
        // Callers hold this monitor; the flag and the empty check keep a second resolve from
        // starting.
        if (mResolving || mResolveQueue.isEmpty()) {
            return;
        }
        // Takes the oldest found service, so resolves run in discovery order.
        final Pair<String, NsdServiceInfo> next = mResolveQueue.poll();
        mResolving = true;
        mNsdManager.resolveService(next.second, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.w(TAG, "resolve failed: " + serviceInfo.getServiceName() + ", " + errorCode);
                // A failed resolve still goes through onResolved with null so the flag is cleared
                // and the queue moves on.
                onResolved(next.first, null);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                onResolved(next.first, serviceInfo);
            }
        });
    }

    private void onResolved(String type, NsdServiceInfo resolved) {
        BonjourServiceInfoImpl info = null;
        synchronized (this) {
            mResolving = false;
            // A result without a host address counts as a failure and is not recorded.
            InetAddress host = resolved == null ? null : resolved.getHost();
            // A discovery stopped while the resolve ran reports nothing more.
            if (host != null && mDiscoveries.containsKey(type)) {
                info = new BonjourServiceInfoImpl();
                info.setName(resolved.getServiceName());
                // The type asked for, which the listener matches; NSD may drop the trailing dot.
                info.setType(type);
                info.setIp(host.getHostAddress());
                info.setPort(resolved.getPort());
                if (mExtraInfoGetter != null) {
                    info.setProperties(mExtraInfoGetter.get(resolved));
                }
                // Example: type _x._tcp. and name TV give key _x._tcp.TV; a later result under the
                // same key replaces the earlier one.
                mFound.put(type + resolved.getServiceName(), info);
            }
            // The next resolve is requested before this result is reported, still under the
            // monitor.
            resolveNext();
        }
        // Called outside the monitor, so NSD callbacks on other threads do not wait while the
        // listener runs.
        BonjourListener listener = mListener;
        if (info != null && listener != null) {
            Log.p(TAG, "found: " + info.getName(), info.toString());
            listener.onServiceFound(info);
        }
    }

    private void onLost(String type, NsdServiceInfo lost) {
        BonjourServiceInfo info;
        synchronized (this) {
            // Queued entries of the same type and name are dropped, so a service lost before its
            // turn is never resolved or reported.
            Iterator<Pair<String, NsdServiceInfo>> it = mResolveQueue.iterator();
            while (it.hasNext()) {
                Pair<String, NsdServiceInfo> pending = it.next();
                if (pending.first.equals(type)
                        && pending.second.getServiceName().equals(lost.getServiceName())) {
                    it.remove();
                }
            }
            // Only a service that was reported found gets an onServiceLost; one never resolved is
            // lost silently.
            info = mFound.remove(type + lost.getServiceName());
        }
        BonjourListener listener = mListener;
        if (info != null && listener != null) {
            Log.p(TAG, "lost: " + info.getName(), info.toString());
            listener.onServiceLost(info);
        }
    }
}
