package com.drariro.client.service.factory;

import com.drariro.client.service.factory.airkan.AirKanClientProxy;
import com.drariro.client.service.factory.dlna.DlnaClientProxy;
import com.drariro.client.service.type.DeviceType;

/**
 * Maps a receiver device type to the proxy that speaks its protocol.
 */
public class IClientFactory {
    /**
     * Create instance by standard protocol for instance.
     * @param deviceType type of the receiver device
     * @return instance of protocol-based IClient, or null for an unsupported type
     * */
    public static IClient create(DeviceType deviceType) {
        IClient client = null;

        // Both DLNA kinds share one proxy, which is why Client tests for either type.
        switch (deviceType) {
            case DLNA_SPEAKER:
            case DLNA_TV:
                client = new DlnaClientProxy();
                break;
            case AIRKAN:
                client = new AirKanClientProxy();
                break;
            // Callers must handle null; Client.connect does not and would throw for such a type.
            default:
                // DO NOTHING
                break;
        }

        return client;
    }
}
