/*
 * Connects the app's casting interface to an AirKan receiver. Play calls turn a local path into a
 * URL served by the local HttpServer and pass it to AirKanClient. Receiver events come back
 * through the listener methods and are either forwarded to the delegate or stored in mPlayerInfo,
 * which the getters read without waiting on the network. Photos go through PhotoCaching: one
 * thread uploads images to the receiver under short ids, a second thread queues neighbouring
 * photos from the data source, and short-lived threads display a photo once its upload is done.
 * The play methods need connect() to have stored the remote IP, and queued photo work only runs
 * once startShow has started the worker threads.
 */
package com.drariro.client.service.factory.airkan;

import android.util.Log;

import com.drariro.airkan.protocol.AirKanClient;
import com.drariro.airkan.protocol.AirKanClient.FileType;
import com.drariro.airkan.protocol.AirKanClientListener;
import com.drariro.airkan.protocol.AirKanEventCategory;
import com.drariro.client.service.factory.ClientDataSource;
import com.drariro.client.service.factory.ClientDelegate;
import com.drariro.client.service.factory.IClient;
import com.drariro.client.service.factory.common.PhotoCacheQueue;
import com.drariro.client.service.factory.common.PhotoInfo;
import com.drariro.client.service.factory.common.PhotoInfo.Status;
import com.drariro.client.service.statistic.DrariRoMediaType;
import com.drariro.client.service.statistic.StatHelper;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.FileUtil;
import com.drariro.util.DrariroBitmap;
import com.drariro.util.WifiUtil;
import com.drariro.webserver.HttpServer;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The class serves as both the app-facing IClient and the listener handed to its own AirKanClient.
 * The int-returning calls use 0 for success, -1 when the client call reports failure, -2 when a
 * photo has no cached id, -3 when no web URL could be made, and -4 when there is no connection.
 */
public class AirKanClientProxy implements IClient, AirKanClientListener {
    private static final String TAG = "AirKanClientProxy";

    /**
     * Used as the size of the PhotoCacheQueue, which also sets how far the pre-caching worker
     * reaches ahead of and behind the shown photo.
     */
    private static final int MAX_CACHE = 7;
    /**
     * 640 * 480 * 2 = 614,400 bytes. Non-GIF, non-video files of this size or larger are
     * re-encoded as smaller JPEG bytes before upload.
     */
    private static final long MAX_BMP_SIZE = 640 * 480 * 2;

    private AirKanClient mClient = null;
    private ClientDataSource mDataSource = null;
    private ClientDelegate mDelegate = null;
    /**
     * Holds volume, position, duration and rate. The setters fill it and so do the receiver
     * callbacks, so the getters can answer at once.
     */
    private AirKanPlayerInfo mPlayerInfo = new AirKanPlayerInfo();
    private PhotoCaching mCaching = null;
    /**
     * Recycle flag from startSlideshow. It is passed to requestSlidePhoto each time the receiver
     * asks for the next slide.
     */
    private boolean mSlideRecyle = false;
    /**
     * Set by connect() and cleared by disconnect(). The play methods and isConnected(String)
     * depend on it being non-null.
     */
    private String mRemoteIp = null;
    /**
     * Set to true by didConnected. The first show() after that only queues the photo for caching
     * and does not display or wait.
     */
    private boolean mIsFirstPhoto = false;
    /**
     * Makes the first slide the receiver asks for repeat the current photo instead of advancing
     * through the data source.
     */
    private boolean mIsFirstSlidePhoto = false;
    /**
     * When set, the next uncached show() sends the display command at once and then clears this
     * flag.
     */
    private boolean mIsSlideMode = false;
    /**
     * Connection time in milliseconds, used to measure session length for the stop and failure
     * statistics.
     */
    private long mStart = 0;

    public AirKanClientProxy() {
        mClient = new AirKanClient(this);
        mCaching = new PhotoCaching(MAX_CACHE);
    }

