/*
 * Called from notifyBind, and again each time the service reconnects and onBound runs again.
 */
package com.hpplay.sdk.source.api;

/**
 * Told once whether LelinkSourceSDK.bindSdk reached the SDK service.
 */
public interface IBindSdkListener {
    void onBindCallback(boolean isSuccess);
}
