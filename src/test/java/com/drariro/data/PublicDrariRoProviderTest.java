/*
 * Asks the public provider, through its "drariro_casting" call, whether a cast is running. It
 * checks before, during and after a cast that is started and stopped on DrariRoCastManager. onStop
 * sits in finally so a failed assertion does not leave the singleton manager casting for later
 * tests in the same process.
 */
package com.drariro.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicDrariRoProviderTest {

    @Test
    public void castingStateBeforeAndDuringACast() {
        // The device key is its p2p MAC, the same value set just below.
        DrariRoDevice tv = new DrariRoDevice("02:11:22:33:44:55", DeviceType.MIRACAST);
        tv.setP2pMac("02:11:22:33:44:55");
        tv.setName("Living room TV");
        assertFalse(casting());
        // What MiracastReceiver reports once the display is connected.
        DrariRoCastManager.getInstance().onStart(tv);
        try {
            assertTrue(casting());
        } finally {
            DrariRoCastManager.getInstance().onStop(tv);
        }
        assertFalse(casting());
    }

    private static boolean casting() {
        Bundle result = RuntimeEnvironment.getApplication().getContentResolver().call(
                Uri.parse("content://com.drariro.service.public"), "drariro_casting", null, null);
        // Bundle.getBoolean gives false when the key is missing, so an absent flag reads as not
        // casting.
        return result.getBoolean("drariro_casting");
    }
}