    @Override
    public void setDeviceName(String deviceName) {
        mClient.setDeviceName(deviceName);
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
    public int connect(String remoteIp, int airkanPort, int licodePort) {
        mRemoteIp = remoteIp;
        // Returns 0 as soon as the connect request is issued. The real result arrives later
        // through didConnected or didConnectedFailed.
        mClient.connectPlayCtrlPort(remoteIp, airkanPort, licodePort);
        return 0;
    }

    @Override
    public int disconnect() {
        mRemoteIp = null;
        mClient.disconnect();
        // Reports how many milliseconds have passed since didConnected recorded mStart.
        StatHelper.trackEvent("content_cast_stop", System.currentTimeMillis() - mStart);
        return 0;
    }

    @Override
    public boolean isConnected() {
        return mClient.isConnected();
    }

    @Override
    public boolean isConnected(String remoteIp) {
        if (!mClient.isConnected()) {
            return false;
        }
        if (mRemoteIp == null) {
            return false;
        }
        // The IP match ignores case, so an address given with different letter case still counts
        // as the same receiver.
        if (!mRemoteIp.equalsIgnoreCase(remoteIp)) {
            return false;
        }

        return true;
    }

    @Override
    public int startPlayAudio(String uri, String title, int time, double totalTime) {
        // -4 here means connect() has not stored a receiver IP.
        if (mRemoteIp == null) {
            return -4;
        }

        // Exposes the local file through the HTTP server, using this device's Wi-Fi IP as host.
        // The receiver fetches the media from that URL.
        String url = HttpServer.getInstance().localFileTransferToWebUrl(
                uri, WifiUtil.getLocalIp(DrariRoApplication.getAppContext()));
        if (url == null) {
            return -3;
        }

        StatHelper.trackEvent("content_cast_type", DrariRoMediaType.Audio.toString());

        // The final true marks the item as audio. The video variants pass false.
        boolean isOk = mClient.play(url, title, time, true);
        if (!isOk) {
            return -1;
        }

        // Player info is reset only after the receiver accepted the play request. The volume query
        // result comes back through didGetVolume.
        mPlayerInfo.resetPlayerInfo();
        mClient.getVolume();

        return 0;
    }

    @Override
    public int startPlayAudio(String uri, String subUri, String title, int time, double totalTime) {
        if (mRemoteIp == null) {
            return -4;
        }

        String url = HttpServer.getInstance().localFileTransferToWebUrl(
                uri, WifiUtil.getLocalIp(DrariRoApplication.getAppContext()));
        if (url == null) {
            return -3;
        }

        Log.v(TAG, String.format("startPlayAudio: %s", url));

        StatHelper.trackEvent("content_cast_type", DrariRoMediaType.Audio.toString());

        // This variant also passes subUri to the client, between the title and the start time.
        boolean isOk = mClient.play(url, title, subUri, time, true);
        if (!isOk) {
            return -1;
        }

        mPlayerInfo.resetPlayerInfo();
        mClient.getVolume();

        return 0;
    }

    @Override
    public int startPlayVideo(String uri, String title, int time, double totalTime) {
        if (mRemoteIp == null) {
            return -4;
        }

        String url = HttpServer.getInstance().localFileTransferToWebUrl(
                uri, WifiUtil.getLocalIp(DrariRoApplication.getAppContext()));
        if (url == null) {
            return -3;
        }

        StatHelper.trackEvent("content_cast_type", DrariRoMediaType.Video.toString());

        boolean isOk = mClient.play(url, title, time, false);
        if (!isOk) {
            return -1;
        }

        mPlayerInfo.resetPlayerInfo();
        mClient.getVolume();

        return 0;
    }

    @Override
    public int startPlayVideo(String uri, String subUri, String title, int time, double totalTime) {
        if (mRemoteIp == null) {
            return -4;
        }

        String url = HttpServer.getInstance().localFileTransferToWebUrl(
                uri, WifiUtil.getLocalIp(DrariRoApplication.getAppContext()));
        if (url == null) {
            return -3;
        }
        Log.v(TAG, String.format("startPlayVideo: %s", url));

        StatHelper.trackEvent("content_cast_type", DrariRoMediaType.Video.toString());

        boolean isOk = mClient.play(url, title, subUri, time, false);
        if (!isOk) {
            return -1;
        }

        mPlayerInfo.resetPlayerInfo();
        mClient.getVolume();

        return 0;
    }

    @Override
    public int stopPlay() {
        boolean isOk = mClient.stopPlay();
        if (!isOk) {
            return -1;
        }

        return 0;
    }

    @Override
    public int startShow() {
        // The worker threads start before the displayer, so uploads queued by show() are already
        // being processed.
        mCaching.start();

        mClient.startPhotoDisplayerIfNecessary();

        return 0;
    }

    @Override
    public int show(String uri) {
        // PhotoCaching decides whether to display at once, wait for an upload to finish, or only
        // queue the photo.
        boolean ok = mCaching.show(uri);
        if (!ok) {
            return -1;
        }
        StatHelper.trackEvent("content_cast_type", DrariRoMediaType.Photo.toString());

        return 0;
    }

    @Override
    public int startSlideshow(final int time, boolean recycle) {
        // The first photo the receiver asks for will be mCurrentUri, the photo already on screen.
        mIsFirstSlidePhoto = true;
        mSlideRecyle = recycle;
        mIsSlideMode = true;
        // The interval is only logged. The client is always sent 0.
        boolean isOk = mClient.startSlideshow((short) 0);
        if (!isOk) {
            return -1;
        }

        Log.d(TAG, String.format("startSlideshow: %d", time));

        return 0;
    }

    @Override
    public int stopSlideshow() {
        Log.d(TAG, "stopSlideshow");
        mIsSlideMode = true;
        mIsFirstSlidePhoto = false;
        boolean isOk = mClient.stopDisplay();
        if (!isOk) {
            return -1;
        }

        return 0;
    }

    @Override
    public int stopShow() {
        // Waiting tasks and both workers are stopped before the display itself, so no upload or
        // display command is queued behind the stop.
        mCaching.stop();

        boolean isOk = mClient.stopDisplay();
        if (!isOk) {
            return -1;
        }

        return 0;
    }

    @Override
    public int setVolume(int volume) {
        // The stored value changes before the command is sent, so getVolume returns the requested
        // level even if sending fails.
        mPlayerInfo.setVolume(volume);
        boolean isOk = mClient.setVolume(volume);
        if (!isOk) {
            return -1;
        }

        return 0;
    }

    @Override
    public int getVolume() {
        // -1 means the volume is unknown. A request goes out, but this call still returns -1, and
        // the real value shows up on a later call or through onVolume.
        int volume = mPlayerInfo.getVolume();
        if (volume == -1) {
            mClient.getVolume();
        }

        return volume;
    }

    @Override
    public int setPlaybackProgress(int progress) {
        Log.d(TAG, String.format("setPlaybackProgress: %d", progress));
        mPlayerInfo.setPosition(progress);
        boolean isOk = mClient.setPlaybackProgress(progress);
        if (!isOk) {
            return -1;
        }

        return 0;
    }

    @Override
    public int getPlaybackProgress() {
        int progress = mPlayerInfo.getPosition();
        if (progress == -1) {
            mClient.getPlaybackProgress();
        }

        return progress;
    }

    @Override
    public int getPlaybackDuration() {
        int duration = mPlayerInfo.getDuration();
        // A duration of 0 is also treated as unknown and triggers a new query, unlike progress,
        // where 0 is a valid position.
        if (duration == -1 || duration == 0) {
            mClient.getPlaybackDuration();
        }

        return duration;
    }

    @Override
    public int setPlaybackRate(int rate) {
        mPlayerInfo.setRate(rate);
        boolean isOk = mClient.setPlaybackRate(rate);
        if (!isOk) {
            return -1;
        }

        return 0;
    }

    @Override
    public int getPlaybackRate() {
        return mPlayerInfo.getRate();
    }

    @Override
    public int zoomPhoto(String uri, int centerX, int centerY, int startLevel, int endLevel,
            int outFocusX, int outFocusY, float duration) {
        if (!mClient.isConnected()) {
            return -4;
        }

        // Zoom only works on a photo already in the cache. The cache's -1 becomes return code -2.
        short id = mCaching.getCachedPhotoId(uri);
        if (id == -1) {
            return -2;
        }

        boolean isOk = mClient.zoomPhoto(id, centerX, centerY, startLevel, endLevel, outFocusX,
                outFocusY, duration);
        if (!isOk) {
            return -1;
        }

        return 0;
    }

    @Override
    public int rotatePhoto(String uri, boolean clockwise, float duration) {
        if (!mClient.isConnected()) {
            return -4;
        }

        short id = mCaching.getCachedPhotoId(uri);
        if (id == -1) {
            return -2;
        }

        boolean isOk = mClient.rotatePhoto(id, clockwise, duration);
        if (!isOk) {
            return -1;
        }

        return 0;
    }

    /**
     * Manages photo transfer to the receiver. mCacheQueue holds PhotoInfo entries linked by
     * previous and next URIs. CachingWorker uploads entries one at a time. PreCachingWorker fills
     * in the neighbours around each shown photo. SyncShowWorker runs at most one live
     * WaittingForShowTask that displays a photo once its upload finishes. Uploads happen on worker
     * threads; the display command is sent from show() itself, from a waiting task, or by the
     * receiver's own request for a slide.
     */
    private class PhotoCaching {
        private class CachingWorker implements Runnable {
            /**
             * Bounded at CACHING_COUNT. ArrayBlockingQueue.add throws IllegalStateException
             * instead of blocking once that many items are waiting.
             */
            private BlockingQueue<PhotoInfo> mQueue = null;
            private Thread mThread = null;

            public CachingWorker(int maxQueueSize) {
                mQueue = new ArrayBlockingQueue<PhotoInfo>(maxQueueSize);
            }

            /**
             * The entry is registered in mCacheQueue with status Caching when it is queued, not
             * when the upload finishes. This lets lookups find in-flight photos and skip queuing
             * them again.
             */
            public void put(PhotoInfo info) {
                synchronized (this) {
                    mQueue.add(info);
                }
                info.setStatus(Status.Caching);
                mCacheQueue.addPhoto(info);
            }

            /**
             * Pending entries go back to NotCached, so a later show() finds them by URI and waits
             * for a fresh upload. The photo currently being uploaded is not in the queue and keeps
             * its status.
             */
            public void clear() {
                Log.e(TAG, String.format("CachingWorker clear Q: %d", mQueue.size()));
                synchronized (this) {
                    for (PhotoInfo info : mQueue) {
                        info.setStatus(Status.NotCached);
                    }
                    mQueue.clear();
                }
            }

            public void start() {
                if (mThread == null) {
                    mThread = new Thread(this);
                    mThread.start();
                }
            }

            /**
             * Clears pending work and then queues a PhotoInfo with a null URI. run() exits when it
             * takes that entry. mThread is cleared right away, so start() can create a new thread
             * even if the old one has not yet reached the marker.
             */
            public void stop() {
                if (mThread != null) {
                    clear();
                    put(new PhotoInfo(null));
                    mThread = null;
                }
            }

            @Override
            public void run() {
                while (true) {
                    PhotoInfo info = null;
                    int count = 0;

                    try {
                        // Blocks until an item arrives. That is why the null-URI marker is needed
                        // to wake and end the thread.
                        info = mQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        mQueue.clear();
                        break;
                    }

                    if (info == null) {
                        Log.e(TAG, "photo info is null");
                        mQueue.clear();
                        break;
                    } else if (info.getUri() == null) {
                        mQueue.clear();
                        break;
                    }
                    // the following code checks whether the file exceeds MAX_BMP_SIZE and
                    // shrinks it if so; failed attempts are retried.

                    long start = 0;
                    // The id is the receiver-side handle later used by displayCachedPhoto,
                    // zoomPhoto and rotatePhoto.
                    short id = info.getId();
                    String uri = info.getUri();
                    boolean isOk = false;
                    while (true) {
                        Log.d(TAG, String.format("Caching: [ %d ]", info.getId()));
                        // The type comes from the text after the last dot. For example,
                        // "dir/clip.MP4" gives "MP4", which matches mp4 ignoring case. A name with
                        // no dot yields the whole string and ends up in the size-based branches.
                        String types[] = uri.split("\\.");
                        String ext = types[types.length - 1];
                        if (ext.equalsIgnoreCase("gif")) {
                            // GIFs are uploaded by path only when this entry allows GIF. Otherwise
                            // they are reduced to a still JPEG from the small-bitmap decoder.
                            if (info.getSupportGif()) {
                                start = System.currentTimeMillis();
                                isOk = mClient.cachePhoto(id, uri, FileType.GIF);
                            } else {
                                byte[] data = DrariroBitmap.getSmallBitmap(uri);
                                start = System.currentTimeMillis();
                                isOk = mClient.cachePhoto(id, data, FileType.JPEG);
                            }
                        } else if (ext.equalsIgnoreCase("mp4")) {
                            // For video files, a frame taken from the video is sent as VIDEO_JPEG
                            // image bytes.
                            byte[] data = DrariroBitmap.getFrameFromVideo(uri);
                            start = System.currentTimeMillis();
                            isOk = mClient.cachePhoto(id, data, FileType.VIDEO_JPEG);
                        } else if (ext.equalsIgnoreCase("3gp")) {
                            byte[] data = DrariroBitmap.getFrameFromVideo(uri);
                            start = System.currentTimeMillis();
                            isOk = mClient.cachePhoto(id, data, FileType.VIDEO_JPEG);
                        } else if (FileUtil.getInstance().getFileSize(uri) >= MAX_BMP_SIZE) {
                            byte[] data = DrariroBitmap.getSmallBitmap(uri);
                            start = System.currentTimeMillis();
                            isOk = mClient.cachePhoto(id, data, FileType.JPEG);
                        } else {
                            // start is taken after any decoding, so the logged time covers only
                            // the cachePhoto call.
                            start = System.currentTimeMillis();
                            isOk = mClient.cachePhoto(id, uri, FileType.JPEG);
                        }

                        if (isOk)
                            break;

                        Log.v(TAG, String.format("Cache failed: [ %d ]", info.getId()));
                        // count rises after each failed attempt and is checked before the rise.
                        // Attempts 1 to 11 fail with count 0 to 10 and continue; attempt 12 sees
                        // 11 > 10 and stops. That makes 12 attempts in total.
                        if (count > 10) {
                            Log.v(TAG, "Cache failed, finish!");
                            break;
                        }

                        count++;
                    }

                    if (isOk) {
                        long end = System.currentTimeMillis();
                        Log.v(TAG, String.format("Cache OK: [ %d ], duration: %dms", info.getId(),
                                end - start));
                        // Marking the entry Cached is what a WaittingForShowTask polls for before
                        // it displays the photo.
                        info.setStatus(Status.Cached);
                    } else {
                        // When all attempts fail, the queued photos are dropped and the caching
                        // thread ends.
                        mQueue.clear();
                        break;
                    }
                }
            }
        }

        /**
         * For each photo handed to it, queues uploads for neighbouring photos from the data source
         * in both directions. It skips any neighbour already in mCacheQueue.
         */
        private class PreCachingWorker implements Runnable {
            private BlockingQueue<PhotoInfo> mQueue = null;
            private Thread mThread = null;

            public PreCachingWorker(int maxQueueSize) {
                mQueue = new ArrayBlockingQueue<PhotoInfo>(maxQueueSize);
            }

            public void put(PhotoInfo info) {
                synchronized (this) {
                    mQueue.add(info);
                }
            }

            public void clear() {
                Log.e(TAG, String.format("PreCachingWorker clear Q: %d", mQueue.size()));
                synchronized (this) {
                    mQueue.clear();
                }
            }

            public void start() {
                if (mThread == null) {
                    mThread = new Thread(this);
                    mThread.start();
                }
            }

            public void stop() {
                if (mThread != null) {
                    clear();
                    put(new PhotoInfo(null));
                    mThread = null;
                }
            }

            @Override
            public void run() {
                while (true) {
                    PhotoInfo info = null;

                    try {
                        info = mQueue.take();
                    } catch (InterruptedException e) {
                        break;
                    }

                    if (info == null) {
                        Log.e(TAG, "photo info is null");
                        break;
                    } else if (info.getUri() == null) {
                        break;
                    }

                    // With a cache size of 7, count is (7 - 1) / 2 = 3, so up to three photos
                    // after and three before the shown one are queued, plus the shown photo
                    // itself: seven in all.
                    int count = (mCacheQueue.getMaxSize() - 1) / 2;

                    // Alternating next and previous with growing skip fills both sides evenly:
                    // first one step ahead and behind, then two, and so on.
                    for (int i = 0; i < count; i++) {
                        cacheNextPhoto(info, i);
                        cachePrevPhoto(info, i);
                    }
                }

                mQueue.clear();
            }

            /**
             * Follows up to skip next-links through photos already in the cache, starting at info.
             * It then queues the photo after the last one reached, unless that photo is already
             * cached or queued. Returns true only when a new upload was queued.
             */
            private boolean cacheNextPhoto(PhotoInfo info, int skip) {
                PhotoInfo find = info;

                // find photo -info in the mCacheQueue
                for (int i = 0; i < skip;) {
                    if (find.getNextUri() == null) {
                        break;
                    }

                    // The walk stops at the first link missing from the cache, so a gap is filled
                    // from the nearest photo already present.
                    PhotoInfo photo = mCacheQueue.getPhoto(find.getNextUri());
                    // stop at the last photo found in cache
                    if (photo == null) {
                        break;
                    }
                    find = photo;
                    i++;
                }

                if (find == null) {
                    return false;
                }

                if (find.getNextUri() != null) {
                    if (mCacheQueue.getPhoto(find.getNextUri()) != null) {
                        // the next one was cached or caching in queue
                        return false;
                    }
                }

                // The second argument is false here, while slideshow requests pass the recycle
                // flag.
                String next = mDataSource.getNextPhoto(find.getUri(), false);
                if (next == null) {
                    return false;
                }

                // Links both entries, so later walks can follow find to nextInfo and back.
                find.setNextUri(next);
                PhotoInfo nextInfo = new PhotoInfo(next);
                nextInfo.setPrevUri(find.getUri());
                // Pre-cached photos allow GIF upload, so animated GIFs keep their animation.
                nextInfo.setSupportGif(true);
                Log.d(TAG, String.format("PreCaching Next: %s -> [ %d ]", next, nextInfo.getId()));
                mCachingWorker.put(nextInfo);
                return true;
            }

            /**
             * Mirrors cacheNextPhoto, following previous-links and asking the data source for the
             * previous photo.
             */
            private boolean cachePrevPhoto(PhotoInfo info, int skip) {
                PhotoInfo find = info;
                for (int i = 0; i < skip;) {
                    if (find.getPrevUri() == null) {
                        break;
                    }

                    PhotoInfo photo = mCacheQueue.getPhoto(find.getPrevUri());
                    if (photo == null) {
                        break;
                    }
                    find = photo;
                    i++;
                }

                if (find == null) {
                    return false;
                }

                if (find.getPrevUri() != null) {
                    if (mCacheQueue.getPhoto(find.getPrevUri()) != null) {
                        return false;
                    }
                }

                String prev = mDataSource.getPrevPhoto(find.getUri(), false);
                if (prev == null) {
                    return false;
                }

                find.setPrevUri(prev);
                PhotoInfo prevInfo = new PhotoInfo(prev);
                prevInfo.setNextUri(find.getUri());
                prevInfo.setSupportGif(true);
                Log.d(TAG, String.format("PreCaching Prev: %s -> [ %d ]", prev, prevInfo.getId()));
                mCachingWorker.put(prevInfo);
                return true;
            }
        }

        /**
         * Resets the caching pipeline around one photo, then polls its status and sends the
         * display command once it is cached or once waiting runs out.
         */
        private class WaittingForShowTask implements Runnable {
            private static final int MAX_TIMES = 10;

            private PhotoInfo mPhoto = null;
            private Thread mThread = null;

            /**
             * The thread starts in the constructor, so creating a task starts waiting right away.
             */
            public WaittingForShowTask(PhotoInfo photo) {
                mPhoto = photo;
                mThread = new Thread(this);
                mThread.start();
            }

            public void cancel() {
                mThread.interrupt();
            }

            @Override
            public void run() {
                // Clearing all three queues before adding mPhoto makes it the next upload, ahead
                // of any neighbours left from an earlier photo.
                Log.d(TAG, "Waitting for photo will be show: Start");

                // clear all task in pre-caching queue
                mPreCachingWorker.clear();
                // clear all task in caching queue
                mCachingWorker.clear();
                // clear cached
                mCacheQueue.clear();

                // add photo to the queue head
                mCachingWorker.put(mPhoto);
                // put to pre cache queue
                mPreCachingWorker.put(mPhoto);

                // Polls every 100 ms. times goes 0 to 10 with sleeps in between; at times 11 the
                // check 11 > 10 sends the display command anyway, after about 1.1 seconds, whether
                // or not the upload finished.
                int times = 0;
                while (true) {
                    if (mPhoto.getStatus() == Status.Cached) {
                        Log.d(TAG, String.format("[ %d ] photo is Cached, it will be show.",
                                mPhoto.getId()));

                        mPhoto.setTime(System.currentTimeMillis());
                        mClient.displayCachedPhoto(mPhoto.getId());
                        break;
                    } else if (times > MAX_TIMES) {
                        mPhoto.setTime(System.currentTimeMillis());
                        mClient.displayCachedPhoto(mPhoto.getId());
                        break;
                    }

                    Log.d(TAG,
                            String.format("Waitting for Cached photo: %s -> %d", mPhoto.getUri(),
                                    mPhoto.getId()));
                    // cancel() interrupts the sleep, or makes the next sleep throw if the flag was
                    // already set. The task then returns without displaying.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.d(TAG, String.format("Waitting for photo will be show: cancel -> %d",
                                mPhoto.getId()));
                        return;
                    }
                    times++;
                }

                Log.d(TAG, "Waitting for photo will be show: Stop");
                // A task that finished normally removes itself from the worker's list.
                mSyncShowWorker.removeTask(this);
            }
        }

        /**
         * Keeps the list of waiting tasks, guarded by its own lock, so a new show request can
         * cancel the earlier waits.
         */
        private class SyncShowWorker {
            private ArrayList<WaittingForShowTask> mTasks = new ArrayList<WaittingForShowTask>();

            /**
             * Cancelling all earlier tasks first means only the most recent request ends in a
             * display, even when the user moves through photos quickly.
             */
            public void waittingForShow(PhotoInfo photo) {
                synchronized (mTasks) {
                    for (WaittingForShowTask task : mTasks) {
                        task.cancel();
                    }

                    WaittingForShowTask task = new WaittingForShowTask(photo);
                    mTasks.add(task);
                }
            }

            public void removeTask(WaittingForShowTask task) {
                synchronized (mTasks) {
                    mTasks.remove(task);
                }
            }

            /**
             * Interrupts every waiting task. Called from stop() before the workers are shut down.
             */
            public void removeAllTask() {
                synchronized (mTasks) {
                    for (WaittingForShowTask task : mTasks) {
                        task.cancel();
                    }
                }
            }
        }

        /**
         * Queue capacities for the two workers. They are separate from the cache size, which
         * limits how many photos are kept.
         */
        private static final int PRE_CACHING_COUNT = 128;
        private static final int CACHING_COUNT = 128;

        private PhotoCacheQueue mCacheQueue = null;
        private PreCachingWorker mPreCachingWorker = null;
        private CachingWorker mCachingWorker = null;
        private SyncShowWorker mSyncShowWorker = null;

        /**
         * The URI most recently shown or sent as a slide. requestSlidePhoto uses it to find the
         * next slide.
         */
        private String mCurrentUri = null;

        public PhotoCaching(int maxCount) {
            mCacheQueue = new PhotoCacheQueue(maxCount);
            mPreCachingWorker = new PreCachingWorker(PRE_CACHING_COUNT);
            mCachingWorker = new CachingWorker(CACHING_COUNT);
            mSyncShowWorker = new SyncShowWorker();
        }

        public short getCachedPhotoId(String uri) {
            PhotoInfo info = mCacheQueue.getPhoto(uri);
            if (info == null) {
                return -1;
            }

            return info.getId();
        }

        public void start() {
            mCachingWorker.start();
            mPreCachingWorker.start();
        }

        public void stop() {
            mSyncShowWorker.removeAllTask();
            mPreCachingWorker.stop();
            mCachingWorker.stop();
        }

        /**
         * Always returns true. The branches choose between showing a cached photo, waiting for an
         * in-flight or missing one, and only queuing the first photo after a connection.
         */
        public boolean show(String uri) {
            Log.d(TAG, String.format("show: %s", uri));
            mCurrentUri = uri;

            PhotoInfo info = mCacheQueue.getPhoto(uri);
            if (info == null) {
                // Apart from the first photo after connecting, a photo missing from the cache
                // empties the cache and goes through a waiting task.
                if (!mIsFirstPhoto) {
                    // clear all cached photos
                    mCacheQueue.clear();

                    info = new PhotoInfo(uri);
                    info.setSupportGif(true);
                    Log.d(TAG,
                            String.format("photo is not cached, cache & waitting for show: %s -> [ %d ]",
                                    uri, info.getId()));

                    // in slide mode, show the photo immediately
                    if (mIsSlideMode) {
                        // In slide mode, the display command uses the new entry's id before it is
                        // uploaded. The flag is cleared, so only one show gets this treatment.
                        mIsSlideMode = false;
                        info.setTime(System.currentTimeMillis());
                        mClient.displayCachedPhoto(info.getId());
                    }

                    // Returns early because the waiting task itself passes the photo to the
                    // pre-caching worker.
                    mSyncShowWorker.waittingForShow(info);
                    return true;
                } else {
                    // The first photo after a connection is only queued for upload. Nothing is
                    // displayed or waited on here.
                    mIsFirstPhoto = false;

                    info = new PhotoInfo(uri);
                    info.setSupportGif(true);
                    mCachingWorker.put(info);
                    Log.d(TAG, String.format("first photo, show: %s", uri));
                }
            } else {
                // Caching and NotCached both need a waiting task. The task also re-queues the
                // photo after clearing the queues.
                switch (info.getStatus()) {
                    case Caching:
                    case NotCached: {
                        mSyncShowWorker.waittingForShow(info);
                    }
                        break;
                    case Cached: {
                        Log.d(TAG, String.format("show cached photo: %s -> [ %d ]", info.getUri(),
                                info.getId()));
                        info.setTime(System.currentTimeMillis());
                        mClient.displayCachedPhoto(info.getId());
                    }
                        break;
                }
            }

            // Both the first-photo and already-cached paths fall through to here, so neighbours
            // get pre-cached around them too.
            mPreCachingWorker.put(info);

            return true;
        }

        /**
         * Logs the time between sending the display command and the receiver confirming it. The
         * value set by setTime is used as the start.
         */
        public void didDisplayedPhoto(short id) {
            PhotoInfo info = mCacheQueue.getPhotoById(id);
            if (info != null) {
                long time = System.currentTimeMillis();
                long old = info.getTime();
                Log.v(TAG, String.format("show photo ok [ %d ], duration: %dms", id, time - old));
            }
        }

        /**
         * Called when the receiver reports a failed display. The photo is set to NotCached and a
         * waiting task uploads it again and shows it.
         */
        public void reshowPhoto(short id) {
            Log.d(TAG, String.format("recachePhoto: [ %d ]", id));
            PhotoInfo info = mCacheQueue.getPhotoById(id);
            if (info != null) {
                info.setStatus(Status.NotCached);
                mSyncShowWorker.waittingForShow(info);
            }
        }

        /**
         * Answers the receiver's request for a slide in slot id. The chosen photo is uploaded
         * under that id; no display command is sent here.
         */
        public void requestSlidePhoto(short id, boolean recycle) {
            Log.d(TAG, String.format("requestSlidePhoto: [ %d ]", id));
            // An id of -1 is ignored.
            if (id == -1) {
                return;
            }

            String next = null;
            // the first slide photo should not ask next from data source
            if (mIsFirstSlidePhoto) {
                // The first request after startSlideshow repeats the photo on screen, so the
                // slideshow begins with it.
                next = mCurrentUri;
                mIsFirstSlidePhoto = false;
            } else {
                // Access to the data source is synchronized here because the pre-caching thread
                // also calls it.
                synchronized (mDataSource) {
                    next = mDataSource.getNextPhoto(mCurrentUri, recycle);
                }
            }

            if (next == null) {
                return;
            }

            Log.d(TAG, String.format("next slide: %s -> [%d]", next, id));
            // clear all cached photos
            mCacheQueue.clear();

            // Advancing mCurrentUri means the next request asks for the photo after this one.
            mCurrentUri = next;
            PhotoInfo info = new PhotoInfo(next);
            // The id comes from the receiver, replacing the one PhotoInfo assigned, so the upload
            // fills the slot it asked for.
            info.setId(id);
            // Slides turn off GIF support, so GIF files are sent as still JPEGs.
            info.setSupportGif(false);
            mCachingWorker.put(info);
        }
    }

    @Override
    public void didConnected(AirKanClient client) {
        if (mDelegate != null) {
            mDelegate.onConnected();
        }

        // Only the first show() after this point skips waiting and display.
        mIsFirstPhoto = true;
        mStart = System.currentTimeMillis();
        StatHelper.trackEvent("content_cast_success");
    }

    @Override
    public void didConnectedFailed(AirKanClient client) {
        if (mDelegate != null) {
            mDelegate.onConnectedFailed();
        }
        // Both photo flags are reset, so a later session starts without any leftover slideshow
        // state.
        mIsFirstPhoto = false;
        mIsSlideMode = false;
        StatHelper.trackEvent("content_cast_failure", System.currentTimeMillis() - mStart);
    }

    @Override
    public void didDisconnect(AirKanClient client) {
        if (mDelegate != null) {
            mDelegate.onDisconnected();
        }
        mIsFirstPhoto = false;
        mIsSlideMode = false;
    }

    @Override
    public void onPlaying(AirKanClient client, AirKanEventCategory category) {
        if (mDelegate != null) {
            mDelegate.onPlaying();
        }
    }

    @Override
    public void onPaused(AirKanClient client, AirKanEventCategory category) {
        if (mDelegate != null) {
            mDelegate.onPaused();
        }
    }

    @Override
    public void onStopped(AirKanClient client, AirKanEventCategory category) {
        if (mDelegate != null) {
            mDelegate.onStopped();
        }
    }

    @Override
    public void onLoading(AirKanClient client, AirKanEventCategory category) {
        if (mDelegate != null) {
            mDelegate.onLoading();
        }
    }

    @Override
    public void didStartPlay(AirKanClient client) {
    }

    @Override
    public void didStartPlayFailed(AirKanClient client) {
    }

    @Override
    public void didRequestNextItem(AirKanClient client, boolean loop) {
        if (mDelegate != null) {
            mDelegate.onNextAudio(loop);
        }
    }

    @Override
    public void didRequestPrevItem(AirKanClient client, boolean loop) {
        if (mDelegate != null) {
            mDelegate.onPrevAudio(loop);
        }
    }

    @Override
    public void didGetVolume(AirKanClient client, int volume) {
        mPlayerInfo.setVolume(volume);

        if (mDelegate != null) {
            mDelegate.onVolume(volume);
        }
    }

    @Override
    public void didGetPlaybackProgress(AirKanClient client, int progress) {
        Log.d(TAG, String.format("onGetPlaybackProgress: %d", progress));
        mPlayerInfo.setPosition(progress);
    }

    @Override
    public void didGetPlaybackDuration(AirKanClient client, int duration) {
        Log.d(TAG, String.format("onGetPlaybackDuration: %d", duration));
        mPlayerInfo.setDuration(duration);
    }

    @Override
    public void didGetPlaybackRate(AirKanClient client, int rate) {
        mPlayerInfo.setRate(rate);

        if (mDelegate != null) {
            // A rate of 1 is reported as playing and any other value as paused, while the stored
            // rate keeps the exact value.
            if (rate == 1) {
                mDelegate.onPlaying();
            } else {
                mDelegate.onPaused();
            }
        }
    }

    @Override
    public void didRequestPhoto(AirKanClient client, short id) {
        // Uses the recycle flag from the last startSlideshow call.
        mCaching.requestSlidePhoto(id, mSlideRecyle);
    }

    @Override
    public void didDisplayedPhoto(AirKanClient client, short id) {
        mCaching.didDisplayedPhoto(id);
    }

    @Override
    public void didDisplayedPhotoFailed(AirKanClient client, short id) {
        Log.v(TAG, String.format("show photo failed [ %d ]", id));
        // A failed display leads to a fresh upload and another display attempt for the same id.
        mCaching.reshowPhoto(id);
    }
}
