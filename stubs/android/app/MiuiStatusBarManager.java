// Stand-in for the MIUI framework class android.app.MiuiStatusBarManager: the plain Android host
// has no MIUI status bar, so applied states are only kept by tag until cleared.
package android.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MiuiStatusBarManager {
    private static final Map<String, MiuiStatusBarState> sStates = new HashMap<>();

    public static void applyState(Context context, MiuiStatusBarState state) {
        synchronized (sStates) {
            sStates.put(state.getTag(), state);
        }
    }

    public static void clearState(Context context, String tag) {
        synchronized (sStates) {
            sStates.remove(tag);
        }
    }
}
