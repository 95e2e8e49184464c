/*
 * Drives a UPnP/DLNA renderer through UpnpManager's control point. Play requests turn local paths
 * into HttpServer web URLs before sending them, and renderer events arriving through the
 * MediaRenderer.EventListener callbacks are passed on to the ClientDelegate. A RendererInfo caches
 * position, duration, rate and volume, and the getters return these cached values. Slideshows run
 * on a Timer whose task pulls the next URI from the ClientDataSource, so setDataSource must come
 * before startSlideshow. Media playback needs a prior connect, because startPlayVideo refuses
 * while the connected device IP is null.
 */
package com.drariro.client.service.factory.dlna;

import android.util.Log;

import com.drariro.client.service.factory.ClientDataSource;
import com.drariro.client.service.factory.ClientDelegate;
import com.drariro.client.service.factory.IClient;
import com.drariro.client.service.statistic.DrariRoMediaType;
import com.drariro.client.service.statistic.StatHelper;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.WifiUtil;
import com.drariro.webserver.HttpServer;
import com.miui.upnp.MediaRenderer;
import com.miui.upnp.UpnpAVControlPoint;
import com.miui.upnp.UpnpException;
import com.miui.upnp.UpnpManager;

import java.util.Timer;
import java.util.TimerTask;

public class DlnaClientProxy implements IClient, MediaRenderer.EventListener {
    /**
     * Lower bound in milliseconds on the slideshow period; shorter intervals are raised to it.
     */
    private static final int MIN_SLIDESHOW_TASK_INTERNAL = 2000;

    private static final String TAG = "DlnaClientProxy";

    private ClientDataSource mDataSource = null;
    private ClientDelegate mDelegate = null;

    private RendererInfo mRendererInfo = new RendererInfo();
    private String mRemoteIp = null;
    /**
     * URI most recently sent; the slide task asks the data source for the photo after this one and
     * then advances it.
     */
    private String mCurrentUri = null;
    /**
     * Non-null while a slideshow runs; guarded by mSlideTimerLock so that start and stop cannot
     * interleave.
     */
    private Timer mSlideTimer = null;

    private class SlideTask extends TimerTask {
        private boolean isRecycle = false;
        public SlideTask(boolean isRecycle) {
            this.isRecycle = isRecycle;
        }

        @Override
        public void run() {
            try {
                if (!UpnpManager.getControlPoint().isConnected()) {
                    // Cancelling from inside the running task is allowed by Timer: this run
                    // returns and no further runs are scheduled.
                    stopSlideTask();
                    return;
                }
            } catch (UpnpException e) {
                e.printStackTrace();
            }
            final String nextUri = mDataSource.getNextPhoto(mCurrentUri, isRecycle);
            if (nextUri == null) {
                stopSlideTask();
                return;
            }

            // upnp支持web方式取图, 所以我们直接将图片路径转换为web格式
            String webUrl = HttpServer.getInstance().localFileTransferToWebUrl(nextUri, WifiUtil.getLocalIp(DrariRoApplication.getAppContext()));
            if (webUrl == null) {
                stopSlideTask();
                return;
            }
            mCurrentUri = nextUri;

            try {
                UpnpManager.getControlPoint().play(webUrl);
            } catch (UpnpException e) {
                e.printStackTrace();
            }
        }
    }

    private Object mSlideTimerLock = new Object();
    /**
     * Time in ms of the last connect attempt, used for the failure duration and for the session
     * length tracked by disconnect.
     */
    private long mStart = 0;

