/*
 * A bound Android service that offers photo casting to other apps through IPhotoCastService and
 * passes each request to MiPlayAdmin. Clients register callbacks through init, and when
 * DrariRoCastManager reports that a cast stopped, every registered callback receives onEnd. Most
 * commands first check that MiPlay is displaying, returning -4 if it is not and 1 on success.
 * Destroying the service, or any client calling release, stops the slideshow and photo show and
 * clears the photo data source, which affects every client.
 */
package com.drariro.client.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.sdk.photo.IPhotoCastCallback;
import com.drariro.sdk.photo.IPhotoCastDataSource;
import com.drariro.sdk.photo.IPhotoCastService;
import com.drariro.util.notification.FeatureCastConstant;
import com.miui.miplay.MiPlayAdmin;

import java.util.List;

public class PhotoCastService extends Service {
    private static final String TAG = "ML::PhotoCastService";
    /**
     * The only package that may hold the virtual cast app; any other non-null value makes
     * checkAccess return -6.
     */
    private static final String PACKAGE_GALLERY = "com.miui.gallery";

    /**
     * RemoteCallbackList unregisters a callback by itself when its process dies; this override
     * only logs the event.
     */
    private RemoteCallbackList<IPhotoCastCallback> mRemoteCallbacks =
            new RemoteCallbackList<IPhotoCastCallback>() {
        @Override
        public void onCallbackDied(IPhotoCastCallback callback) {
            Log.i(TAG, "onCallbackDied");
        }
    };

    private DrariRoCastManager.ICastListener mCastListener =
            new DrariRoCastManager.ICastListener() {
        @Override
        public void onStart(DrariRoDevice device) {

        }

        @Override
        public void onStop(DrariRoDevice device, int reason) {
            Log.i(TAG, "trigger DrariRo cast stop");
            try {
                // beginBroadcast takes a snapshot of the registered callbacks, and finishBroadcast
                // must follow on every path, which is why it sits in the inner finally.
                int count = mRemoteCallbacks.beginBroadcast();
                try {
                    for (int i = 0; i < count; i++) {
                        mRemoteCallbacks.getBroadcastItem(i).onEnd();
                    }
                } finally {
                    mRemoteCallbacks.finishBroadcast();
                }
            } catch (Exception e) {
                // An exception from any onEnd is logged here and also ends the loop, so callbacks
                // after it receive no onEnd for this stop.
                Log.e(TAG, "catch callback error: " + e.getMessage());
            }
        }
    };

