/*
 * Base with empty bodies; DlnaClient.deliver gives such a listener two onDataResult calls, head
 * then body, instead of onResult.
 */
package com.hpplay.sdk.source.protocol;

/**
 * Hears an answer as bytes rather than text: index 0 is its head, index 1 its body (empty when
 * it has none). Listeners override onDataResult and call it first.
 */
public class DataResultListener implements ResultListener {

    @Override
    public void onResult(String message) {
    }

    public void onDataResult(int index, byte[] data) {
    }
}
