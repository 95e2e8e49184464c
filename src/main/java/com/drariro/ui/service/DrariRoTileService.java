/*
 * Drives the Quick Settings tile for screen casting. While the tile is listened to, its state
 * follows CommonUtil.isMirrorDisplaying(), and an active cast whose ProjectionService is not
 * running gets that service started again. A click stops whichever casting backend is displaying
 * or, when none is, checks preconditions and opens either the privacy consent screen or the device
 * picker. Every click path ends by collapsing the status bar.
 */
package com.drariro.ui.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.data.PrefWrapper;
import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.activity.DisplayDialogActivity;
import com.drariro.ui.activity.NFCLoadingActivity;
import com.drariro.ui.activity.PrivacyDialogActivity;
import com.drariro.util.CastCondition;
import com.drariro.util.CommonUtil;
import com.drariro.util.Log;
import com.drariro.util.WifiUtil;
import com.miui.lelink.LeLinkController;
import com.miui.miplay.MiPlayAdmin;
import com.miui.wifidisplay.WifiDisplayAdmin;

@TargetApi(Build.VERSION_CODES.N)
public class DrariRoTileService extends TileService {
    private static final String TAG = "ML::DrariRoTileService";
    /**
     * Caller tag stored through CommonUtil.setScreenProjectCaller when a cast is started from the
     * tile.
     */
    public static final String TILE_ENTRANCE = "com.drariro.service.tile";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Log.d(TAG, "onStartListening");
        // The system may provide no tile here, and without one there is nothing to update.
        if (getQsTile() == null) {
            Log.e(TAG, "getQsTile() IS NULL");
            return;
        }

        getQsTile().setLabel(getApplicationContext().getResources().getString(R.string.tile_label));
        if (CommonUtil.isMirrorDisplaying()) {
            getQsTile().setState(Tile.STATE_ACTIVE);
            // Keeps the foreground service, and with it the casting notification, alive whenever
            // mirroring is on but the service is gone.
            if (!ServiceUtil.isServiceRunning(getApplicationContext(), ProjectionService.class.getName())) {
                Log.d(TAG, "restart ProjectionService");
                // The tile knows no device name: the service's own default title stands in.
                ProjectionService.start(getApplicationContext(), getString(R.string.casting_tips),
                        ProjectionService.TYPE_CAST);
            }
        } else {
            getQsTile().setState(Tile.STATE_INACTIVE);
            // When not mirroring, a status bar button left from an earlier cast is cleared.
            StatusBarUtil.removeDrariRoButton();
        }

        // Label and state changes take effect only after updateTile().
        getQsTile().updateTile();
    }

    @Override
    public void onStopListening() {
        Log.d(TAG, "onStopListening");
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        Log.i(TAG, "onClick");
        // Backends are checked in a fixed order, WifiDisplayAdmin first, then MiPlayAdmin, then
        // LeLinkController, and only the first one displaying is stopped; each stop records the
        // same statistic with the tile as source.
        if (WifiDisplayAdmin.getInstance().isDisplaying()) {
            Log.d(TAG, "disconnect miracast");
            WifiDisplayAdmin.getInstance().disconnectWifiDisplay();
            WifiDisplayAdmin.getInstance().closeWifiDisplay();
            StatHelper.trackEvent("cast_stop_way", "com.drariro.service.tile");
        } else if (MiPlayAdmin.getInstance().isDisplaying()) {
            Log.d(TAG, "disconnect miplay");
            MiPlayAdmin.getInstance().disconnectDevice();
            StatHelper.trackEvent("cast_stop_way", "com.drariro.service.tile");
        } else if (LeLinkController.getInstance().isDisplaying()) {
            Log.d(TAG, "disconnect lebo");
            LeLinkController.getInstance().setDisplaying(false);
            LeLinkController.getInstance().stop();
            StatHelper.trackEvent("cast_stop_way", "com.drariro.service.tile");
        } else {
            // A cast started by the NFC loading screen is still in progress, so the click only
            // shows a toast.
            if (NFCLoadingActivity.isActive) {
                Toast.makeText(DrariRoApplication.getAppContext(), R.string.casting_tips, Toast.LENGTH_SHORT).show();
                StatusBarUtil.collapseStatusBar();
                return;
            }

            // A non-zero result is a failed precondition; CastCondition turns the code into its
            // own toast.
            int condition = CastCondition.checkCastCondition();
            if (condition != 0) {
                CastCondition.toastInvalidCondition(condition);
                StatusBarUtil.collapseStatusBar();
                return;
            }

            WifiUtil.closeLowLatency(getApplicationContext());
            CommonUtil.setScreenProjectCaller(getApplicationContext(), TILE_ENTRANCE);

            // Without stored consent the privacy activity comes first; otherwise the picker starts
            // directly, and FLAG_ACTIVITY_NEW_TASK is needed because a service is not an activity
            // context.
            if (!PrefWrapper.isCTAAgreed(DrariRoApplication.getAppContext())) {
                PrivacyDialogActivity.show(getApplicationContext(), 1, null);
            } else {
                Intent intent = new Intent(this, DisplayDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        // Reached after a stop or a launch; the early returns above collapse the panel themselves.
        StatusBarUtil.collapseStatusBar();
    }
}
