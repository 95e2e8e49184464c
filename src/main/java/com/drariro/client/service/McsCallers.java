/*
 * Keeps per-caller registries of remote data sources and delegates, keyed by caller name. Adding
 * replaces any earlier entry for the same caller, and a lookup returns null when nothing is
 * registered. Removal goes by object rather than by key and compares binders, so it drops every
 * entry whose binder matches, under any caller.
 */
package com.drariro.client.service;

import com.drariro.api.v1.aidl.IMcsDataSource;
import com.drariro.api.v1.aidl.IMcsDelegate;

import java.util.concurrent.ConcurrentHashMap;

public class McsCallers {

    private ConcurrentHashMap<String, IMcsDataSource> mDataSources =
            new ConcurrentHashMap<String, IMcsDataSource>();
    private ConcurrentHashMap<String, IMcsDelegate> mDelegates =
            new ConcurrentHashMap<String, IMcsDelegate>();

    /**
     * add data source.
     * @param caller the caller.
     * @param dataSource IMcsDataSource.
     */
    public void addDataSource(String caller, IMcsDataSource dataSource) {
        synchronized (this) {
            // Remove and put run under the instance lock, so other synchronized methods never see
            // the caller between the two steps.
            mDataSources.remove(caller);
            mDataSources.put(caller, dataSource);
        }
    }

    /**
     * add new delegate.
     * @param caller the caller.
     * @param delegate IMcsDelegate.
     */
    public void addDelegate(String caller, IMcsDelegate delegate) {
        synchronized (this) {
            mDelegates.remove(caller);
            mDelegates.put(caller, delegate);
        }
    }

    /**
     * clear all data source and delegate.
     */
    public void clearAll() {
        // Runs without the instance lock, and the two maps are cleared one after the other rather
        // than together.
        mDataSources.clear();
        mDelegates.clear();
    }

    public IMcsDataSource getDataSource(String caller) {
        synchronized (this) {
            return mDataSources.get(caller);
        }
    }

    /**
     * @return delegate with the caller.
     */
    public IMcsDelegate getDelegate(String caller) {
        synchronized (this) {
            return mDelegates.get(caller);
        }
    }

    /**
     * remove the data source.
     * @param dataSource IMcsDataSource.
     */
    public void removeDataSource(IMcsDataSource dataSource) {
        synchronized (this) {
            // A remote caller's proxy is a new object on every call; its binder stays the same.
            mDataSources.values().removeIf(d -> d.asBinder() == dataSource.asBinder());
        }
    }

    /**
     * remove the delegate
     * @param delegate IMcsDelegate
     */
    public void removeDelegate(IMcsDelegate delegate) {
        synchronized (this) {
            // Compares binders the same way as removeDataSource, so a fresh proxy for the same
            // remote delegate still matches.
            mDelegates.values().removeIf(d -> d.asBinder() == delegate.asBinder());
        }
    }

}
