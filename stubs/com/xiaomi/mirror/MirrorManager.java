// Stand-in for the Xiaomi system class com.xiaomi.mirror.MirrorManager (cross-device mirroring):
// the plain Android host runs no mirror session.
package com.xiaomi.mirror;

import android.content.Context;

public class MirrorManager {
    private static final MirrorManager sInstance = new MirrorManager();

    public static MirrorManager get(Context context) {
        return sInstance;
    }

    public boolean isWorking() {
        return false;
    }
}
