/*
 * Builds one SDK service per test under Robolectric, binds it as an app would, and registers
 * listeners that turn each callback of interest into a string in the shared heard list. Tests poll
 * that list with await. await also drives the SDK, because it idles the main looper with its clock
 * running, so posted and delayed work runs. It returns once the condition holds or ten seconds of
 * wall time have passed. receiver builds the LelinkServiceInfo values that tests connect to, and
 * deadPort gives ports for the failure paths.
 */
package com.hpplay.sdk.source.process;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hpplay.sdk.source.ConnectStatusCallback;
import com.hpplay.sdk.source.LelinkPlayListener;
import com.hpplay.sdk.source.SDKInterface;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's service as the app binds it, started with the app's placeholder key (the cloud's
 * refusal does not touch the push side), with a play listener and a connect listener that note
 * what they hear: "start", "pause", "stop", "position duration/position" (once each), "error what/extra",
 * "connect", "disconnect what/extra".
 */
class PushTestSupport {

    /**
     * The binder interface the tests call, taken from the service's onBind.
     */
    final SDKInterface sdk;
    /**
     * A CopyOnWriteArrayList, because callbacks may append from SDK threads while the test thread
     * reads or clears the list.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    PushTestSupport() throws Exception {
        // create() runs onCreate before onBind, matching the order of a real bind.
        LelinkSdkService service = Robolectric.buildService(LelinkSdkService.class).create().get();
        sdk = SDKInterface.Stub.asInterface(service.onBind(new Intent()));
        sdk.initSdkWithUserId("app-key", "app-secret", "", "", "");
        sdk.setLelinkPlayListenerListener(new LelinkPlayListener.Stub() {
            @Override
            public void onStart() {
                heard.add("start");
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onPause() {
                heard.add("pause");
            }

            @Override
            public void onCompletion() {
                heard.add("completion");
            }

            @Override
            public void onStop() {
                heard.add("stop");
            }

            @Override
            public void onError(int what, int extra) {
                heard.add("error " + what + "/" + extra);
            }

            @Override
            public void onInfo(int what, int extra) {
            }

            @Override
            public void onSeekComplete(int position) {
            }

            // Position updates repeat during playback, but each distinct pair is kept once, so two
            // updates of 120/30 leave a single "position 120/30".
            @Override
            public void onPositionUpdate(long duration, long position) {
                String update = "position " + duration + "/" + position;
                if (!heard.contains(update)) {
                    heard.add(update);
                }
            }

            @Override
            public void onVolumeChanged(float percent) {
            }

            @Override
            public void onInfo2(int what, String extra) {
            }
        });
        sdk.setConnectStatusListener(new ConnectStatusCallback.Stub() {
            @Override
            public void onConnect(LelinkServiceInfo serviceInfo, int extra) {
                heard.add("connect");
            }

            @Override
            public void onDisconnect(LelinkServiceInfo serviceInfo, int what, int extra) {
                // Recorded as a what/extra pair, the same form onError uses, so tests can match
                // exact codes.
                heard.add("disconnect " + what + "/" + extra);
            }
        });
    }

    /**
     * A receiver as the browse lists it, with one browse entry of that type and its TXT pairs.
     */
    static LelinkServiceInfo receiver(String name, String uid, int type, String... txt) {
        // Every entry gets loopback as its ip, so all connects go to servers on this machine.
        BrowserInfo browserInfo = new BrowserInfo(type, 1);
        browserInfo.setName(name);
        browserInfo.setUid(uid);
        browserInfo.setIp("127.0.0.1");
        Map<String, String> extras = new HashMap<>();
        // Arguments are read in key/value pairs, and a trailing key with no value is dropped; for
        // example ("vv", "2", "htv") yields only vv=2.
        for (int i = 0; i + 1 < txt.length; i += 2) {
            extras.put(txt[i], txt[i + 1]);
        }
        browserInfo.setExtras(extras);
        LelinkServiceInfo info = new LelinkServiceInfo();
        // The entry is stored under its type, so callers can fetch it with
        // getBrowserInfos().get(type) and merge it into another info.
        info.updateByBroserInfo(1, browserInfo);
        return info;
    }

    /**
     * A port on this machine that nothing listens on.
     */
    static int deadPort() throws java.io.IOException {
        // Port 0 lets the system pick a free port, and the socket closes on return, leaving
        // nothing listening there.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds (at most 10 s).
     */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // Each 10 ms round advances the looper's clock by 100 ms, so delayed SDK work runs well
        // ahead of real time. About 100 rounds cover ten seconds of looper time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
        }
        // Returning false lets the caller's assertTrue fail with its own message, which lists what
        // was heard.
        return false;
    }
}
