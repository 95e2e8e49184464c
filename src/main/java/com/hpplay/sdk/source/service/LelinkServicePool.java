/*
 * Process-wide registry of connected services. It is created once by init and fetched with
 * getInstance, which throws until init has run. Entries live in a CopyOnWriteArrayList, so loops
 * can remove items while iterating, and add and remove also lock on the pool. Two services count
 * as the same device by uid, or else by name plus IP; adding a service stops and replaces the
 * matching entry.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LelinkServicePool {

    private static LelinkServicePool instance;
    private Context context;
    private static final String TAG = "LelinkServicePool";
    private List<LelinkService> services;


    private LelinkServicePool(Context c) {
        context = c;
        services = new CopyOnWriteArrayList<>();
    }


    /**
     * The first call wins; contexts passed to later calls are ignored.
     */
    public static void init(Context c) {
        synchronized (LelinkServicePool.class) {
            if (instance == null) {
                instance = new LelinkServicePool(c);
            }
        }
    }

    public static LelinkServicePool getInstance() {
        synchronized (LelinkServicePool.class) {
            if (instance == null) {
                throw new NullPointerException("must call after init");
            }
            return instance;
        }
    }

    public Context getContext() {
        if (context != null) {
            return context;
        } else {
            throw new NullPointerException("must call after init");
        }
    }

    /**
     * Linear scan returning the first entry that matches by uid or by name plus IP; entries whose
     * info is null fail inside isSameService and are skipped.
     */
    public LelinkService findService(LelinkServiceInfo info) {
        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                boolean b = isSameService(services.get(i).getServiceInfo(), info, false);
                if (b) {
                    return services.get(i);
                }
            }
        }
        return null;
    }

    public void addService(LelinkService s) {
        synchronized (this) {
            LogBridge.logInfo(TAG, "setLelinkService");
            // A service without device info is never stored.
            if (s.getServiceInfo() == null) {
                return;
            }
            if (services.size() > 0) {
                boolean found = false;
                for (LelinkService service : services) {
                    if (service.getServiceInfo() == null || s.getServiceInfo() == null) {
                        continue;
                    }
                    // The old service is stopped first. Its stop re-enters removeService under
                    // this same lock (Java locks are re-entrant), so the entry may already be gone
                    // and the remove below then changes nothing.
                    boolean b = isSameService(service.getServiceInfo(), s.getServiceInfo(), false);
                    if (b) {
                        found = true;
                        service.stop();
                        // Removing during the loop is allowed because the iterator reads a
                        // snapshot of the list.
                        services.remove(service);
                        services.add(s);
                        break;
                    } else {
                        // only one internet (protocol type 4) service is kept at a time
                        if (s.getProtocolType() == 4 && service.getProtocolType() == 4) {
                            service.stop();
                            services.remove(service);
                        }
                    }
                }
                if (!found) {
                    services.add(s);
                }
                return;
            } else {
                services.add(s);
            }
        }
    }

    /**
     * A uid match wins when both uids are non-null; otherwise both name and IP must be equal, and
     * TextUtils.equals treats two nulls as equal. Example: same uid, different IP gives true. A
     * null argument throws inside the try and yields false.
     */
    public boolean isSameService(LelinkServiceInfo target, LelinkServiceInfo origin, boolean compareName) {
        try {
            if (target.getUid() != null && origin.getUid() != null && TextUtils.equals(target.getUid(), origin.getUid())) {
                return true;
            }
            return TextUtils.equals(target.getName(), origin.getName()) && (TextUtils.equals(target.getIp(), origin.getIp()));
        } catch (Exception e) {
            LogBridge.logException(TAG, e);
        }
        return false;
    }

    /**
     * Matches on session id and removes the first hit only.
     */
    public boolean removeService(LelinkService lelinkService) {
        synchronized (this) {
            if (services != null) {
                for (LelinkService s : services) {
                    boolean b = TextUtils.equals(s.getSessionId(), lelinkService.getSessionId());
                    if (b) {
                        services.remove(s);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<LelinkService> getServices() {
        synchronized (this) {
            return services;
        }
    }
}
