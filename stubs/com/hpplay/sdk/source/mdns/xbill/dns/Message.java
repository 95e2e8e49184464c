// Stands in for the DNS message class of the mDNS library that the sender SDK (com.hpplay)
// bundles. Browse hands on to jmdns, which gives no raw messages, so
// DNSSDListener.receiveMessage never gets one.
package com.hpplay.sdk.source.mdns.xbill.dns;

public class Message {
}
