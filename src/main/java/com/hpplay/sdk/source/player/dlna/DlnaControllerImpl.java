/*
 * Every public call goes through post, which finds the device's service by type and the action by
 * name, sets InstanceID 0 and the given name and value pairs, and posts the action. The answered
 * Action then carries the renderer's output arguments, read with getArgumentValue. Any missing
 * service, missing action or failed post gives null, false or -1, so callers can't tell these
 * apart. setAvTransportUri chains two calls, and the event listener list is only stored and
 * cleared.
 */
package com.hpplay.sdk.source.player.dlna;

import android.text.TextUtils;

import com.hpplay.cybergarage.upnp.Action;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.Service;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The UPnP AV calls of a DLNA push, on the renderer's AVTransport and RenderingControl services
 * (instance 0, channel Master). The control point replacement has no event server, so the
 * listeners are kept but the renderer's state comes from DlnaControlHandler's polling.
 */
public class DlnaControllerImpl implements DlnaController {
    private static final String TAG = "ML::DlnaControllerImpl";
    private static final String INSTANCE_ID = "InstanceID";

    /**
     * Only added to, removed from and cleared here; nothing in this class reads it.
     */
    private final List<EventListener> mEventListeners = new CopyOnWriteArrayList<>();

    /**
     * @param uid this sender's id at the cloud, which its control point goes by
     */
    public DlnaControllerImpl(String uid) {
        // The uid is only logged; no state is kept from it.
        LogBridge.logInfo(TAG, "control point " + uid);
    }

    @Override
    public boolean stop(Device device) {
        return transport(device, ActionNames.STOP) != null;
    }

    @Override
    public boolean pause(Device device) {
        return transport(device, ActionNames.PAUSE) != null;
    }

    @Override
    public boolean resume(Device device) {
        // Resuming is a Play at normal speed, Speed 1.
        return transport(device, ActionNames.PLAY, "Speed", "1") != null;
    }

    @Override
    public boolean setNextUri(Device device, String path) {
        // The next media's metadata goes out empty.
        return transport(device, "SetNextAVTransportURI", "NextURI", path, "NextURIMetaData", "") != null;
    }

    @Override
    public boolean seek(Device device, String position) {
        // position must be in UPnP AVTransport's REL_TIME form, hours:minutes:seconds, such as
        // "00:01:30".
        return transport(device, ActionNames.SEEK, "Unit", "REL_TIME", "Target", position) != null;
    }

    @Override
    public boolean setVolume(Device device, int value) {
        return rendering(device, ActionNames.SET_VOLUME, "Channel", "Master", "DesiredVolume", String.valueOf(value)) != null;
    }

    @Override
    public String getMediaDuration(Device device) {
        Action action = transport(device, ActionNames.GET_MEDIA_INFO);
        // The duration string is returned as the renderer gave it, not parsed.
        return action == null ? null : action.getArgumentValue("MediaDuration");
    }

    /**
     * -1 when the renderer did not answer.
     */
    @Override
    public int getCurrentVolume(Device device) {
        Action action = rendering(device, ActionNames.GET_VOLUME, "Channel", "Master");
        // number also gives -1 for an empty or non-integer answer, so -1 covers an unreadable
        // reply as well.
        return action == null ? -1 : number(action.getArgumentValue("CurrentVolume"));
    }

    /**
     * The top of the renderer's volume range in dB; -1 when it did not answer.
     */
    @Override
    public int getMaxVolume(Device device) {
        Action action = rendering(device, ActionNames.GET_VOLUME_DB_RANGE, "Channel", "Master");
        return action == null ? -1 : number(action.getArgumentValue("MaxValue"));
    }

    @Override
    public int getVolume(Device device) {
        // The same GetVolume call as getCurrentVolume, with the same -1 cases.
        return getCurrentVolume(device);
    }

    @Override
    public String getTransportState(Device device) {
        Action action = transport(device, ActionNames.GET_TRANSPORT_INFO);
        return action == null ? null : action.getArgumentValue("CurrentTransportState");
    }

    /**
     * Whether the device renders: it has an AVTransport service.
     */
    @Override
    public boolean isReady(Device device) {
        // Only checks that the service is listed; nothing is posted to the renderer.
        return device != null && device.getService(ServiceTypes.AV_TRANSPORT_1) != null;
    }

    /**
     * "duration" and "position" in ms, from the track duration and the relative time.
     */
    @Override
    public HashMap<String, Long> getPositionInfo(Device device) {
        Action action = transport(device, ActionNames.GET_POSITION_INFO);
        if (action == null) {
            return null;
        }
        HashMap<String, Long> info = new HashMap<>();
        // parseDuration's result is multiplied by 1000, so a value of 90 becomes 90000.
        info.put("duration", DlnaControlHandler.parseDuration(action.getArgumentValue("TrackDuration")) * 1000L);
        info.put("position", DlnaControlHandler.parseDuration(action.getArgumentValue("RelTime")) * 1000L);
        return info;
    }

    /**
     * Sets the media and plays it: DlnaControlHandler takes its success as the play's.
     */
    @Override
    public boolean setAvTransportUri(Device device, String url, String metaData) {
        // Play is sent only when SetAVTransportURI was answered; if Play then fails the result is
        // false, even though the URI was set.
        return transport(device, ActionNames.SET_AV_TRANSPORT_URI, "CurrentURI", url, "CurrentURIMetaData", metaData) != null
                && resume(device);
    }

    @Override
    public void addEventListener(EventListener eventListener) {
        mEventListeners.add(eventListener);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        mEventListeners.remove(eventListener);
    }

    @Override
    public String getMute(Device device) {
        Action action = rendering(device, ActionNames.GET_MUTE, "Channel", "Master");
        return action == null ? null : action.getArgumentValue("CurrentMute");
    }

    @Override
    public void release() {
        // Clears only the listeners; there is no connection here to close.
        mEventListeners.clear();
    }

    private static Action transport(Device device, String name, String... arguments) {
        return post(device, ServiceTypes.AV_TRANSPORT_1, name, arguments);
    }

    private static Action rendering(Device device, String name, String... arguments) {
        return post(device, ServiceTypes.RENDERING_CONTROL, name, arguments);
    }

    /**
     * The answered action, or null when the device lacks the service or the call failed.
     */
    private static Action post(Device device, String serviceType, String name, String... arguments) {
        // A null device is treated like a device without the service.
        Service service = device == null ? null : device.getService(serviceType);
        if (service == null) {
            LogBridge.logWarning(TAG, name + ": no " + serviceType);
            return null;
        }
        Action action = service.getAction(name);
        if (action == null) {
            LogBridge.logWarning(TAG, name + ": not in " + serviceType);
            return null;
        }
        // InstanceID is set first, so a pair that names InstanceID would overwrite it.
        action.setArgumentValue(INSTANCE_ID, "0");
        // Arguments come as name, value pairs: ("Channel", "Master") sets one argument, and a
        // trailing name without a value is ignored.
        for (int i = 0; i + 1 < arguments.length; i += 2) {
            action.setArgumentValue(arguments[i], arguments[i + 1]);
        }
        if (!action.postControlAction()) {
            LogBridge.logWarning(TAG, name + " failed");
            return null;
        }
        return action;
    }

    private static int number(String value) {
        try {
            // Surrounding spaces are trimmed before parsing; an empty or null value gives -1.
            return TextUtils.isEmpty(value) ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
