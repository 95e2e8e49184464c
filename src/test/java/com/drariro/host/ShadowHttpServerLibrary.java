package com.drariro.host;

import com.drariro.webserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native file-server library behind HttpServer where it is not built: the class
 * loads without it, and its native calls do nothing, so http urls pass through as they do anyway.
 */
@Implements(HttpServer.class)
public class ShadowHttpServerLibrary {

    @Implementation
    protected static void __staticInitializer__() {
    }
}