    /**
     * Resolves the calling app from Binder state, so it only gives a useful answer on a binder
     * call. A uid that maps to exactly one package gives that package. For a shared uid, it uses
     * the running process whose pid matches the caller, and if there is none, the package
     * manager's name for the uid.
     */
    private String getCallerName() {
        int uid = Binder.getCallingUid();
        PackageManager pm = this.getPackageManager();
        String[] packageNameArray = pm.getPackagesForUid(uid);
        if (packageNameArray != null && packageNameArray.length == 1) {
            return packageNameArray[0];
        }

        int pid = Binder.getCallingPid();

        ActivityManager am =
                (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<?> processes = am.getRunningAppProcesses();
        if (processes != null && processes.size() > 0) {
            for (RunningAppProcessInfo p: (List<RunningAppProcessInfo>) processes) {
                if (p.pid == pid) {
                    return p.processName;
                }
            }
        }

        return pm.getNameForUid(uid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Each bind gets a new stub, but every stub shares this service's callback list and
        // MiPlayAdmin state.
        return new PhotoCastServiceImpl();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // Registering here and removing in onDestroy tie the cast-stop listener to the service's
        // lifetime.
        DrariRoCastManager.getInstance().addListener(mCastListener);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        DrariRoCastManager.getInstance().removeListener(mCastListener);
        MiPlayAdmin.getInstance().stopPhotoSlideshow();
        MiPlayAdmin.getInstance().stopPhotoShow();
        MiPlayAdmin.getInstance().setPhotoDataSource(null);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    public class PhotoCastServiceImpl extends IPhotoCastService.Stub {
        /**
         * Returns 1 when access is allowed, or the code of the first failing check, in this order:
         * -4 when MiPlay is not displaying, -6 when an app other than the gallery holds the
         * virtual cast, and -5 when MiPlay reports no photo support. For example, displaying with
         * no virtual app and photo support gives 1.
         */
        @Override
        public int checkAccess() throws RemoteException {
            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.i(TAG, "checkAccess not MiPlay cast");
                return -4;
            }

            String virtualApp = FeatureCastConstant.getInstance().getVirtualCastApp();
            if (virtualApp != null && !PACKAGE_GALLERY.equals(virtualApp)) {
                Log.i(TAG, "small window cast");
                return -6;
            }

            // check miplay support
            if (!MiPlayAdmin.getInstance().isPhotoSupport()) {
                Log.i(TAG, "checkAccess MiPlay not support");
                return -5;
            }

            Log.i(TAG, "checkAccess support");
            return 1;
        }

        @Override
        public String getCastingDeviceName() throws RemoteException {
            Log.i(TAG, "getCastingDeviceName");

            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.e(TAG, "not miplay cast");
                // Returns an empty string when not casting, whereas getCastingDeviceSize returns
                // null in the same case.
                return "";
            }

            return MiPlayAdmin.getInstance().getDisplayingDeviceName();
        }

        @Override
        public int[] getCastingDeviceSize() throws RemoteException {
            Log.i(TAG, "getCastingDeviceSize");
            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.e(TAG, "not miplay cast");
                return null;
            }

            return MiPlayAdmin.getInstance().getDisplayingDeviceSize();
        }

        @Override
        public int init(IPhotoCastCallback callback) throws RemoteException {
            Log.i(TAG, "init");
            try {
                synchronized (mRemoteCallbacks) {
                    mRemoteCallbacks.register(callback);
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            // Always returns 0, even when registration throws.
            return 0;
        }

        @Override
        public int release(IPhotoCastCallback callback) throws RemoteException {
            Log.i(TAG, "release");
            try {
                synchronized (mRemoteCallbacks) {
                    mRemoteCallbacks.unregister(callback);
                }
                // Unregistering any one client also stops the shared slideshow and photo show and
                // clears the data source for everyone.
                MiPlayAdmin.getInstance().stopPhotoSlideshow();
                MiPlayAdmin.getInstance().stopPhotoShow();
                MiPlayAdmin.getInstance().setPhotoDataSource(null);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            return 0;
        }

        @Override
        public int rotate(String url, float degrees) throws RemoteException {
            Log.i(TAG, "rotate: " + url + ", degree: " + degrees);

            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.e(TAG, "not miplay cast");
                return -4;
            }

            // Unlike checkAccess, the commands check only isDisplaying, not photo support or the
            // virtual cast app.
            MiPlayAdmin.getInstance().rotatePhoto(url, degrees);
            return 1;
        }

        @Override
        public int setDataSource(IPhotoCastDataSource dataSource) throws RemoteException {
            Log.i(TAG, "setDataSource");
            // There is no displaying check, so a data source can be set before casting starts.
            // Passing null clears the data source through the same call that release uses.
            MiPlayAdmin.getInstance().setPhotoDataSource(dataSource);
            return 1;
        }

        @Override
        public int show(String url) throws RemoteException {
            Log.i(TAG, "show: " + url);

            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.e(TAG, "not miplay cast");
                return -4;
            }

            MiPlayAdmin.getInstance().showPhoto(url);
            return 1;
        }

        @Override
        public int startSlide() throws RemoteException {
            Log.i(TAG, "startSlide");

            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.e(TAG, "not miplay cast");
                return -4;
            }

            MiPlayAdmin.getInstance().startPhotoSlideshow();
            return 1;
        }

        @Override
        public int stop() throws RemoteException {
            Log.i(TAG, "stop");

            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.e(TAG, "not miplay cast");
                return -4;
            }

            MiPlayAdmin.getInstance().stopPhotoShow();
            return 1;
        }

        @Override
        public int stopSlide() throws RemoteException {
            Log.i(TAG, "stopSlide");

            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.e(TAG, "not miplay cast");
                return -4;
            }

            MiPlayAdmin.getInstance().stopPhotoSlideshow();
            return 1;
        }

        @Override
        public int zoom(String url, int left, int top, int right,
                        int bottom, int width, int height, float scale) throws RemoteException {
            Log.i(TAG, "zoom: " + url + ", scale: " + scale);

            // check miplay cast
            if (!MiPlayAdmin.getInstance().isDisplaying()) {
                Log.e(TAG, "not miplay cast");
                return -4;
            }

            // The rectangle, size and scale are passed through unchanged; no range checks are made
            // here.
            MiPlayAdmin.getInstance().zoomPhoto(url, left, top, right, bottom, width, height, scale);
            return 1;
        }
    }
}
