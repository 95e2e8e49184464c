/*
 * Runs screen mirroring through a ScreenCastService and forwards control calls to it. Resolution
 * and bitrate levels are only stored in fields and then copied into the MirrorInfoBean by
 * startMirror, so they must be set before startMirror to take effect. startMirror checks its
 * inputs, then either reuses an already bound service or starts and binds a new one. The
 * ScreenServiceConnection callback fills in screenCastService and serviceBound and begins
 * mirroring. Until then, every control method that checks serviceBound does nothing.
 */
package com.hpplay.sdk.source.mirror;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkMirrorManager;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.LogBridge;

public class MirrorManagerImpl implements ILelinkMirrorManager {
    private static final String TAG = "MirrorManagerImpl";
    /**
     * Static, so it is shared by all instances; startMirror sets it even when its checks then
     * fail.
     */
    public static long mirrorStartTime = 0L;
    private Context context;
    private ILelinkPlayerListener playerListener;
    private boolean serviceBound;
    /**
     * These defaults are used when setResolutionLevel or setBitrateLevel is never called; 4 * 1024
     * * 1024 is 4194304.
     */
    private int screenWidth = 720;
    private int screenHeight = 1280;
    private int bitRate = 4 * 1024 * 1024;
    private BrowserInfo browserInfo;
    private MirrorInfoBean mirrorInfo;
    private ScreenCastService screenCastService;
    private ScreenServiceConnection serviceConnection;

