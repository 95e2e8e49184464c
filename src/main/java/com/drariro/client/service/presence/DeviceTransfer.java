/*
 * Converts device records from several discovery stacks (WifiDisplay, LelinkServiceInfo,
 * BonjourServiceInfo, UpnpDevice and MiPlayDevice) into the shared DrariRoDevice model, and builds
 * a Bonjour service entry from a UPnP device. Each transfer overload picks the DeviceType and key,
 * copies name and address data, prefixes the manufacturer with its source, and keeps the source
 * object through setDevice. Each wrap overload runs the matching transfer and then asks the
 * CacheDeviceDao singleton for a stored connect time for the resulting device. UPnP devices have
 * no wrap overload.
 */
package com.drariro.client.service.presence;

import android.hardware.display.WifiDisplay;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.data.dao.CacheDeviceDao;
import com.evlerio.airkan.common.Constant;
import com.miui.bonjour.serviceinfo.BonjourServiceInfo;
import com.miui.bonjour.serviceinfo.impl.BonjourServiceInfoImpl;
import com.miui.upnp.UpnpDevice;
import com.xiaomi.miplay.client.MiPlayDevice;

/**
 * Maps devices found by each discovery stack into DrariRoDevice, keyed by IP, device address or
 * MiPlay id depending on the source.
 */
public class DeviceTransfer {

    /**
     * Copies only the friendly name and IP from the UPnP device; the port is always
     * Constant.SERVER_PORT, not a value the UPnP device reports.
     */
    public static BonjourServiceInfoImpl toAirKan(UpnpDevice device) {
        BonjourServiceInfoImpl airkanService = new BonjourServiceInfoImpl();
        airkanService.setName(device.getFriendlyName());
        airkanService.setIp(device.getDeviceIp());
        airkanService.setPort(Constant.SERVER_PORT);
        return airkanService;
    }

    public static DrariRoDevice transfer(WifiDisplay device) {
        // The key is the raw device address, even when the check below rejects it as a p2p MAC.
        DrariRoDevice drariRoDevice = new DrariRoDevice(device.getDeviceAddress(), DeviceType.MIRACAST);
        drariRoDevice.setName(device.getDeviceName());
        drariRoDevice.setManufacturer("Miracast_Unknown");
        String wifiMac = device.getDeviceAddress();
        // Empty and all-zero addresses are treated as absent and left unset.
        if (!TextUtils.isEmpty(wifiMac) && !"00:00:00:00:00:00".equals(wifiMac)) {
            drariRoDevice.setP2pMac(wifiMac);
        }
        drariRoDevice.setDevice(device);
        return drariRoDevice;
    }

    public static DrariRoDevice transfer(LelinkServiceInfo device) {
        DrariRoDevice drariRoDevice = new DrariRoDevice(device.getIp(), DeviceType.LELINK);
        drariRoDevice.setName(device.getName());
        // String concatenation turns a null manufacturer into the text null, giving LeLink_null.
        drariRoDevice.setManufacturer("LeLink_" + device.getManufacturer());
        drariRoDevice.setLelinkId(device.getUid());
        drariRoDevice.setIp(device.getIp());
        // Lelink entries merge by ip, and the casting device LeLinkController reports carries the
        // ip as its Wi-Fi MAC too.
        drariRoDevice.setWifiMac(device.getIp());
        drariRoDevice.setDevice(device);
        return drariRoDevice;
    }

    public static DrariRoDevice transfer(BonjourServiceInfo device) {
        DrariRoDevice drariRoDevice = new DrariRoDevice(device.getIp(), DeviceType.AIRKAN);
        drariRoDevice.setName(device.getName());
        drariRoDevice.setManufacturer("AirKan_Mi");
        drariRoDevice.setIp(device.getIp());
        // Both MACs come from the service's text properties under the keys wifiMac and p2pMac; a
        // missing entry is null, which TextUtils.isEmpty treats as empty, so the field stays
        // unset.
        String wifiMac = device.getProperties().get("wifiMac");
        if (!TextUtils.isEmpty(wifiMac) && !"00:00:00:00:00:00".equals(wifiMac)) {
            drariRoDevice.setWifiMac(wifiMac);
        }
        String p2pMac = device.getProperties().get("p2pMac");
        if (!TextUtils.isEmpty(p2pMac) && !"00:00:00:00:00:00".equals(p2pMac)) {
            drariRoDevice.setP2pMac(p2pMac);
        }
        drariRoDevice.setDevice(device);
        return drariRoDevice;
    }

