/*
 * Builds a BrowserManager with the SDK state it needs, reaches its private merge callback by
 * reflection, and records the last device list its listener reported with code 1. Tests feed
 * adapters or BrowserInfo entries into merge. They then read updated through find or await.
 * browserInfo builds an online entry for such feeds.
 */
package com.hpplay.sdk.source.browse.impl;

import android.app.Application;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.ContextHolder;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A BrowserManager as the SDK's service sets it up, entered behind its licence check: the tests
 * hand adapters its merge callback (what its scan would hand them once verified) and read what
 * its listener hears.
 */
class BrowseTestSupport {

    final Application app = RuntimeEnvironment.getApplication();
    final BrowserManager manager;
    final BrowseListener merge;
    /**
     * Volatile and replaced wholesale with a fresh copy. A reading thread therefore always sees a
     * complete list, and find never iterates a list that is being changed.
     */
    volatile List<LelinkServiceInfo> updated = new ArrayList<>();

    BrowseTestSupport() throws Exception {
        Preference.initPreference(app);
        Session.initSession(app);
        ContextHolder.getInstance().init(app);
        manager = new BrowserManager(app);
        manager.setListener((code, services) -> {
            // Other codes are ignored, so updated always holds the last list reported with code 1.
            if (code == 1) {
                updated = new ArrayList<>(services);
            }
        });
        // serviceCallback is private. merge is that same object, so calling it runs the manager's
        // own merge and listener.
        Field callback = BrowserManager.class.getDeclaredField("serviceCallback");
        callback.setAccessible(true);
        merge = (BrowseListener) callback.get(manager);
    }

    /** The listed device of that name, waiting up to timeoutMs for it; null if none came. */
    LelinkServiceInfo await(String name, long timeoutMs) throws InterruptedException {
        // Polls every 20 ms until the deadline. A device that arrives after the last check yields
        // null.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
            LelinkServiceInfo info = find(name);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    LelinkServiceInfo find(String name) {
        for (LelinkServiceInfo info : updated) {
            if (name.equals(info.getName())) {
                return info;
            }
        }
        return null;
    }

    static BrowserInfo browserInfo(int type, String uid, String name, String ip, int port) {
        // Every entry built here is online, since the merge keeps entries that are not online away
        // from the listener.
        BrowserInfo info = new BrowserInfo(type, 1);
        info.setUid(uid);
        info.setName(name);
        info.setIp(ip);
        info.setPort(port);
        info.setOnline(true);
        return info;
    }
}
