/*
 * Makes the status query the session's first step by opening the control connection inside it;
 * each call opens a new connection, and a failed connect gives 0.
 */
package com.hpplay.sdk.source.mirror.sender;

import android.content.Context;

import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

/**
 * The second-version session, for receivers that announce "vv" 2: it starts with the status
 * query, which connects, and goes straight to the setups and record.
 */
public class MirrorEncoderV2 extends MirrorEncoder {

    public MirrorEncoderV2(Context context, BrowserInfo browserInfo, MirrorInfoBean mirrorInfo) {
        super(context, browserInfo, mirrorInfo);
    }

    @Override
    public int queryStatus() {
        return connect() ? super.queryStatus() : 0;
    }
}
