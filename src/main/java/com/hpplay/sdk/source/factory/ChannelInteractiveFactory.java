package com.hpplay.sdk.source.factory;

import android.content.Context;

import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;
import com.hpplay.sdk.source.devicemgr.impl.LelinkDeviceManagerImpl;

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
}
