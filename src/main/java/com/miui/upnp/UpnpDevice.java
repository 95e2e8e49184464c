/*
 * Holds one renderer's identity, its video flag and the service type and control URL of its AV
 * transport and rendering control. The fields are package-private, so only code in com.miui.upnp
 * can set them, while other callers read the identity and video flag through the getters.
 */
package com.miui.upnp;

/**
 * A MediaRenderer as its device description presents it, with the control URLs the control
 * point drives it through.
 */
public class UpnpDevice {

    String mDeviceId;
    String mDeviceIp;
    String mFriendlyName;
    String mManufacturerURL;
    boolean mSupportVideo;
    /**
     * Each service is a type paired with a control URL; neither pair has a getter, and toString
     * leaves both out.
     */
    String mAvTransportType;
    String mAvTransportUrl;
    String mRenderingControlType;
    String mRenderingControlUrl;

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceIp() {
        return mDeviceIp;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getManufacturerURL() {
        return mManufacturerURL;
    }

    public boolean isSupportVideo() {
        return mSupportVideo;
    }

    @Override
    public String toString() {
        return "UpnpDevice{id=" + mDeviceId + ", ip=" + mDeviceIp + ", name=" + mFriendlyName
                + ", manufacturerURL=" + mManufacturerURL + ", video=" + mSupportVideo + "}";
    }
}
