package com.drariro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.drariro.client.service.PhotoCastService;
import com.drariro.device.DeviceListPresenter;
import com.drariro.device.OpenBtAndWifiCallback;
import com.drariro.device.UpdateListener;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.sdk.photo.IPhotoCastService;
import com.miui.miplay.MiPlayAdmin;
import com.xiaomi.miplay_client.MiPlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The MiPlay side of the host: installs the stand-in MiPlay service where MiracastClient binds it,
 * lets the picker mirror to its TV, and binds PhotoCastService as the gallery would.
 */
public final class MiPlayHost {
    public static final String ACTION_PHOTO_CAST = "com.drariro.sdk.photo.IPhotoCastService";

    private MiPlayHost() {
    }

    /** Offers MiPlay on this host: the developer setting "Lift MiPlay limit", before Mcs starts. */
    public static void liftMiPlayLimit() {
        // putInt stores only this bit, so any other flags in the setting are cleared.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "drariro_debug_mode", 1 << 1);
    }

    public static MiPlayService install() {
        MiPlayService service = new MiPlayService();
        Intent intent = new Intent(MiPlayService.ACTION_V2).setPackage(MiPlayService.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent,
                new ComponentName(MiPlayService.PACKAGE, MiPlayService.class.getName()), service);
        return service;
    }

    /** The start with MiPlay: the setting above, the stand-in installed, Mcs bound by a client. */
    public static MiPlayService start() {
        liftMiPlayLimit();
        MiPlayService service = install();
        // McsClient keeps the Mcs controller, so McsClient.destroy can end it later.
        McsClient.bind();
        return service;
    }

    /** What the picker does: scan, take the MiPlay TV from the list and connect to it. */
    public static DeviceListPresenter mirror(List<Integer> connectStatus) {
        // connectStatus receives every connect status type in arrival order, and the caller owns
        // the list.
        Application app = RuntimeEnvironment.getApplication();
        final DeviceListPresenter presenter = new DeviceListPresenter(app, false);
        // Each list update replaces the contents of shown, so it always holds the latest list.
        final List<DrariRoDevice> shown = new ArrayList<>();
        presenter.registerUpdateListener(new UpdateListener() {
            @Override public void onUpdateConnectStatus(int type, String code) {
                connectStatus.add(type);
            }
            @Override public void onUpdateDeviceList(ArrayList<DrariRoDevice> list) {
                shown.clear();
                shown.addAll(list);
            }
            @Override public void onFoundUpdate() { presenter.getDisplayDeviceList(); }
            @Override public void onScanning() { }
            @Override public void onOpenBtAndWifi(OpenBtAndWifiCallback callback) {
                // The Bluetooth and Wi-Fi prompt is confirmed at once, so the scan is never left
                // waiting on it.
                callback.onConfirm();
            }
        });
        presenter.startScan();
        ShadowLooper.idleMainLooper();
        // Only the first MiPlay entry is connected. If the scan showed none, no connect is made
        // and the presenter is still returned.
        for (DrariRoDevice device : shown) {
            if (device.getType() == DeviceType.MIPLAY) {
                presenter.connect(device, null);
                break;
            }
        }
        // Idling lets the connect's posted work and the first status callbacks run before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
        return presenter;
    }

    /**
     * Ends a cast and the scan the test left, since MiPlayAdmin lives as long as the process; pass
     * the picker, if one was used, so it stops listening first.
     */
    public static void release(DeviceListPresenter presenter) {
        // A null presenter is allowed for tests that never used the picker.
        if (presenter != null) {
            presenter.release();
        }
        ShadowLooper.idleMainLooper();
        // The disconnect comes before the scan stops, and each call is followed by an idle so its
        // posted work finishes before the next call.
        MiPlayAdmin.getInstance().disconnectDevice();
        ShadowLooper.idleMainLooper();
        MiPlayAdmin.getInstance().stopScan();
        ShadowLooper.idleMainLooper();
    }

    public static IPhotoCastService bindPhotoCast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ACTION_PHOTO_CAST).setPackage(app.getPackageName());
        // A fresh service is created on each call, and the helper maps only this action intent to
        // it.
        PhotoCastService service = Robolectric.buildService(PhotoCastService.class).create().get();
        return IPhotoCastService.Stub.asInterface(McsClient.bind(service, intent));
    }
}
