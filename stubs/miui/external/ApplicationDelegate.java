// Stand-in for the MIUI framework class miui.external.ApplicationDelegate: a context over the
// application that receives the application's lifecycle calls.
package miui.external;

import android.content.ContextWrapper;
import android.content.res.Configuration;

public class ApplicationDelegate extends ContextWrapper {
    public ApplicationDelegate() {
        // The base context is the application, set by attach before onCreate.
        super(null);
    }

    void attach(Application application) {
        attachBaseContext(application);
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onTrimMemory(int level) {
    }
}
