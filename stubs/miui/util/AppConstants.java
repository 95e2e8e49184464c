// Stand-in for the MIUI framework class miui.util.AppConstants: the plain Android host has no MIUI
// SDK package, so no package has an SDK level.
package miui.util;

import android.content.Context;

public class AppConstants {
    private static final int NO_LEVEL = -1;

    public static int getSdkLevel(Context context, String packageName) {
        return NO_LEVEL;
    }
}
