/*
 * Checks three things about the application built from the manifest. It must be a
 * DrariRoApplication. Its DrariRoUiReceiver must be registered for the disconnect action and, once
 * that broadcast is delivered, reach the disconnect code, with a log line as the evidence. A
 * freshly bound Mcs must answer getVolume.
 */
package com.drariro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.broadcastreceiver.DrariRoUiReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationRegistersItsReceiversAndMcsAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DrariRoApplication);

        Intent disconnect = new Intent("com.xiaomi.miplay.client.action.DISCONNECT_WIFIDISPLAY");
        boolean registered = false;
        // One receiver of the right class among those matching the intent is enough; other
        // receivers for the same action are ignored.
        for (BroadcastReceiver receiver : Shadows.shadowOf(app).getReceiversForIntent(disconnect)) {
            registered |= receiver instanceof DrariRoUiReceiver;
        }
        assertTrue(registered);
        app.sendBroadcast(disconnect);
        // The broadcast is delivered on the main looper, so it is idled before the log is searched
        // for a message starting with "disconnectDevice".
        ShadowLooper.idleMainLooper();
        boolean reachedMiPlay = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ML::MiPlayAdmin")) {
            reachedMiPlay |= item.msg.startsWith("disconnectDevice");
        }
        assertTrue(reachedMiPlay);

        // No cast was connected for this caller: Mcs answers its "no client" code.
        assertEquals(-4, McsClient.bind().getVolume());
    }
}
