/*
 * BonjourAdmin fills ip and port from the resolve result and type from the discovery request.
 */
package com.miui.bonjour.serviceinfo;

import java.util.Map;

/**
 * A resolved mDNS service: where it is and the TXT properties it announced.
 */
public interface BonjourServiceInfo {

    String getName();

    String getType();

    String getIp();

    int getPort();

    Map<String, String> getProperties();
}
