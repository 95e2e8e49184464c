// Stand-in for the system Settings app's cast settings controller, which MiuiSdk loads by
// reflection through the Settings package's context. Its DRARIRO_SETTING_ENTRANCE_COMPAT field
// tells that Settings links to this app's settings; it counts only on a host where the package
// com.android.settings is installed.
package com.android.settings.connection;

public class ScreenProjectionController {
    public static final Boolean DRARIRO_SETTING_ENTRANCE_COMPAT = Boolean.TRUE;
}
