package com.drariro;

import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsDelegate;
import com.drariro.api.v1.aidl.IMcsDeviceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program in its host: Robolectric creates the application from the manifest, then this
 * binds Mcs as a client app would and prints what comes back. Run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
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
        mcs.setDelegate(new PrintingDelegate());
        mcs.setDeviceName("Start client");
        System.out.println("getVolume: " + mcs.getVolume());
        ShadowLooper.idleMainLooper();
    }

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
