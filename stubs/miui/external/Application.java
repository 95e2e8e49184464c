// Stand-in for the MIUI framework class miui.external.Application: the application hands its
// lifecycle to the delegate that the subclass creates.
package miui.external;

import android.content.res.Configuration;

public abstract class Application extends android.app.Application {
    private ApplicationDelegate mDelegate;

    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    public void onCreate() {
        super.onCreate();
        mDelegate = onCreateApplicationDelegate();
        mDelegate.attach(this);
        mDelegate.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mDelegate.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mDelegate.onTrimMemory(level);
    }
}
