/*
 * Wraps one protocol-specific IClient behind a single content-cast API. connect looks the receiver
 * up by IP in DeviceManager and asks IClientFactory for a DLNA or AirKan implementation that
 * matches the device type. It hands that implementation the stored data source, the delegate and
 * the optional device name, then opens the connection with either a UPnP device id or a Bonjour IP
 * and port. Playback, photo and volume calls after that forward to the inner client and return -4
 * while none has been created. setDataSource and setDelegate must be called before connect, or
 * connect returns -6 or -7.
 */
package com.drariro.client.service.factory;

import android.content.Context;

import com.drariro.client.service.presence.DeviceManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.util.Log;
import com.miui.bonjour.serviceinfo.BonjourServiceInfo;
import com.miui.upnp.UpnpDevice;

/**
 * A class that provides content cast client service, delegating to a protocol-specific IClient.
 * */
public class Client {
    private static final String TAG = "ML::Client";

    /**
     * Static, so it counts constructions across every Client; getInstanceId and the log lines
     * report the latest shared count, not a per-object id.
     */
    private static int mInstanceId = 0;

    /**
     * Null until connect creates an implementation; the -4 checks in the forwarding methods rely
     * on this.
     */
    private IClient mClient = null;
    private ClientDataSource mDataSource = null;
    private ClientDelegate mDelegate = null;
    private String mDeviceName = null;

    /**
     * The context is not stored; construction only bumps the shared counter and logs it.
     */
    public Client(Context context) {
        mInstanceId ++;
        Log.d(TAG, String.format("client: (%d)", mInstanceId));
    }

    public int connect(String ip, int timeout) {
        // Any previous connection is torn down first, so one Client drives at most one receiver at
        // a time.
        if (mClient != null) {
            mClient.disconnect();
            mClient = null;
        }

        // Only receivers that DeviceManager already knows under this IP can be cast to; an unknown
        // IP returns -2.
        DrariRoDevice device = DeviceManager.getsInstance().getContentDevice(ip);
        if (device == null) {
            Log.e(TAG, "content cast error: ip not exist in DrariRo");

            return -2;
        }
        Log.p(TAG, "content cast connect device: name=" + device.getName(), device.toString());

        // These checks come after the device lookup, so an unknown IP reports -2 even when the
        // data source or delegate is also missing.
        if (mDataSource == null) {
            return -6;
        }

        if (mDelegate == null) {
            return -7;
        }

        // The device type picks the protocol: DLNA_TV and DLNA_SPEAKER get the DLNA proxy, and
        // AIRKAN gets the AirKan proxy.
        mClient = IClientFactory.create(device.getType());

        mClient.setDataSource(mDataSource);
        mClient.setDelegate(mDelegate);

        // The name is optional; without it, setDeviceName is simply not called on the
        // implementation.
        if (mDeviceName != null) {
            mClient.setDeviceName(mDeviceName);
        }

        // DLNA connections are addressed by the UPnP device id, so 0 is passed as the port.
        if (device.getType() == DeviceType.DLNA_TV
                || device.getType() == DeviceType.DLNA_SPEAKER) {
            UpnpDevice upnpDevice = (UpnpDevice)device.getDevice();
            return mClient.connect(upnpDevice.getDeviceId(), 0, timeout);
        }

        // AirKan connections use the IP and port taken from the device's Bonjour record, not the
        // IP passed in.
        if (device.getType() == DeviceType.AIRKAN) {
            BonjourServiceInfo bonjourServiceInfo =
                    (BonjourServiceInfo) device.getDevice();
            return mClient.connect(bonjourServiceInfo.getIp(), bonjourServiceInfo.getPort(), timeout);
        }
        return -2;
    }

    public int disconnect() {
        Log.d(TAG, String.format("(%d) disconnect", mInstanceId));

        // disconnect leaves mClient in place, so isConnected and the forwarding methods still
        // reach the old implementation afterwards.
        if (mClient == null) {
            return -4;
        }

        return mClient.disconnect();
    }

    public ClientDataSource getDataSource() {
        return mDataSource;
    }

    public ClientDelegate getDelegate() {
        return mDelegate;
    }

    public int getInstanceId() {
        return mInstanceId;
    }

