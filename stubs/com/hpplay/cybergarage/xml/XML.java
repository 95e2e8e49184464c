// Stands in for the XML helpers of the UPnP library that the sender SDK (com.hpplay) bundles.
package com.hpplay.cybergarage.xml;

public class XML {

    /**
     * The text with &, <, >, " and ' written as entities.
     */
    public static String escapeXMLChars(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
