/*
 * Binds the app's services in Robolectric the way another app would. Each bind maps one intent to
 * the service's own onBind binder, calls bindService, and idles the main looper so the connection
 * callback has run before the binder is returned. bind() keeps the controller of the Mcs it made
 * in a static field so that destroy() can run its destroy lifecycle later. A second bind()
 * overwrites that field, and destroy() clears it, so a repeated destroy() does nothing.
 */
package com.drariro;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.drariro.api.v1.aidl.IMcs;
import com.drariro.client.service.Mcs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Binds Mcs as a client app would: by its action, in the app's package. */
public final class McsClient {
    public static final String ACTION = "com.drariro.api.v1.aidl.IMcs";
    private static ServiceController<Mcs> sController;

    private McsClient() {
    }

    public static IMcs bind() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create runs on the controller; onBind is called by the two-argument bind instead.
        ServiceController<Mcs> controller = Robolectric.buildService(Mcs.class).create();
        sController = controller;
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        // If no connection arrived, the binder is null and the generated asInterface returns null.
        return IMcs.Stub.asInterface(bind(controller.get(), intent));
    }

    /** Binds one of the app's services by this intent as a client app would; returns its binder. */
    public static IBinder bind(Service service, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // This intent only: the other services the app binds must not be handed this one.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
        // A one-element array lets the anonymous connection store the binder, since a captured
        // local must be effectively final.
        final IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            // Disconnects are ignored, so the returned binder is never cleared.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Without this idle, onServiceConnected would not yet have run and bound[0] would still be
        // null.
        ShadowLooper.idleMainLooper();
        return bound[0];
    }

    /** Destroys the Mcs that bind() made last, as the system does once its clients are gone. */
    public static void destroy() {
        if (sController != null) {
            sController.destroy();
            sController = null;
            // Idling runs the work that destroy posts before the next test step.
            ShadowLooper.idleMainLooper();
        }
    }
}
