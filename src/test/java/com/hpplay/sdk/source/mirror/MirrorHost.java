/*
 * Supplies the host-side pieces that a mirror session needs under Robolectric. init sets up SDK
 * state and replaces the recorder with one that sleeps as long as real capture would. It also
 * builds the ScreenCastService so that a bind to it returns its binder. deliverStart later hands
 * the service the start intent the app queued. consent builds a result intent carrying a proxied
 * projection token. The two shadows capture the screen codec for the test to feed and lift the
 * projection callback rule.
 */
package com.hpplay.sdk.source.mirror;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.Surface;

import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.ContextHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Proxy;

/**
 * The host's part of a mirror session: the screen capture consent and its projection token (the
 * host has no projection service), sound at the pace of a real capture, the codec the screen's
 * frames go into (the host cannot draw into a codec's input surface, so the test queues the
 * frames as input), and the screen cast service that the app starts and binds.
 */
public final class MirrorHost {

    /**
     * Holds only static helpers and shadow classes.
     */
    private MirrorHost() {
    }

    /** The SDK's state as its service sets it up; the screen cast service answers the bind. */
    public static ScreenCastService init() {
        Application app = RuntimeEnvironment.getApplication();
        Preference.initPreference(app);
        Session.initSession(app);
        ContextHolder.getInstance().init(app);
        // 2048 bytes of 44.1 kHz 16-bit stereo take about 11 ms to capture.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // 2048 bytes at 4 bytes per frame and 44100 frames per second gives 2048000 /
                    // 176400, which truncates to 11 ms.
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 4));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
                // Always reports the whole request as read, with the buffer left as it came.
                return sizeInBytes;
            }
        });
        // create() runs onCreate before any bind, as the platform would.
        ScreenCastService service = Robolectric.buildService(ScreenCastService.class).create().get();
        // From here on, a bindService to this component gets this service's binder back.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenCastService.class), service.onBind(new Intent()));
        return service;
    }

    /** Hands the service the start that MirrorManagerImpl asked for. */
    public static void deliverStart(ScreenCastService service) {
        // Takes the oldest start intent the application has queued and that has not yet been
        // taken.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        service.onStartCommand(started, 0, 1);
    }

    /** What the consent dialog returns once the user agreed: a projection token. */
    public static Intent consent() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(MirrorHost.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return token;
                    } else if (type == boolean.class) {
                        return true;
                    } else if (type == int.class) {
                        return args != null && args.length == 1 && args[0] instanceof Integer ? args[0] : 0;
                    }
                    return null;
                });
        // Attaching the proxy under the interface descriptor lets a lookup of that descriptor on
        // the token return the proxy in-process.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The consent result carries the token under the platform's own extra key.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The screen's frames, as the codec's input. */
    @Implements(MediaCodec.class)
    public static class ShadowScreenCodec extends ShadowMediaCodec {
        /**
         * Volatile because it is set where the codec asks for its surface and read from the test
         * thread.
         */
        static volatile MediaCodec sCodec;
        @RealObject
        private MediaCodec mReal;

        @Implementation
        protected Surface createInputSurface() {
            // Returns no surface, so the test feeds the encoder through input buffers via sCodec.
            sCodec = mReal;
            return null;
        }
    }

    /**
     * A device applies the rule that a projection needs its callback before its virtual display
     * to apps that target SDK 34 and up; the app targets 30, and the host's compat answers yes
     * for every change.
     */
    @Implements(MediaProjection.class)
    public static class ShadowProjectionCompat {
        @Implementation
        protected boolean shouldMediaProjectionRequireCallback() {
            // Lets the virtual display be created without a callback registered first.
            return false;
        }
    }
}
