/*
 * Declares the playback and volume operations DlnaControlHandler runs against a renderer Device,
 * plus the UPnP service type URNs and action names an implementation can use to build those
 * requests.
 */
package com.hpplay.sdk.source.player.dlna;

import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.event.EventListener;

import java.util.HashMap;

public interface DlnaController {
    public interface ServiceTypes {
        String AV_TRANSPORT_1 = "urn:schemas-upnp-org:service:AVTransport:1";

        String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    }

    public interface ActionNames {
        String SET_AV_TRANSPORT_URI = "SetAVTransportURI";
        String GET_MEDIA_INFO = "GetMediaInfo";
        String GET_TRANSPORT_INFO = "GetTransportInfo";
        String STOP = "Stop";
        String PAUSE = "Pause";
        String PLAY = "Play";
        String SEEK = "Seek";
        String SET_VOLUME = "SetVolume";
        String SET_MUTE = "SetMute";
        String GET_MUTE = "GetMute";
        String GET_POSITION_INFO = "GetPositionInfo";
        String GET_VOLUME = "GetVolume";
        String GET_VOLUME_DB_RANGE = "GetVolumeDBRange";
    }

    boolean stop(Device device);

    boolean pause(Device device);

    boolean resume(Device device);

    boolean setNextUri(Device device, String path);

    boolean seek(Device device, String position);

    boolean setVolume(Device device, int value);

    /**
     * DlnaControlHandler parses the result as h:mm:ss or mm:ss and treats an empty or
     * "NOT_IMPLEMENTED" result as a failed read.
     */
    String getMediaDuration(Device device);

    /**
     * DlnaControlHandler treats -1 as a failed read.
     */
    int getCurrentVolume(Device device);

    /**
     * DlnaControlHandler replaces a result of zero or less with 100.
     */
    int getMaxVolume(Device device);

    int getVolume(Device device);

    String getTransportState(Device device);

    boolean isReady(Device device);

    /**
     * DlnaControlHandler reads the "duration" entry of the map and treats a null map as no
     * position available.
     */
    HashMap<String, Long> getPositionInfo(Device device);

    /**
     * metaData is the string "0" when the handler has no item type to describe.
     */
    boolean setAvTransportUri(Device device, String url, String metaData);

    void addEventListener(EventListener eventListener);

    void removeEventListener(EventListener eventListener);

    /**
     * A null result means the query failed.
     */
    String getMute(Device device);

    void release();
}
