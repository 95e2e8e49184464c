/*
 * A foreground service that owns one mirror session at a time. A caller binds, hands over the
 * receiver, the session info, the capture consent Intent and a listener, and then calls
 * startMirror. Session starts and ends are posted to one looper thread, so they run in call order.
 * Control calls such as pause, mute and PCM data go straight to the current ScreenCastThread
 * through a volatile field.
 */
package com.hpplay.sdk.source.mirror;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.hpplay.sdk.source.R;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoder;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoderBasic;
import com.hpplay.sdk.source.mirror.sender.MirrorEncoderV2;
import com.hpplay.sdk.source.util.LogBridge;

/**
 * Runs a mirror session in the foreground: makes the screen projection from the consent's
 * Intent, chooses the sender for the receiver and runs the screen cast thread, built on this
 * service's looper thread, which its messages then run on.
 */
public class ScreenCastService extends Service {
    private static final String TAG = "ML::ScreenCastService";
    private static final String CHANNEL_ID = "lelink_mirror";
    private static final int NOTIFICATION_ID = 211;
    /**
     * Intent extra keys that can be used instead of setServiceInfo when the service is started.
     */
    static final String EXTRA_BROWSER_INFO = "key_browserinfo";
    static final String EXTRA_MIRROR_INFO = "key_mirrorinfo";

    private final ServiceBinder mBinder = new ServiceBinder();
    private HandlerThread mLooperThread;
    private Handler mHandler;
    private BrowserInfo mBrowserInfo;
    private MirrorInfoBean mMirrorInfo;
    private MediaProjection mProjection;
    private ILelinkPlayerListener mPlayerListener;
    /**
     * Written on the looper thread and read from the callers' threads, hence volatile.
     */
    private volatile ScreenCastThread mCastThread;

    public class ServiceBinder extends Binder {
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLooperThread = new HandlerThread("ScreenCastLooper");
        mLooperThread.start();
        // Starts and ends are serialized on this thread, so a stop posted after a start always
        // sees the new session.
        mHandler = new Handler(mLooperThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before anything else, so the service enters the foreground as early
        // as possible.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Extras are optional; a start without them keeps whatever setServiceInfo set.
        if (intent != null && intent.hasExtra(EXTRA_BROWSER_INFO)) {
            setServiceInfo((BrowserInfo) intent.getParcelableExtra(EXTRA_BROWSER_INFO),
                    (MirrorInfoBean) intent.getParcelableExtra(EXTRA_MIRROR_INFO));
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // stopMirror only posts its work; quitSafely still runs messages that are already due, so
        // the posted end reaches the session before the looper stops.
        stopMirror();
        mLooperThread.quitSafely();
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists makes no second channel, so this can run on
        // every start.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.tile_label), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar_screening)
                .setContentTitle(getString(R.string.casting_tips))
                .setOngoing(true)
                .build();
    }

    public void setServiceInfo(BrowserInfo browserInfo, MirrorInfoBean mirrorInfo) {
        mBrowserInfo = browserInfo;
        mMirrorInfo = mirrorInfo;
    }

    /**
     * data is the result of the screen capture consent; without a projection token in it there
     * is no projection.
     */
    public void setMediaProjection(Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // RESULT_OK is passed as given, so callers must only hand in data from a granted consent.
        mProjection = manager == null ? null : manager.getMediaProjection(Activity.RESULT_OK, data);
    }

    public void setPlayerListener(ILelinkPlayerListener listener) {
        mPlayerListener = listener;
    }

    /**
     * Starts a session with the receiver set last, ending the one before.
     */
    public void startMirror() {
        final ILelinkPlayerListener listener = mPlayerListener;
        final MediaProjection projection = mProjection;
        final MirrorInfoBean info = mMirrorInfo;
        // The projection is taken once; a second start needs a new consent through
        // setMediaProjection.
        mProjection = null;
        if (projection == null || mBrowserInfo == null || info == null) {
            LogBridge.logWarning(TAG, "no projection or receiver, mirror not started");
            if (listener != null) {
                // The failure is reported to the listener with these two codes, and nothing is
                // posted.
                listener.onError(211000, 211003);
            }
            return;
        }
        // Receivers whose extras have "vv" equal to "2" get the V2 sender; any other value, or
        // none, gets the basic one.
        final MirrorEncoder sender = "2".equals(mBrowserInfo.getExtras().get("vv"))
                ? new MirrorEncoderV2(this, mBrowserInfo, info)
                : new MirrorEncoderBasic(this, mBrowserInfo, info);
        // The posted job uses the values captured above, so setters called after this do not
        // change the session being started.
        mHandler.post(() -> {
            // Any running session is stopped before the new thread starts, so two sessions never
            // capture at once.
            endSession();
            ScreenCastThread thread = new ScreenCastThread(sender, projection, listener, info.getBitRate(),
                    info.isAudioEnable(), info.getSessionId(), info.getConnectSessionId());
            thread.setUseCustomAudio(info.isCustomAudio());
            // Published before start, so control calls can reach the thread as soon as it runs.
            mCastThread = thread;
            thread.start();
        });
    }

    /**
     * Ends the session, after any start still queued; the service leaves the foreground and
     * stops once unbound.
     */
    public void stopMirror() {
        mHandler.post(() -> {
            // Only a real session end leaves the foreground; a stop with nothing running changes
            // nothing.
            if (endSession()) {
                stopForeground(true);
                stopSelf();
            }
        });
    }

    private boolean endSession() {
        ScreenCastThread thread = mCastThread;
        // Cleared before stopping, so control calls made in the meantime find no thread.
        mCastThread = null;
        if (thread == null) {
            return false;
        }
        thread.stopMirror();
        return true;
    }

    public void sendMirrorEvent(int width, int height, int bitRate) {
        // Read once into a local so the null check and the call use the same thread object; the
        // same pattern is used below.
        ScreenCastThread thread = mCastThread;
        if (thread != null) {
            // The thread takes the values in the order bit rate, width, height.
            thread.enforceEncodeParams(bitRate, width, height);
        }
    }

    public void pauseMirror() {
        ScreenCastThread thread = mCastThread;
        if (thread != null) {
            thread.pauseMirror();
        }
    }

    public void resumeMirror() {
        ScreenCastThread thread = mCastThread;
        if (thread != null) {
            // Resuming is done by restarting the thread's encoder.
            thread.restartEncoder();
        }
    }

    public void setAudioMuted(boolean mute) {
        ScreenCastThread thread = mCastThread;
        if (thread != null) {
            thread.muteAudio(mute);
        }
    }

    public void sendMirrorData(int sampleRate, int channel, int bits, byte[] data, int dataLen, int timestamp) {
        ScreenCastThread thread = mCastThread;
        if (thread != null) {
            // PCM is passed to the thread as given; with no session it is dropped.
            thread.updatePcmData(sampleRate, channel, bits, data, dataLen, timestamp);
        }
    }
}
