package com.hpplay.sdk.source;

// Every SDK log line, with its android.util.Log level.
interface LogCallback {
    void onCastLog(int level, String msg);
}
