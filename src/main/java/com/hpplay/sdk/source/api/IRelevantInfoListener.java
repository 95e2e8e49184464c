/*
 * Two callbacks, each with an id and string content: one for reverse info and one for send
 * results.
 */
package com.hpplay.sdk.source.api;

public interface IRelevantInfoListener {
    void onReverseInfoResult(int id, String content);

    void onSendRelevantInfoResult(int id, String content);
}
