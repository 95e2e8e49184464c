/*
 * Creates the device manager, the mirror manager and the channel audio encoder, returning concrete
 * types behind their interfaces, so callers depend only on those interfaces. Each call constructs
 * a new object, and nothing is cached or shared between calls.
 */
package com.hpplay.sdk.source.factory;

import android.content.Context;

import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ISpacailChannelInteractive;
import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;
import com.hpplay.sdk.source.devicemgr.impl.LelinkDeviceManagerImpl;
import com.hpplay.sdk.source.mirror.AudioEncoderThread;
import com.hpplay.sdk.source.mirror.MirrorManagerImpl;

/**
 * Makes the parts that builds may leave out. The code also names this loader
 * channel.ChannelInteractiveFactory, loader.ChannelInteractiveFactory and mirror.MirrorManager;
 * those callers come here.
 */
public class ChannelInteractiveFactory {

    /**
     * The device history behind the browse.
     */
    public static DeviceBrowser createDeviceManager(Context context) {
        return new LelinkDeviceManagerImpl(context);
    }

    /**
     * The screen mirroring of a player.
     */
    public static ILelinkMirrorManager getChannelInteractive(Context context) {
        // Each call gives a new, independent manager.
        return new MirrorManagerImpl(context);
    }

    /**
     * The audio encoder of a channel that a receiver opened: it captures the device's own sound.
     */
    public static ISpacailChannelInteractive loadChannelInteractive() {
        return new AudioEncoderThread();
    }
}
