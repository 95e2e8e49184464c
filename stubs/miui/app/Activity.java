// Stand-in for the MIUI framework class miui.app.Activity: on a plain Android host it is the
// platform Activity with nothing added.
package miui.app;

public class Activity extends android.app.Activity {
}
