/*
 * Checks how the service keeps track of each caller. One test drives scans over the binder and
 * counts the protocol manager's stop logs. The other uses McsCallers directly: it adds local
 * objects, then removes them through separate proxy objects that share the same binder. Because
 * the proxy handed to remove is neither the same object as the one added nor equal to it, removal
 * can only succeed by matching the IBinder.
 */
package com.drariro.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.drariro.McsClient;
import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsDataSource;
import com.drariro.api.v1.aidl.IMcsDelegate;
import com.drariro.client.service.McsCallers;
import com.drariro.host.Phone;
import com.drariro.host.ShadowLoopbackNsdManager;
import com.drariro.host.ShadowWifiDisplayHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

/** Mcs keeps what each caller asked for, and undoes only that caller's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLoopbackNsdManager.class, ShadowWifiDisplayHost.class})
public class McsCallerRecordsTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void aCallersStopKeepsTheScansOthersStillNeed() throws Exception {
        IMcs mcs = McsClient.bind();
        // Consent comes before Wi-Fi here, so the service's own content scan is already running
        // when the caller's scans start.
        Phone.agreePrivacy();
        Phone.connectWifi();
        mcs.startWifiDisplayScan();
        // A stop right after a start should log exactly one stop of that scan.
        mcs.stopWifiDisplayScan();
        assertEquals(1, Phone.logged("ML::ProtocolManager", "stop scan miracast"));
        mcs.startWifiDisplayScan();
        // Dismissing the scan list should also stop the Wi-Fi display scan this caller started,
        // giving the second stop log.
        mcs.dismissScanList();
        assertEquals(2, Phone.logged("ML::ProtocolManager", "stop scan miracast"));
        // The content scan Mcs runs for itself goes on through both.
        assertEquals(0, Phone.logged("ML::ProtocolManager", "stop scan dlna"));
    }

    @Test
    public void unsetMatchesTheCallersObjectsByBinder() {
        // Built directly, with no bound service, so only its bookkeeping is tested.
        McsCallers callers = new McsCallers();
        // Each object gets its own fresh Binder from asBinder, and that binder is the only thing
        // its proxy shares with it.
        IMcsDelegate delegate = new IMcsDelegate.Default() {
            private final IBinder mBinder = new Binder();

            @Override
            public IBinder asBinder() {
                return mBinder;
            }
        };
        callers.addDelegate("app", delegate);
        // The proxy's equals and hashCode work by identity, so only a comparison of asBinder
        // results can match it to the stored delegate.
        callers.removeDelegate(remoteView(IMcsDelegate.class, delegate));
        // A null under "app" shows the entry added for that caller was removed.
        assertNull(callers.getDelegate("app"));
        IMcsDataSource dataSource = new IMcsDataSource.Default() {
            private final IBinder mBinder = new Binder();

            @Override
            public IBinder asBinder() {
                return mBinder;
            }
        };
        callers.addDataSource("app", dataSource);
        // Same check for data sources, using a different binder.
        callers.removeDataSource(remoteView(IMcsDataSource.class, dataSource));
        assertNull(callers.getDataSource("app"));
    }

    /** What a remote caller's unset hands over: a new proxy object on the same binder. */
    private static <T extends IInterface> T remoteView(Class<T> type, T local) {
        // The local object's binder is captured once so the proxy always returns that same
        // instance.
        IBinder binder = local.asBinder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "equals":
                            // Equal only to itself, just as a fresh proxy is, so equals can never
                            // match the local object.
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            // Every other interface method answers null; java.lang.reflect.Proxy
                            // throws NullPointerException if such a method has a primitive return
                            // type.
                            return null;
                    }
                }));
    }
}
