package com.hpplay.sdk.source.browse.api;

/**
 * The device a QR or pin code named: 1 with the device, 0 when none was found, 3 when the SDK is
 * not verified.
 */
public interface IParceResultListener {
    void onParceResult(int resultCode, LelinkServiceInfo serviceInfo);
}
