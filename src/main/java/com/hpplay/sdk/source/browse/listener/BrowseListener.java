/*
 * Callbacks that receive BrowserInfo as devices are added, stay alive, or are removed.
 */
package com.hpplay.sdk.source.browse.listener;

import com.hpplay.sdk.source.browse.data.BrowserInfo;

public interface BrowseListener {
    void serviceAdded(BrowserInfo sInfo);

    void serviceAlive(BrowserInfo sInfo);

    void serviceRemoved(BrowserInfo sInfo);
}
