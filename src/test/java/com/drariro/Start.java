/*
 * Runs the whole program once under Robolectric and prints what a client sees, as a scripted walk
 * rather than a set of assertions. It boots the application and starts the local AirKan TV, DLNA
 * renderer and Lelink cloud. It then binds Mcs and registers a device listener, delegate and data
 * source. A fixed sequence follows: the picker's consent request, a DLNA video cast, a Wi-Fi drop
 * and return, an AirKan cast with a TV mirror request, a refused Lelink mirror, and finally reads
 * of the two content providers. Later steps wait on shared singletons such as DeviceManager and
 * DrariRoCastManager, so the steps must run in this order.
 */
package com.drariro;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsDataSource;
import com.drariro.api.v1.aidl.IMcsDelegate;
import com.drariro.api.v1.aidl.IMcsDeviceListener;
import com.drariro.api.v1.aidl.IMcsOpenMiracastListener;
import com.drariro.api.v1.aidl.IMcsScanListCallback;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.device.DeviceListPresenter;
import com.drariro.host.Await;
import com.drariro.host.Phone;
import com.drariro.host.ShadowLoopbackNsdManager;
import com.drariro.host.ShadowWifiDisplayHost;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.permission.ScreenCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import standin.AirKanTv;
import standin.dlna.DlnaRenderer;
import standin.lelink.LelinkCloud;
import standin.lelink.LelinkMirrorReceiver;
import standin.lelink.LelinkReceiver;

