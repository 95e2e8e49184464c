// Stands in for the device listener of the UPnP library that the sender SDK (com.hpplay) bundles.
package com.hpplay.cybergarage.upnp.device;

import com.hpplay.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