    public MirrorManagerImpl(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenService(Intent data) {
        LogBridge.logDebug(TAG, "startMirror context:" + context);
        if (context == null) {
            return;
        }
        // An already bound service gets the current info, projection intent and listener pushed
        // directly before mirroring starts again.
        if (serviceBound && screenCastService != null) {
            screenCastService.setServiceInfo(browserInfo, mirrorInfo);
            screenCastService.setMediaProjection(data);
            screenCastService.setPlayerListener(playerListener);
            screenCastService.startMirror();
        } else {
            Intent intent = new Intent(context, ScreenCastService.class);
            intent.putExtra("mirrorSwtich", 0);
            intent.putExtra("key_browserinfo", browserInfo);
            intent.putExtra("key_mirrorinfo", mirrorInfo);
            // Any previous connection is unbound before it is replaced, and a failure there is
            // only logged.
            if (serviceConnection != null) {
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
            }
            // The connection captures the listener and projection intent as they are now, for use
            // once binding completes.
            serviceConnection = new ScreenServiceConnection(playerListener, data);
            // SDK_INT > 28 means API 29 and above, where the service is started in the foreground
            // unless the device check rules that out.
            if (Build.VERSION.SDK_INT > 28 &&
                    !DeviceModeChecker.isForegroundServiceUnsupported()) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Mirroring begins only in onServiceConnected, so startMirror returns before it has
            // started.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void enforceEncodeParams(int bitRate, int width, int height) {
        if (serviceBound && screenCastService != null) {
            // Note the argument order: the service takes width and height first, then bitRate. The
            // stored fields are not updated.
            screenCastService.sendMirrorEvent(width, height, bitRate);
        }
    }

    @Override
    public void mirrorPause() {
        if (serviceBound && screenCastService != null) {
            screenCastService.pauseMirror();
        }
    }

    @Override
    public void release() {
        // Only the listener reference here is cleared; the binding stays, and the connection and
        // service keep the listener they were given.
        playerListener = null;
    }

    @Override
    public void restartEncoder() {
        if (serviceBound && screenCastService != null) {
            screenCastService.resumeMirror();
        }
    }

    @Override
    public void setBitrateLevel(int level) {
        // Level 4 gives 7340032, 5 gives 4194304 and 6 gives 1048576; any other level leaves
        // bitRate unchanged.
        if (4 == level) {
            bitRate = 7 * 1024 * 1024;
        } else if (5 == level) {
            bitRate = 4 * 1024 * 1024;
        } else if (6 == level) {
            bitRate = 1 * 1024 * 1024;
        }
    }

    @Override
    public void setMute(boolean isNeedMute) {
        if (serviceBound && screenCastService != null) {
            screenCastService.setAudioMuted(isNeedMute);
        }
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        playerListener = listener;
    }

    @Override
    public void setResolutionLevel(int level) {
        // Each call starts again from the real screen size, so an earlier level does not carry
        // over. Any level not listed below keeps that real size as it is, zeros included.
        int[] size = ScreenUtil.getRelScreenSize(context);
        screenWidth = size[0];
        screenHeight = size[1];
        if (100 == level) {
            screenWidth = 1440;
            screenHeight = 2160;
        } else if (1 == level) {
            if (screenWidth == 0 || screenHeight == 0) {
                screenWidth = 1080;
                screenHeight = 1920;
            }
        } else if (2 == level) {
            // scale the real screen size down, or fall back to a fixed size when it is unknown
            if (screenWidth != 0 && screenHeight != 0) {
                // Casting truncates, so 1080x1920 becomes 720x1280 and a width of 1081 gives 720.
                screenWidth = (int) (screenWidth / 1.5f);
                screenHeight = (int) (screenHeight / 1.5f);
            } else {
                screenWidth = 1080 / 2;
                screenHeight = 1920 / 2;
            }
        } else if (3 == level) {
            if (screenWidth == 0 || screenHeight == 0) {
                screenWidth = 720;
                screenHeight = 1280;
            }
        }
    }

    @Override
    public void startMirror(Intent data, BrowserInfo browserInfo, MirrorInfoBean info) {
        this.browserInfo = browserInfo;
        mirrorStartTime = System.currentTimeMillis();
        // info is dereferenced before any check, so it must not be null.
        info.setWidth(screenWidth);
        info.setHeight(screenHeight);
        info.setBitRate(bitRate);
        mirrorInfo = info;
        // Without a target device, a failed send is reported and the listener is notified, and no
        // service is started.
        if (this.browserInfo == null) {
            SourceDataReport.getInstance().onMirrorSend(info.getSessionId()
                    , info.getConnectSessionId(), info.getmUri(), 1, 0,
                    String.valueOf(211001)
                    , null);
            if (playerListener != null) {
                playerListener.onError(
                        211000, 211017);
            }
            return;
        }
        // On API 21 and above the projection result intent is required; on older versions null
        // passes through.
        if (Build.VERSION.SDK_INT >= 21) {
            if (data == null) {
                if (playerListener != null) {
                    playerListener.onError(211000, 211017);
                }
                LogBridge.logInfo(TAG, "startMirror must not null or finishing");
                return;
            }
        }
        startScreenService(data);
    }

    @Override
    public void stopMirror() {
        if (context != null) {
            try {
                LogBridge.logDebug(TAG, "----------------------> stop mirror");
                // The service is told to stop only while bound. If unbindService throws, the
                // exception is logged and serviceConnection and serviceBound keep their old
                // values.
                if (serviceBound && screenCastService != null) {
                    screenCastService.stopMirror();
                }
                context.unbindService(serviceConnection);
                serviceConnection = null;
                serviceBound = false;
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    @Override
    public void updatePCMData(int sampledb, int channel, int bits, byte[] data, int dataLen, int timestamp) {
        // PCM audio is forwarded only while the binding is marked active.
        if (serviceBound) {
            screenCastService.sendMirrorData(sampledb, channel, bits, data, dataLen, timestamp);
        }
    }

    /**
     * Being an inner class, it writes the outer screenCastService and serviceBound fields from the
     * binding callbacks.
     */
    private class ScreenServiceConnection implements ServiceConnection {

        private ILelinkPlayerListener playerListener;
        private Intent intent;

        public ScreenServiceConnection(ILelinkPlayerListener listener, Intent data) {
            playerListener = listener;
            intent = data;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogBridge.logInfo(TAG, "ScreenServiceConn onServiceConnected");
            // The binder is expected to be a ScreenCastService.ServiceBinder, and the service is
            // taken from it.
            screenCastService = ((ScreenCastService.ServiceBinder) iBinder).getService();
            // serviceBound becomes true even if getService returned null, so control methods check
            // both values.
            serviceBound = true;
            if (screenCastService != null) {
                screenCastService.setMediaProjection(intent);
                screenCastService.setPlayerListener(playerListener);
                screenCastService.startMirror();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogBridge.logInfo(TAG, "--------- ScreenServiceConn onServiceDisconnected");
            // After the system drops the service, control calls do nothing until a new startMirror
            // binds again. Only this connection's listener is cleared here, not the outer one.
            serviceBound = false;
            playerListener = null;
            screenCastService = null;
        }
    }
}
