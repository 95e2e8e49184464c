/*
 * Declares the browse-side operations the SDK offers: setup, starting and stopping discovery, QR
 * and pin code lookup, device history and release.
 */
package com.hpplay.sdk.source.browse.api;

import java.util.List;

/**
 * The SDK's browse side: verification, device discovery and the device history.
 */
public interface ILelinkServiceManager {
    void deleteRemoteServiceInfo(LelinkServiceInfo... serviceInfos);

    void removeLocalServiceInfo(LelinkServiceInfo serviceInfo);

    void setDebug(boolean debug);

    void setLelinkSetting(LelinkSetting setting);

    void setOnBrowseListener(IBrowseListener listener);

    void addQRServiceInfo(String qrCodeId, IParceResultListener listener);

    void addPinCodeServiceInfo(String pinCode, IParceResultListener listener);

    List<LelinkServiceInfo> getLelinkServiceInfos();

    /**
     * setOption, getOption and performAction take an integer key and varargs, so what the values
     * mean rests with the implementation.
     */
    Object setOption(int option, Object... values);

    void onPushButtonClick();

    void browse(int serviceFilter);

    void onBrowseListGone();

    void stopBrowse();

    void release();

    Object getOption(int option, Object... values);

    Object performAction(int actionId, Object... values);
}
