package com.drariro;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.hpplay.sdk.source.R;
import com.hpplay.sdk.source.process.LelinkSdkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;

import standin.lelink.LelinkCloud;

/** Hosts the SDK's service for the app's bind, and the cloud stand-in at the app's url resources. */
public final class LelinkSdkHost {

    private LelinkSdkHost() {
    }

    /** Creates LelinkSdkService and answers the app's bind of it with its binder. */
    public static void register() {
        Application app = RuntimeEnvironment.getApplication();
        LelinkSdkService service = Robolectric.buildService(LelinkSdkService.class).create().get();
        ComponentName name = new ComponentName(app, LelinkSdkService.class);
        // The facade's intent names the component only; other binds keep their own binders.
        Intent intent = new Intent().setComponent(name);
        // onBind is called directly here, so the binder exists before any bind is made, and the
        // same binder answers every matching bind.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    /** The cloud stand-in on the port the url resources name. */
    public static LelinkCloud startCloud() throws IOException {
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_release_sdkauth);
        // Only the port of the URL is used. If the resource named no port, getPort would give -1.
        return new LelinkCloud(Uri.parse(url).getPort());
    }
}