    public static DrariRoDevice transfer(com.miui.upnp.UpnpDevice device) {
        DrariRoDevice drariRoDevice;
        // Devices that report video support become DLNA_TV and all others DLNA_SPEAKER; both are
        // keyed by IP.
        if (device.isSupportVideo()) {
            drariRoDevice = new DrariRoDevice(device.getDeviceIp(), DeviceType.DLNA_TV);
        } else {
            drariRoDevice = new DrariRoDevice(device.getDeviceIp(), DeviceType.DLNA_SPEAKER);
        }
        drariRoDevice.setName(device.getFriendlyName());
        // The manufacturer URL, not a manufacturer name, follows the DLNA_ prefix.
        drariRoDevice.setManufacturer("DLNA_" + device.getManufacturerURL());
        drariRoDevice.setIp(device.getDeviceIp());
        drariRoDevice.setDevice(device);
        return drariRoDevice;
    }

    public static DrariRoDevice transfer(MiPlayDevice device) {
        // The numeric id becomes text for both the key and miplayId, so both hold the same string;
        // id 42 gives "42".
        DrariRoDevice drariRoDevice = new DrariRoDevice(String.valueOf(device.getId()), DeviceType.MIPLAY);
        drariRoDevice.setMiplayId(String.valueOf(device.getId()));
        drariRoDevice.setName(device.getName());
        drariRoDevice.setManufacturer("MiPlay_Mi");
        drariRoDevice.setIp(device.getIp());
        // The Wi-Fi MAC and the Bluetooth address pass the same empty and all-zero filter before
        // being stored as wifiMac and bleMac.
        String mac = device.getMac();
        if (!TextUtils.isEmpty(mac) && !"00:00:00:00:00:00".equals(mac)) {
            drariRoDevice.setWifiMac(mac);
        }
        String bleMac = device.getBluetoothAddress();
        if (!TextUtils.isEmpty(bleMac) && !"00:00:00:00:00:00".equals(bleMac)) {
            drariRoDevice.setBleMac(bleMac);
        }
        drariRoDevice.setDevice(device);
        return drariRoDevice;
    }

    public static DrariRoDevice wrap(WifiDisplay device) {
        // transfer runs first so that the cache lookup sees the finished device, with its key and
        // addresses already filled in.
        DrariRoDevice drariRoDevice = transfer(device);
        drariRoDevice.setConnectTime(CacheDeviceDao.getInstance().getConnectTime(drariRoDevice));
        return drariRoDevice;
    }

    public static DrariRoDevice wrap(LelinkServiceInfo device) {
        DrariRoDevice drariRoDevice = transfer(device);
        drariRoDevice.setConnectTime(CacheDeviceDao.getInstance().getConnectTime(drariRoDevice));
        return drariRoDevice;
    }

    public static DrariRoDevice wrap(BonjourServiceInfo device) {
        DrariRoDevice drariRoDevice = transfer(device);
        // Unlike the other wrap overloads, this one looks up the cached connect time only when the
        // service supplied a usable wifiMac; otherwise the device keeps whatever connect time
        // DrariRoDevice starts with.
        String wifiMac = drariRoDevice.getWifiMac();
        if (!TextUtils.isEmpty(wifiMac)) {
            drariRoDevice.setConnectTime(CacheDeviceDao.getInstance().getConnectTime(drariRoDevice));
        }
        return drariRoDevice;
    }

    public static DrariRoDevice wrap(MiPlayDevice device) {
        DrariRoDevice drariRoDevice = transfer(device);
        drariRoDevice.setConnectTime(CacheDeviceDao.getInstance().getConnectTime(drariRoDevice));
        return drariRoDevice;
    }
}
