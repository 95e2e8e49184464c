/*
 * Uses MirrorEncoder unchanged: queryStatus does not connect here, so connect must come first, or
 * every request gives null and the status is 0.
 */
package com.hpplay.sdk.source.mirror.sender;

import android.content.Context;

import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

/**
 * The first-version session: connect, status, announce, setups, record and parameters; its video
 * stream opens with an HTTP request naming the session.
 */
public class MirrorEncoderBasic extends MirrorEncoder {

    public MirrorEncoderBasic(Context context, BrowserInfo browserInfo, MirrorInfoBean mirrorInfo) {
        super(context, browserInfo, mirrorInfo);
    }
}