/**
 * Starts the program in its host: Robolectric creates the application from the manifest, the
 * stand-ins in stubs/ play the TVs and services on 127.0.0.1, and this binds Mcs as a client app
 * would and prints what comes back. Run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLoopbackNsdManager.class, ShadowWifiDisplayHost.class})
public class Start {

    @Test
    public void run() throws Exception {
        // Robolectric's ShadowLog.stream sends android.util.Log output to stdout, so the program's
        // own log lines appear between the printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // LelinkSdkHost is registered before its cloud is started and before Mcs is bound; the
        // cloud object is kept so the mirror step can read the requests it got.
        LelinkSdkHost.register();
        LelinkCloud lelinkCloud = LelinkSdkHost.startCloud();
        // The TV listens on port 6088, the same port announced for it over NSD later in the run.
        AirKanTv tv = new AirKanTv(6088);
        tv.start();
        DlnaRenderer renderer = new DlnaRenderer("Living room renderer", "http://renderer.invalid/",
                "http-get:*:video/mp4:*");
        renderer.start();
        // The renderer's SSDP address is published as the system property drariro.ssdp.address
        // before Mcs is bound, so it is already set when any scan starts.
        System.setProperty("drariro.ssdp.address", renderer.ssdpAddress());

        IMcs mcs = McsClient.bind();
        System.out.println("bound IMcs: " + mcs);
        mcs.setDeviceListener(new IMcsDeviceListener.Stub() {
            @Override
            public void onDeviceFound2(String key, String name, String type, String p2pMac, String wifiMac,
                    String connectTime) {
                System.out.println("device found: " + key + " " + name + " " + type);
            }

            @Override
            public void onDeviceLost(String key) {
                System.out.println("device lost: " + key);
            }
        });
        // PrintingDelegate prints every callback, so the connect, play and stop outcomes of the
        // later steps appear as "delegate:" lines.
        mcs.setDelegate(new PrintingDelegate());
        // Both photo pulls answer null; this run never starts a slideshow.
        mcs.setDataSource(new IMcsDataSource.Stub() {
            @Override public String getNextPhoto(String current, boolean preload) { return null; }
            @Override public String getPrevPhoto(String current, boolean preload) { return null; }
        });
        mcs.setDeviceName("Start client");
        // Printed before any cast is connected, so it shows what Mcs answers a caller without one;
        // StartTest expects -4 here.
        System.out.println("getVolume: " + mcs.getVolume());
        // Robolectric runs main-looper work only when idled, so anything the calls above posted to
        // the main thread runs before the picker is asked for.
        ShadowLooper.idleMainLooper();

        // The picker as a client asks for it: the privacy consent comes first.
        mcs.showScanList(new IMcsScanListCallback.Stub() {
            @Override public void onSelectDevice(String id, String name, String type) { }
            @Override public void onConnectSuccess(String key, String name) { }
            @Override public void onConnectFail(String key, String name) { }
        }, 2);
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the earliest started Intent not yet taken, here the consent
        // screen, so the capture consent lookup further down gets a later Intent.
        System.out.println("picker request opened: " + Shadows.shadowOf(app).getNextStartedActivity());

        // The user agrees, Wi-Fi is up: the content scan finds the DLNA renderer.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        Shadows.shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        Phone.agreePrivacy();
        Phone.connectWifi();
        Await.until("renderer listed", 10000,
                () -> DeviceManager.getsInstance().getContentDevice("127.0.0.1") != null);
        // The connect timeout is 3000 ms. The printed value is Mcs's immediate answer, while the
        // outcome reaches PrintingDelegate.
        System.out.println("connect renderer: " + mcs.connect("127.0.0.1", 3000));
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        // The clip holds the 12 bytes of "a short clip" in UTF-8, so the fetched length printed
        // below should read 12.
        Files.write(clip.toPath(), "a short clip".getBytes("UTF-8"));
        System.out.println("startPlayVideo " + clip + ": " + mcs.startPlayVideo(clip.getPath(), "Clip", 0, 1.0));
        // renderer.fetched() stays null until the renderer downloads the clip; the wait means the
        // length print cannot hit a null.
        Await.until("renderer fetched the clip", 5000, () -> renderer.fetched() != null);
        System.out.println("renderer was asked: " + renderer.requests());
        System.out.println("renderer state: " + renderer.state() + ", fetched " + renderer.fetched().length + " bytes");
        mcs.disconnect();
        renderer.stop();
        // The phone leaves the network and comes back: the content scan starts again.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, false, NetworkInfo.State.DISCONNECTED)));
        // Idling delivers the DISCONNECTED Wi-Fi broadcast above to the registered receivers
        // before Phone.connectWifi brings the network back.
        ShadowLooper.idleMainLooper();
        Phone.connectWifi();

        // The AirKan TV and a Wi-Fi display sink; the mirror scan also asks Lelink, which is refused.
        ShadowLoopbackNsdManager.announce("Living Room TV", "_airkan._tcp", 6088,
                Map.of("wifiMac", "a0:b1:c2:d3:e4:f5", "p2pMac", "a2:b1:c2:d3:e4:f5"));
        // The sink is added before startWifiDisplayScan is called.
        ShadowWifiDisplayHost.addSink("12:34:56:78:9a:bc", "Projector");
        mcs.startWifiDisplayScan();
        Await.until("tv listed", 5000, () -> DeviceManager.getsInstance().getContentDevice("127.0.0.1") != null
                && "airkan".equals(DeviceManager.getsInstance().getContentDevice("127.0.0.1").getType().getDesc()));
        System.out.println("connect tv: " + mcs.connect("127.0.0.1", 3000));
        // Playback is only started once the TV has received "version", the same sign
        // AirKanCastTest waits for after a connect.
        Await.until("tv connected", 5000, () -> tv.received().contains("version"));
        System.out.println("startPlayVideo: " + mcs.startPlayVideo("http://127.0.0.1/movie.mp4", "Movie", 0, 1.0));
        // A one-element array lets the binder callback set a flag that the lambda given to Await
        // reads, since captured locals must be effectively final.
        final boolean[] miracastOpened = new boolean[1];
        // The p2p and Wi-Fi MACs passed here are the ones announced for the TV over NSD, in
        // p2p-then-wifi order.
        mcs.startTvMiracast("Living Room TV", "127.0.0.1", "a2:b1:c2:d3:e4:f5", "a0:b1:c2:d3:e4:f5", "airkan",
                new IMcsOpenMiracastListener.Stub() {
                    @Override public void onResult(boolean ok, int code) {
                        System.out.println("tv miracast: " + ok + " " + code);
                        miracastOpened[0] = true;
                    }
                });
        Await.until("tv miracast", 5000, () -> miracastOpened[0]);
        // The mirror scan's request to LelinkCloud is awaited separately, with its own 10000 ms
        // limit, after the TV mirror result.
        Await.until("lelink refused", 10000, () -> !lelinkCloud.getRequests().isEmpty());
        System.out.println("tv received: " + tv.received());
        System.out.println("lelink cloud received: " + lelinkCloud.getRequests());

        // The picker mirrors to a Lelink TV: the user refuses the screen capture consent, so the
        // code's 211003 ends it after the connect.
        LelinkReceiver lelinkTv = new LelinkReceiver("Lelink TV", "uid-lelink", "6.0", 0);
        // LelinkReceiver is served and LelinkMirrorReceiver started before the entry is built,
        // because the entry needs both their ports.
        lelinkTv.serve();
        LelinkMirrorReceiver lelinkMirror = new LelinkMirrorReceiver();
        lelinkMirror.start();
        BrowserInfo lelinkEntry = new BrowserInfo(1, 1);
        lelinkEntry.setName("Lelink TV");
        lelinkEntry.setUid("uid-lelink");
        lelinkEntry.setIp("127.0.0.1");
        lelinkEntry.setPort(lelinkMirror.getPort());
        // The extras are copied into a HashMap because Map.of gives an immutable map; they carry
        // the getAirplayPort value of LelinkReceiver and the mirror port, both as strings.
        lelinkEntry.setExtras(new HashMap<>(Map.of("airplay", String.valueOf(lelinkTv.getAirplayPort()),
                "lelinkport", String.valueOf(lelinkMirror.getPort()))));
        LelinkServiceInfo lelinkInfo = new LelinkServiceInfo();
        lelinkInfo.updateByBroserInfo(1, lelinkEntry);
        DrariRoDevice lelinkDevice = new DrariRoDevice("127.0.0.1", DeviceType.LELINK);
        lelinkDevice.setName("Lelink TV");
        lelinkDevice.setIp("127.0.0.1");
        lelinkDevice.setDevice(lelinkInfo);
        DeviceListPresenter picker = new DeviceListPresenter(app, false);
        picker.startScan();
        // The looper is idled after startScan so whatever it queued on the main thread has run
        // before connect is called.
        ShadowLooper.idleMainLooper();
        picker.connect(lelinkDevice, null);
        // The screen capture consent dialog: the user refuses.
        Activity captureConsent = Robolectric.buildActivity(ScreenCaptureActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        Shadows.shadowOf(captureConsent).receiveResult(
                Shadows.shadowOf(captureConsent).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Two facts together show the refusal: the Lelink TV saw "v1 connect", and
        // DrariRoCastManager no longer reports casting.
        Await.until("lelink mirror refused", 10000, () -> lelinkTv.getRequests().contains("v1 connect")
                && !DrariRoCastManager.getInstance().isCasting());
        System.out.println("lelink tv received: " + lelinkTv.getRequests() + ", mirror steps: "
                + lelinkMirror.getSteps());
        // The picker is released before the receivers it talked to are closed.
        picker.release();
        lelinkMirror.close();
        lelinkTv.close();

        // The providers: the device cache and the casting state.
        ContentResolver resolver = app.getContentResolver();
        // try-with-resources closes the cursor; getColumnIndexOrThrow throws
        // IllegalArgumentException if the name or connect_time column is absent.
        try (Cursor c = resolver.query(Uri.parse("content://com.drariro.service/device"), null, null, null, null)) {
            while (c.moveToNext()) {
                System.out.println("cached device: " + c.getString(c.getColumnIndexOrThrow("name"))
                        + " connect_time=" + c.getString(c.getColumnIndexOrThrow("connect_time")));
            }
        }
        // The public provider answers through ContentResolver.call with the method
        // "drariro_casting" and returns the flag in a Bundle under the same key.
        System.out.println("drariro_casting: " + resolver.call(Uri.parse("content://com.drariro.service.public"),
                "drariro_casting", null, null).getBoolean("drariro_casting"));

        // The AirKan TV and Lelink cloud live for the whole run and are stopped only here, before
        // Phone.tearDown.
        tv.stop();
        lelinkCloud.close();
        Phone.tearDown();
    }

    // Unlike RecordingDelegate, it also prints the boolean of onNextAudio and onPrevAudio.
    static class PrintingDelegate extends IMcsDelegate.Stub {
        @Override public void onConnected() { System.out.println("delegate: connected"); }
        @Override public void onConnectedFailed() { System.out.println("delegate: connect failed"); }
        @Override public void onDisconnected() { System.out.println("delegate: disconnected"); }
        @Override public void onLoading() { System.out.println("delegate: loading"); }
        @Override public void onPlaying() { System.out.println("delegate: playing"); }
        @Override public void onPaused() { System.out.println("delegate: paused"); }
        @Override public void onStopped() { System.out.println("delegate: stopped"); }
        @Override public void onNextAudio(boolean last) { System.out.println("delegate: next audio " + last); }
        @Override public void onPrevAudio(boolean first) { System.out.println("delegate: prev audio " + first); }
        @Override public void onVolume(int volume) { System.out.println("delegate: volume " + volume); }
    }
}
