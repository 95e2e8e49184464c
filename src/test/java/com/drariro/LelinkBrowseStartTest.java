package com.drariro;

import com.drariro.api.v1.aidl.IMcs;
import com.drariro.host.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.lelink.LelinkCloud;

/**
 * From the app's start, a Lelink scan asks the authentication server, which refuses: the SDK
 * reports -1 (not verified) and lists no device.
 */
@RunWith(RobolectricTestRunner.class)
public class LelinkBrowseStartTest {

    @Test
    public void scanIsRefusedUnverified() throws Exception {
        // The SDK service is registered and the cloud started before Mcs is bound, so the scan's
        // bind and request find them.
        LelinkSdkHost.register();
        LelinkCloud cloud = LelinkSdkHost.startCloud();
        try {
            IMcs mcs = McsClient.bind();
            mcs.startWifiDisplayScan();
            Await.until("browse reported -1", 10000, () -> ShadowLog.getLogsForTag("LelinkSdkService")
                    .stream().anyMatch(item -> item.msg.contains("device callback -- >   -1  0")));
            // Checked after the log wait, so this only needs the request to be recorded within
            // five more seconds.
            Await.until("the authentication server asked", 5000, () -> cloud.getRequests().stream()
                    .anyMatch(request -> request.startsWith("POST /sdkauth/release ")));
        } finally {
            // Closing in finally frees the cloud's port even when an await times out.
            cloud.close();
        }
    }
}
