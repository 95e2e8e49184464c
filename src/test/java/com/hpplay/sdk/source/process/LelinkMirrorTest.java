/*
 * Drives a screen-mirror session through the SDK service's binder against two local receivers, one
 * taking control requests on its airplay port and one recording mirror-session requests on its
 * Lelink port. The first start carries no consent intent. It must end in the listener's error
 * while the mirror receiver records nothing. The second start carries MirrorHost's consent intent,
 * so the screen cast service is started, and MirrorHost.deliverStart hands it the start. The
 * mirror receiver must then record the session's requests up to RECORD. stopPlay must produce both
 * the listener's stop and a TEARDOWN.
 */
package com.hpplay.sdk.source.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.mirror.MirrorHost;
import com.hpplay.sdk.source.mirror.ScreenCastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.lelink.LelinkMirrorReceiver;
import standin.lelink.LelinkReceiver;

/**
 * A mirror through the SDK service's binder, the way the picker starts one: the player connects
 * the receiver, its screen player starts the mirror session, and stopPlay ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MirrorHost.ShadowScreenCodec.class, MirrorHost.ShadowProjectionCompat.class})
public class LelinkMirrorTest {

    @Test
    public void mirrorThroughTheSdkService() throws Exception {
        PushTestSupport support = new PushTestSupport();
        // The returned service is kept because deliverStart must be handed it after the SDK has
        // asked for the service to start.
        ScreenCastService screen = MirrorHost.init();
        // One TV: Lelink v1 control on its airplay port, mirror sessions on its Lelink port.
        LelinkReceiver control = new LelinkReceiver("Living room", "uid-mirror", "6.0", 0);
        control.serve();
        LelinkMirrorReceiver mirror = new LelinkMirrorReceiver();
        mirror.start();
        try {
            LelinkServiceInfo info = PushTestSupport.receiver("Living room", "uid-mirror", 1,
                    "airplay", String.valueOf(control.getAirplayPort()), "lelinkport", String.valueOf(mirror.getPort()));
            // The type 1 browse entry gets the mirror receiver's port as its own port as well as
            // in the lelinkport TXT value, so both point at the mirror receiver.
            info.getBrowserInfos().get(1).setPort(mirror.getPort());

            // As the picker asks: no consent, the code's error.
            support.sdk.startMirrorForPlayerInfo(mirrorOf(info));
            assertTrue("no consent " + support.heard, PushTestSupport.await(() -> support.heard.contains("error 211000/211003")));
            // An empty step list shows that the refused start never opened a session on the mirror
            // receiver.
            assertTrue(mirror.getSteps().isEmpty());

            // A separate player info is built for the consented start, so the refused start above
            // keeps its info without an intent.
            LelinkPlayerInfo granted = mirrorOf(info);
            granted.setIntent(MirrorHost.consent());
            support.sdk.startMirrorForPlayerInfo(granted);
            // The receiver is connected from the first try, so the screen cast service is started
            // at once; its start comes before the bind's connection, as on a device.
            assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
            // The start reaches the screen cast service only through this call; without it the
            // await below runs its full 10 s and fails.
            MirrorHost.deliverStart(screen);
            assertTrue("steps " + mirror.getSteps(), PushTestSupport.await(() -> support.heard.contains("start")
                    && mirror.getSteps().contains("RECORD")));
            // Only the first five steps are compared, because later ones may already be recorded
            // by the time this runs; each step is compared literally as the receiver records it.
            assertEquals(Arrays.asList("DESCRIBE", "ANNOUNCE", "SETUP video 52523", "SETUP audio", "RECORD"),
                    mirror.getSteps().subList(0, 5));

            support.sdk.stopPlay();
            assertTrue("stopped " + support.heard + mirror.getSteps(), PushTestSupport.await(() ->
                    support.heard.contains("stop") && mirror.getSteps().contains("TEARDOWN")));
        } finally {
            // Both receivers close in finally, so a failed assertion still frees their ports.
            mirror.close();
            control.close();
        }
    }

    /**
     * What LelinkSourceSDK.startMirror hands the service for the picker's device.
     */
    private static LelinkPlayerInfo mirrorOf(LelinkServiceInfo info) {
        // Builds the same player info for both starts; only the caller adds the consent intent.
        LelinkPlayerInfo playerInfo = new LelinkPlayerInfo();
        playerInfo.setType(2);
        playerInfo.setLelinkServiceInfo(info);
        playerInfo.setOption(1048625, true);
        playerInfo.setMirrorAudioEnable(true);
        return playerInfo;
    }
}
