package com.hpplay.sdk.source;

// The authentication server's answer (setOption 65540): the request and reply, or the status.
interface AuthListener {
    void onAuthSuccess(String param, String result);
    void onAuthFailed(int error);
}
