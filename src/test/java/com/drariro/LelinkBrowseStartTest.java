package com.drariro;

import static org.junit.Assert.assertTrue;

import com.drariro.api.v1.aidl.IMcs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.lelink.LelinkCloud;

/**
 * From the app's start, a Lelink scan asks the authentication server, which refuses: the SDK
 * reports -1 (not verified) and lists no device.
 */
@RunWith(RobolectricTestRunner.class)
public class LelinkBrowseStartTest {

    @Test
    public void scanIsRefusedUnverified() throws Exception {
        LelinkSdkHost.register();
        LelinkCloud cloud = LelinkSdkHost.startCloud();
        try {
            IMcs mcs = McsClient.bind();
            mcs.startWifiDisplayScan();
            boolean refused = false;
            for (long end = System.currentTimeMillis() + 10000; !refused && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LelinkSdkService")) {
                    refused |= item.msg.contains("device callback -- >   -1  0");
                }
                Thread.sleep(20);
            }
            assertTrue("browse reported -1", refused);
            boolean asked = false;
            for (long end = System.currentTimeMillis() + 5000; !asked && System.currentTimeMillis() < end; ) {
                for (String request : cloud.getRequests()) {
                    asked |= request.startsWith("POST /sdkauth/release ");
                }
                Thread.sleep(20);
            }
            assertTrue("the authentication server was asked", asked);
        } finally {
            cloud.close();
        }
    }
}
