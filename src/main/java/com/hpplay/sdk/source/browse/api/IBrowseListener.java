/*
 * Receives each browse result code together with the device list it goes with.
 */
package com.hpplay.sdk.source.browse.api;

import java.util.List;

/**
 * Browse results: 1 updated, 2 cleared, 3 stopped after 30 s, -1 not verified.
 */
public interface IBrowseListener {
    void onBrowse(int resultCode, List<LelinkServiceInfo> serviceInfos);
}