    /**
     * Like the other forwarders below, this returns -4 when connect has never created an
     * implementation and otherwise passes the inner client's result through unchanged.
     */
    public int getPlaybackDuration() {
        if (mClient == null) {
            return -4;
        }

        return mClient.getPlaybackDuration();
    }

    public int getPlaybackProgress() {
        if (mClient == null) {
            return -4;
        }

        return mClient.getPlaybackProgress();
    }

    public int getPlaybackRate() {
        if (mClient == null) {
            return -4;
        }

        return mClient.getPlaybackRate();
    }

    public int getVolume() {
        if (mClient == null) {
            return -4;
        }

        return mClient.getVolume();
    }

    /**
     * Reports false rather than -4 when no implementation exists yet.
     */
    public boolean isConnected() {
        if (mClient == null) {
            return false;
        }

        return mClient.isConnected();
    }

    public boolean isConnected(String ip) {
        if (mClient == null) {
            return false;
        }

        return mClient.isConnected(ip);
    }

    /**
     * animation is passed into the IClient parameter named smoothly.
     */
    public int rotatePhoto(String photoPath, boolean animation, float rotateDegree) {
        if (mClient == null) {
            return -4;
        }

        return mClient.rotatePhoto(photoPath, animation, rotateDegree);
    }

    public void setDataSource(ClientDataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(ClientDelegate delegate) {
        mDelegate = delegate;
    }

    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    public int setPlaybackProgress(int pos) {
        if (mClient == null) {
            return -4;
        }

        return mClient.setPlaybackProgress(pos);
    }

    public int setPlaybackRate(int rate) {
        if (mClient == null) {
            return -4;
        }

        return mClient.setPlaybackRate(rate);
    }

    /**
     * Unlike the other forwarders, this goes straight to the delegate without a null check, so
     * setDelegate must have been called first.
     */
    public void setStartPlay(boolean isStartPlay) {
        mDelegate.setStartPlay(isStartPlay);
    }

    public int setVolume(int volume) {
        if (mClient == null) {
            return -4;
        }

        return mClient.setVolume(volume);
    }

    public int show(String photoPath) {
        if (mClient == null) {
            return -4;
        }

        return mClient.show(photoPath);
    }

    /**
     * seek is passed as IClient's seekPos and tStamp as its length parameter; the same mapping
     * holds for the video overloads.
     */
    public int startPlayAudio(String url, String type, int seek, double tStamp) {
        if (mClient == null) {
            return -4;
        }

        return mClient.startPlayAudio(url, type, seek, tStamp);
    }

    public int startPlayAudio(
            String url, String type, String imgUrl, int seek, double tStamp) {
        if (mClient == null) {
            return -4;
        }

        return mClient.startPlayAudio(url, type, imgUrl, seek, tStamp);
    }

    public int startPlayVideo(String url, String type, int seek, double tStamp) {
        if (mClient == null) {
            return -4;
        }

        return mClient.startPlayVideo(url, type, seek, tStamp);
    }

    public int startPlayVideo(
            String url, String type, String imgUrl, int seek, double tStamp) {
        if (mClient == null) {
            return -4;
        }

        return mClient.startPlayVideo(url, type, imgUrl, seek, tStamp);
    }

    public int startShow() {
        if (mClient == null) {
            return -4;
        }

        return mClient.startShow();
    }

    public int startSlideshow(int interval, boolean animation) {
        if (mClient == null) {
            return -4;
        }

        return mClient.startSlideshow(interval, animation);
    }

    public int stopPlay() {
        if (mClient == null) {
            return -4;
        }

        return mClient.stopPlay();
    }

    public int stopShow() {
        if (mClient == null) {
            return -4;
        }

        return mClient.stopShow();
    }

    public int stopSlideshow() {
        if (mClient == null) {
            return -4;
        }

        return mClient.stopSlideshow();
    }

    /**
     * The arguments map in order onto IClient's startBitWidth, startBitHeight, bitWidth,
     * bitHeight, leftPos and topPos, so x and y go to the start widths and sx and sy to the left
     * and top positions.
     */
    public int zoomPhoto(String photoPath, int x, int y, int w, int h, int sx, int sy, float zoomSize) {
        if (mClient == null) {
            return -4;
        }

        return mClient.zoomPhoto(photoPath, x, y, w, h, sx, sy, zoomSize);
    }
}