    /**
     * Polls position and duration while playing. Each successful reply stores both values, sleeps
     * one second on the reply's thread and issues the next request. A failed reply or a thrown
     * exception ends the loop, which restarts only when onPlaying sees playing go from false to
     * true.
     */
    private void getDurationLoop() {
        try {
            UpnpManager.getControlPoint().getPositionInfo(new UpnpAVControlPoint.GetPositionInfoHandler() {
                @Override
                public void onFailed(String error) {

                }

                @Override
                public void onSucceed(long position, long duration) {
                    Log.d(TAG, String.format("%d/%d", (int) position, (int) duration));
                    mRendererInfo.setPosition((int) position);
                    mRendererInfo.setDuration((int) duration);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (playing) {
                        getDurationLoop();
                    }
                }
            });
        } catch (UpnpException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false without touching the timer when a slideshow is already running. The first
     * slide goes out at once (delay 0) and then every interval ms; a request for 500 becomes 2000.
     */
    private boolean startSlideTask(int interval, boolean isRecycle) {
        synchronized (mSlideTimerLock) {
            if (mSlideTimer != null) {
                return false;
            }
            mSlideTimer = new Timer();
            if (interval < MIN_SLIDESHOW_TASK_INTERNAL) {
                interval = MIN_SLIDESHOW_TASK_INTERNAL;
            }
            mSlideTimer.schedule(new SlideTask(isRecycle), 0, interval);
            return true;
        }
    }

    private boolean stopSlideTask() {
        synchronized (mSlideTimerLock) {
            if (mSlideTimer == null) {
                return false;
            }
            mSlideTimer.cancel();
            mSlideTimer = null;
            return true;
        }
    }

    public DlnaClientProxy() {

    }

    @Override
    public int connect(String remoteIp, int remotePort, int timeout) {
        mStart = System.currentTimeMillis();
        try {
            UpnpManager.getControlPoint().connect(remoteIp, this);
            mRemoteIp = UpnpManager.getControlPoint().getConnectedDeviceIp();

            if (mDelegate != null) {
                mDelegate.onConnected();
            }
        } catch (UpnpException e) {
            StatHelper.trackEvent("content_cast_failure", System.currentTimeMillis() - mStart);
            // A failure returns -4 without notifying the delegate, and mRemoteIp keeps its earlier
            // value.
            return -4;
        }
        StatHelper.trackEvent("content_cast_success");
        return 0;
    }

    @Override
    public int disconnect() {
        try {
            UpnpManager.getControlPoint().disconnect();
            mRemoteIp = null;

            if (mDelegate != null) {
                mDelegate.onDisconnected();
            }
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        // The stop event is tracked and 0 returned even when the control point throws, in which
        // case mRemoteIp stays set.
        StatHelper.trackEvent("content_cast_stop", System.currentTimeMillis() - mStart);
        return 0;
    }

    @Override
    public int getPlaybackDuration() {
        // The cache holds whole seconds, the same unit setPlaybackProgress stores after dividing
        // by 1000. The multiplication turns them into milliseconds, so 95 becomes 95000.
        return mRendererInfo.getDuration() * 1000;
    }

    @Override
    public int getPlaybackProgress() {
        return mRendererInfo.getPosition() * 1000;
    }

    @Override
    public int getPlaybackRate() {
        return mRendererInfo.getRate();
    }

    @Override
    public int getVolume() {
        // Sends an asynchronous volume query and then returns the cached volume. The reply updates
        // the cache when its handler runs, so the returned value may come from an earlier reply,
        // setVolume or onVolumeChanged.
        try {
            UpnpManager.getControlPoint().getVolume(new UpnpAVControlPoint.GetVolumeHandler() {
                @Override
                public void onFailed(String error) {
                }

                @Override
                public void onSucceed(int volume) {
                    Log.d(TAG, String.format("%d", volume));
                    mRendererInfo.setVolume(volume);
                }
            });
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        return mRendererInfo.getVolume();
    }

    @Override
    public boolean isConnected() {
        try {
            return UpnpManager.getControlPoint().isConnected();
        } catch (UpnpException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isConnected(String ip) {
        try {
            return UpnpManager.getControlPoint().isConnected(ip);
        } catch (UpnpException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onLoading() {
        Log.d(TAG, "onLoading");
        if (mDelegate != null) {
            mDelegate.onLoading();
        }
    }

    /**
     * Set by startPlayAudio and cleared by startPlayVideo and stopPlay. It decides whether the end
     * of media asks the delegate for the next audio track or reports a stop.
     */
    private boolean mAutoNextAudio = false;

    @Override
    public void onNoMediaPresent_Stopped() {
        Log.d(TAG, "onNoMediaPresent_Stopped");
        // Clearing playing makes the position loop stop after its current sleep.
        playing = false;
        mRendererInfo.setPosition(0);
        mRendererInfo.setDuration(0);
        if (mDelegate != null) {
            if (mAutoNextAudio) {
                mDelegate.onNextAudio(true);
            } else {
                mDelegate.onStopped();
            }
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
        if (mDelegate != null) {
            mDelegate.onPaused();
        }
    }

    /**
     * Shared by the event callbacks and the polling loop. onPlaying starts the loop only when this
     * flag goes from false to true, so repeated playing events while it is already true start no
     * extra loop.
     */
    private boolean playing = false;

    @Override
    public void onPlaying() {
        Log.d(TAG, "onPlaying");
        if (mDelegate != null) {
            mDelegate.onPlaying();
        }
        if (!playing) {
            playing = true;

            // show sets this false and startPlayVideo sets it true, so a photo sent through show
            // does not start position polling.
            if (autoGetPositionInfo) {
                getDurationLoop();
            }
        }
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped");
        playing = false;

        // wait for 'NO_MEDIA_PRESENT'
    }

    @Override
    public void onVolumeChanged(int volume) {
        Log.d(TAG, "onVolumeChanged: " + volume);
        mRendererInfo.setVolume(volume);

        if (mDelegate != null) {
            mDelegate.onVolume(volume);
        }
    }

    @Override
    public int rotatePhoto(String uri, boolean isClockwise, float rotateAngle) {
        return -5;
    }

    @Override
    public void setDataSource(ClientDataSource dataSource) {
        mDataSource = dataSource;
    }

    @Override
    public void setDelegate(ClientDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setDeviceName(String name) {

    }

    @Override
    public int setPlaybackProgress(int progressMs) {
        // Integer division truncates, so 1999 ms becomes 1 s. The cache is set before the remote
        // call, so getPlaybackProgress reflects the new value at once, even if the call throws.
        int progressSeconds = progressMs / 1000;
        mRendererInfo.setPosition(progressSeconds);
        try {
            UpnpManager.getControlPoint().setPlaybackProgress(progressSeconds);
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int setPlaybackRate(int rate) {
        // As with progress and volume, the cached value changes even when the control point
        // throws, and 0 is returned either way.
        mRendererInfo.setRate(rate);
        try {
            UpnpManager.getControlPoint().setPlaybackRate(rate);
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int setVolume(int volume) {
        mRendererInfo.setVolume(volume);
        try {
            UpnpManager.getControlPoint().setVolume(volume);
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int show(String uri) {
        // A failed URL conversion returns -2 after mCurrentUri has already been updated, so a
        // later slideshow continues from this photo. A running slideshow is not stopped here.
        mRendererInfo.setRate(1);
        mCurrentUri = uri;
        autoGetPositionInfo = false;

        // upnp支持web方式取图, 所以我们直接将图片路径转换为web格式
        String webUrl = HttpServer.getInstance().localFileTransferToWebUrl(uri, WifiUtil.getLocalIp(DrariRoApplication.getAppContext()));
        if (webUrl == null) {
            return -2;
        }
        Log.d(TAG, String.format("show: %s", webUrl));

        try {
            UpnpManager.getControlPoint().play(webUrl);
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        StatHelper.trackEvent("content_cast_type", DrariRoMediaType.Photo.toString());
        return 0;
    }

    /**
     * Album text sent with each media play. Only the album overload of startPlayAudio sets it, and
     * it stays in place for later plays until that overload runs again.
     */
    private String extra;
    @Override
    public int startPlayAudio(String uri, String title, int offset, double rate) {
        // The video path plays the media; the session is then marked as audio so the end of
        // media advances to the next track.
        int result = startPlayVideo(uri, title, offset, rate);
        mAutoNextAudio = true;
        return result;
    }

    @Override
    public int startPlayAudio(String uri, String title, String album, int offset, double rate) {
        extra = album;
        return startPlayAudio(uri, title, offset, rate);
    }

    private boolean autoGetPositionInfo = false;

    @Override
    public int startPlayVideo(String uri, String title, int offset, double rate) {
        Log.v(TAG, String.format("startPlayVideo: %s %s", uri, title));
        // Cleared first, so startPlayAudio can only mark an audio session by setting the flag
        // after this call returns.
        mAutoNextAudio = false;

        if (mRemoteIp == null) {
            return -4;
        }

        // Ends any slideshow so that its timer does not replace the media with the next photo.
        stopSlideTask();

        autoGetPositionInfo = true;

        // upnp支持web方式取视频文件, 所以我们直接将视频文件路径转换为web格式
        String webUrl = HttpServer.getInstance().localFileTransferToWebUrl(uri, WifiUtil.getLocalIp(DrariRoApplication.getAppContext()));
        if (webUrl == null) {
            return -3;
        }
        Log.v(TAG, String.format("startPlayVideo: %s", webUrl));
        // The last four characters pick the tracked media type: ".mp3" counts as audio and
        // anything else as video.
        String ext = webUrl.substring(webUrl.length()-4);
        if (ext != null) {
            StatHelper.trackEvent("content_cast_type", ext.equalsIgnoreCase(".mp3") ? DrariRoMediaType.Audio.toString() : DrariRoMediaType.Video.toString());
        }

        try {
            UpnpManager.getControlPoint().play(webUrl, title, extra);
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        // offset is in ms and is applied as whole seconds after play is issued, so 90500 becomes
        // 90.
        if (offset > 0) {
            try {
                int progressSeconds = offset / 1000;
                UpnpManager.getControlPoint().setPlaybackProgress(progressSeconds);
            } catch (UpnpException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    @Override
    public int startPlayVideo(String uri, String title, String album, int offset, double rate) {
        return startPlayVideo(uri, title, offset, rate);
    }

    @Override
    public int startShow() {
        return 0;
    }

    @Override
    public int startSlideshow(int msecs, boolean isRecycle) {
        // Returns -1 when a slideshow is already running.
        return startSlideTask(msecs, isRecycle) ? 0 : -1;
    }

    @Override
    public int stopPlay() {
        mRendererInfo.resetPlayerInfo();
        mAutoNextAudio = false;
        try {
            UpnpManager.getControlPoint().stop();
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int stopShow() {
        // Unlike stopPlay, this clears playing directly so the polling loop ends, and it leaves
        // mAutoNextAudio as it was.
        mRendererInfo.resetPlayerInfo();
        playing = false;

        try {
            UpnpManager.getControlPoint().stop();
        } catch (UpnpException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int stopSlideshow() {
        // Returns -1 when no slideshow was running.
        return stopSlideTask() ? 0 : -1;
    }

    @Override
    public int zoomPhoto(String uri, int x, int y, int width, int height, int dx, int dy, float zoomScale) {
        return -5;
    }
}
