/*
 * Keeps at most one active Client, keyed by caller name, in a lazily created process-wide
 * instance. Adding a client first disconnects and drops every existing one, so a new caller always
 * replaces the previous connection. clear disconnects everything, while remove only drops the map
 * entry and does not disconnect.
 */
package com.drariro.client.service;

import android.util.Log;

import com.drariro.client.service.factory.Client;

import java.util.concurrent.ConcurrentHashMap;

public class McsCallerClientList extends Object {
    private static final String TAG = "McsCallerClientList";

    private static McsCallerClientList instance;
    private static Object classLock = McsCallerClientList.class;

    private ConcurrentHashMap<String, Client> mClients = new ConcurrentHashMap<String, Client>();

    private McsCallerClientList() {
        Log.d(TAG, "McsCallerClientList");
    }

    public static McsCallerClientList getInstance() {
        // Creation runs under the class lock, so concurrent first calls still create only one
        // instance.
        synchronized (classLock) {
            if (instance == null) {
                instance = new McsCallerClientList();
            }
            return instance;
        }
    }

    public void add(String caller, Client client) {
        // Locking the map makes the disconnect, clear and put sequence atomic with get and remove,
        // which the concurrent map alone would not give.
        synchronized (mClients) {
            // remove existed clients
            for (Client existedClient : mClients.values()) {
                existedClient.disconnect();
            }

            mClients.clear();
            mClients.put(caller, client);
        }
    }

    public void clear() {
        synchronized (mClients) {
            for (Client existedClient : mClients.values()) {
                existedClient.disconnect();
            }
            mClients.clear();
        }
    }

    public Client get(String caller) {
        synchronized (mClients) {
            return mClients.get(caller);
        }
    }

    public void remove(String caller) {
        synchronized (mClients) {
            // McsCallerClientListener calls this after a disconnect or a failed connect, when the
            // client is already gone.
            mClients.remove(caller);
        }
    }
}
