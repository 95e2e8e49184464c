package com.hpplay.sdk.source;

interface RelevantInfoCallback {
    void onReverseInfoResult(int id, String content);
    void onSendRelevantInfoResult(int id, String content);
}
