/*
 * Drives a remote player over two TCP links: a callback-driven control link that carries photo,
 * video and audio commands and incoming events, and a synchronous data link to the control peer's
 * data port that carries photo bytes and a blocking ack. Each public command builds a packet
 * object, treats a nonzero make* result as failure and sends the packet bytes on the control link,
 * so false means the packet could not be built or sent. Incoming control bytes reach the inner
 * PlayControlListener, which splits them into framed packets and hands each one by type to a load*
 * method that calls the AirKanClientListener. The player status, the photo-displayer flags and
 * mHasDisconnect are written both by the command methods and by the listener callbacks. The
 * control link must be connected first, because the data link takes its address from the control
 * peer.
 */
package com.drariro.airkan.protocol;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evlerio.airkan.parse.PhotoControlData;
import com.evlerio.airkan.parse.PhotoControlIDList;
import com.evlerio.airkan.parse.PhotoControlPacket;
import com.drariro.airkan.protocol.duokanpacket.PhotoDataPacket;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlIDList;
import com.evlerio.airkan.parse.PlayControlPacket;
import com.evlerio.airkan.parse.ReleasePacket;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;
import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Version;
import com.drariro.airkan.protocol.duokanpacket.parcel.photo.ParcelOfferData;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelEvlerioVideoInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelQueryData;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoBasicInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoURL;
import com.drariro.airkan.protocol.duokanpacket.util.Convertor;
import com.evlerio.airkan.common.video.VideoBasicInfo;
import com.evlerio.airkan.common.video.VideoMetaData;
import com.evlerio.airkan.common.video.VideoURL;
import com.drariro.asio.tcp.client.TcpClient;
import com.drariro.asio.tcp.client.TcpClientListener;
import com.drariro.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance owns both sockets and, through its PlayControlListener, one HandlerThread that
 * runs the heartbeat watchdog; every event goes to the single listener passed to the constructor.
 */
public class AirKanClient {
	private static final String TAG = "AirKanClient";
    /*
     * protocol info
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    /**
     * Bounds the single blocking read in doRecvAck; DEFAULT_TIMEOUT above is the connect timeout
     * for the data link.
     */
    public static final int RECV_TIMEOUT = 3000;
    public static final short DEFAULT_SLIDESHOW_STYLE = 0x0000;
    public static final int DEFAULT_CTRL_PORT = 0x17C8;
    /**
     * Port that connectDataPortIfNecessary dials on the control peer's IP.
     */
    public static final int DEFAULT_DATA_PORT = 0x17C9;
    /**
     * Payload bytes per PhotoDataPacket slice, counting any of the 4 size-trailer bytes that fall
     * into that slice.
     */
    public static final int PHOTODATA_MAX_SIZE = 1439;
    public static final int PHOTODATA_HEADER_LENGTH = 6;
    /**
     * zoomPhoto drops any scale outside MIN_SCALE..MAX_SCALE and still reports success.
     */
    private static float MAX_SCALE = 100.0f;
    private static float MIN_SCALE = 0.1f;
    /*
     * private status
     */
    private PlayerStatus mPlayerStatus;
    /**
     * Set only after the displayer request has been sent; cleared by stopDisplay and by a drop of
     * the control link, so the next photo call sends the request again.
     */
    private boolean mPhotoDisplayerIsStarted = false;
    /**
     * A slideshow asked for before the displayer is up is parked here with its type and started
     * when the offer packet arrives.
     */
    private boolean mWillStartSlideShowMode = false;
    private short mSlideshowType = 0;
    /*
     * private members
     */
    private TcpClient mTcpClientCtrl = null;
    /**
     * Blocking client: send returns only after the write, and recv waits for the photo ack.
     */
    private com.drariro.asio.tcp.sync.TcpClient mTcpClientData = null;
    private AirKanClientListener mListener = null;
    private String mDeviceName = "XiaoMiPhone";
    /**
     * Lets displayCachedPhoto tell a return from slideshow apart from a repeated manual show.
     */
    private PhotoMode mPhotoMode = PhotoMode.ManuShow;
    /**
     * Last zoom that was sent, used to skip exact repeats.
     */
    private ZoomParams mZoomParams = new ZoomParams();
    private PlayControlListener mPlayControlListener;
    /**
     * True from a local disconnect() until the next successful connect; while set, a link drop is
     * not reported and a heartbeat timeout stops the handler thread instead of reporting.
     */
    private boolean mHasDisconnect;

    /**
     * The listener is created before the control client because the client takes it as its
     * callback target; status starts at Disconnect until didConnected moves it to Init.
     */
    public AirKanClient(AirKanClientListener listener) {
        mPlayerStatus = PlayerStatus.Disconnect;
        mPlayControlListener = new PlayControlListener();
        mListener = listener;
        mTcpClientCtrl = new TcpClient(mPlayControlListener);
        mTcpClientData = new com.drariro.asio.tcp.sync.TcpClient();
    }

    /**
     * Sends an in-memory photo as a sequence of slices: offset type 1 for the first, 2 for each
     * middle slice and 0 for the last, with the total length as a 4-byte trailer at the end of the
     * stream. Example with 3000 bytes: a type 1 slice of 1439, then a type 2 slice of 1439 (offset
     * 2878), then a type 0 slice of 122 + 4 = 126 bytes. The result is whether the matching ack
     * arrives.
     */
    public boolean cachePhoto(short photoId, byte[] photoData, FileType type) {
        startPhotoDisplayerIfNecessary();
        connectDataPortIfNecessary();

        // The result of connectDataPortIfNecessary is not used; the link state is checked here
        // instead.
        if (!mTcpClientData.isConnected()) return false;
        // A null array is rejected only after the displayer request and the data connect have
        // already been made.
        if (photoData == null) return false;

        System.currentTimeMillis();
        byte[] photoDataPacket = null;

        // select photo type
        int photo_type = 0;
        if (type == FileType.GIF) {
            photo_type = 2;
        } else if (type == FileType.JPEG) {
            photo_type = 1;
        } else if (type == FileType.VIDEO_JPEG) {
            photo_type = 3;
        } else {
            return false;
        }

        // slice the photo data if exceed the single packet limit
        int offset = 0;
        // A photo of at most 1439 bytes skips this block, leaves offset at 0 and goes straight to
        // the tail handling.
        if (photoData.length > PHOTODATA_MAX_SIZE) {
            byte[] firstSlicedPhotoData = new byte[PHOTODATA_MAX_SIZE];
            System.arraycopy(photoData, 0, firstSlicedPhotoData, 0,
                    PHOTODATA_MAX_SIZE);
            PhotoDataPacket packet1 = PhotoDataPacket.create(
                    (byte) 1, photoId, (byte) photo_type,
                    firstSlicedPhotoData);
            if (packet1 != null) {
                photoDataPacket = packet1.toBytes();
            } else
                return false;
            if (!mTcpClientData.send(photoDataPacket)) return false;

            offset = PHOTODATA_MAX_SIZE;
            // Only whole slices are sent here; a remainder shorter than one slice, including zero,
            // is left for the tail.
            while (photoData.length - offset >= PHOTODATA_MAX_SIZE) {
                int blockLength = PHOTODATA_MAX_SIZE;
                byte[] nd = new byte[blockLength];
                System.arraycopy(photoData, offset, nd, 0, blockLength);
                packet1 = PhotoDataPacket.create((byte) 2, photoId,
                        (byte) photo_type, nd);
                if (packet1 != null) {
                    photoDataPacket = packet1.toBytes();
                } else
                    return false;
                if (!mTcpClientData.send(photoDataPacket)) return false;
                offset += blockLength;
            }
        }

        // the last slice carries the 4-byte total size at its end
        byte[] fileSizeByte = Convertor.intToByteArray(photoData.length);
        // With 2878 bytes, the first slice and one middle slice consume everything, blockLength is
        // 0 and the final slice holds only the 4 trailer bytes.
        int blockLength = photoData.length - offset;
        byte[] leftPhotoData = new byte[blockLength + 4];
        System.arraycopy(photoData, offset, leftPhotoData, 0, blockLength);
        System.arraycopy(fileSizeByte, 0, leftPhotoData, blockLength, 4);
        // When the remainder is within 4 bytes of the limit, the trailer pushes it over, so
        // the tail is split into one full slice (the start slice if none went before) and a
        // short final slice.
        if (leftPhotoData.length <= PHOTODATA_MAX_SIZE) {
            PhotoDataPacket packet2 = PhotoDataPacket.create(
                    (byte) 0, photoId, (byte) photo_type,
                    leftPhotoData);
            if (packet2 != null) {
                photoDataPacket = packet2.toBytes();
            } else
                return false;
            if (!mTcpClientData.send(photoDataPacket)) return false;
        } else {
            // Example with 1437 bytes: the tail plus trailer is 1441, so a type 1 slice of 1439
            // bytes (1437 data, 2 trailer) goes first and then a type 0 slice with the last 2
            // trailer bytes.
            byte[] leftPhotoData1 = new byte[PHOTODATA_MAX_SIZE];
            System.arraycopy(leftPhotoData, 0, leftPhotoData1, 0,
                    PHOTODATA_MAX_SIZE);
            PhotoDataPacket packet2 = PhotoDataPacket.create(
                    (byte) (offset == 0 ? 1 : 2), photoId, (byte) photo_type,
                    leftPhotoData1);
            if (packet2 != null) {
                photoDataPacket = packet2.toBytes();
            } else
                return false;
            if (!mTcpClientData.send(photoDataPacket)) return false;

            int length2 = leftPhotoData.length - PHOTODATA_MAX_SIZE;
            byte[] leftPhotoData2 = new byte[length2];
            System.arraycopy(leftPhotoData, PHOTODATA_MAX_SIZE, leftPhotoData2,
                    0, length2);
            PhotoDataPacket packet3 = PhotoDataPacket.create(
                    (byte) 0, photoId, (byte) photo_type,
                    leftPhotoData2);
            if (packet3 != null) {
                photoDataPacket = packet3.toBytes();
            } else
                return false;
            if (!mTcpClientData.send(photoDataPacket)) return false;
        }

        System.currentTimeMillis();
        // write file done, start to wait for recv
        return doRecvAck(photoId);
    }

    /**
     * Streams a photo file in the same slice format as the array overload; here VIDEO_JPEG is
     * rejected and the size comes from available() on the freshly opened stream.
     */
    public boolean cachePhoto(short photoId, String photoPath, FileType type) {
        startPhotoDisplayerIfNecessary();
        connectDataPortIfNecessary();

        if (!mTcpClientData.isConnected()) return false;
        if (photoPath == null) return false;

        // select photo type
        int photo_type = 0;
        if (type == FileType.GIF) {
            photo_type = 2;
        } else if (type == FileType.JPEG) {
            photo_type = 1;
        } else {
            return false;
        }

        System.currentTimeMillis();

        // Counts every byte sent, trailer bytes included, so the loop ends once fileSize + 4 bytes
        // have gone out.
        long totalcount = 0;

        try {
            FileInputStream fis = new FileInputStream(photoPath);
            int fileSize = fis.available();

            boolean isFirst = true;

            // Runs until all file bytes and all 4 trailer bytes have been sent; a failed send ends
            // the loop early.
            while ((fileSize - totalcount + 4) > 0) {
                byte[] photoData = null;
                int offsettype = 0;

                // select first or not
                if (isFirst) {
                    offsettype = 1;
                } else {
                    offsettype = 2;
                }

                // slice the photo data if exceed the single packet limit;
                // the last slice carries the 4-byte file size at its end
                if (fileSize - totalcount
                        + 4 <= PHOTODATA_MAX_SIZE) {
                    offsettype = 0;

                    // Sized to whatever file bytes are left plus the trailer bytes still owed.
                    photoData = new byte[fileSize - (int) totalcount
                            + 4];
                    // Only trailer bytes are left when the slice before took its start.
                    int fromFile = Math.max(0, fileSize - (int) totalcount);
                    fis.read(photoData, 0, fromFile);
                    byte[] fileSizeByte = Convertor.intToByteArray(fileSize);
                    // The trailer copy starts at 4 minus the trailer bytes still owed. Example
                    // with a 1437-byte file: the first slice carries trailer bytes 0 and 1, this
                    // slice is 2 bytes long, fromFile is 0 and the copy starts at trailer index 2.
                    System.arraycopy(fileSizeByte, 4 - (photoData.length - fromFile), photoData,
                            fromFile, photoData.length - fromFile);
                } else {
                    photoData = new byte[PHOTODATA_MAX_SIZE];
                    // With fewer file bytes than a slice left, the trailer starts in this slice.
                    int fromFile = Math.min(PHOTODATA_MAX_SIZE, fileSize - (int) totalcount);
                    fis.read(photoData, 0, fromFile);
                    System.arraycopy(Convertor.intToByteArray(fileSize), 0, photoData, fromFile,
                            PHOTODATA_MAX_SIZE - fromFile);
                }

                // Offset type is 1 on the first pass and 2 on later passes, and is replaced by 0
                // whenever the rest fits in one slice, so a small file goes out as a single type 0
                // slice.
                PhotoDataPacket packet1 = PhotoDataPacket.create((byte) offsettype, photoId,
                        (byte) photo_type, photoData);
                byte[] photoDataPacket = packet1.toBytes();
                if (mTcpClientData.send(photoDataPacket)) {
                    totalcount += photoData.length;
                } else {
                    break;
                }

                if (isFirst)
                    isFirst = false;
            }

            fis.close();

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached even after a failed send or a caught exception, so the result always comes from
        // the ack read.
        return doRecvAck(photoId);
    }

    /**
     * Asks the receiver to drop its cached photos; only the send result is reported.
     */
    public boolean cleanPhotoCache() {
        PhotoControlData photoControlData = new PhotoControlData(true, 0);
        PhotoControlPacket photoControlPacket = new PhotoControlPacket();
        int ret = photoControlPacket.makeClean(photoControlData);
        if (ret != 0)
            return false;

        byte[] data = photoControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * Returns nothing; the outcome arrives through the listener's didConnected or
     * didConnectedFailed.
     */
    public void connectPlayCtrlPort(String ip, int port, int timeoutMillis) {
        mTcpClientCtrl.connect(ip, port, timeoutMillis);
    }

    /**
     * The flag is set first so the listener's didDisconnect does not report this drop, and the
     * player is closed while the control link is still connected, because closePlayerIfNecessary
     * sends only on a connected link.
     */
    public void disconnect() {
        mHasDisconnect = true;
        closePlayerIfNecessary();
        mTcpClientCtrl.disconnect();
        mTcpClientData.disconnect();
    }

    /**
     * Show mode 1 is sent when coming back from slideshow (and the mode switches to manual); mode
     * 2 is sent when already manual. After startSlideshow, the first call sends 1 and the next
     * sends 2. The display result arrives later as a response handled in loadPhotoControlPacket.
     */
    public boolean displayCachedPhoto(short photoId) {
        int showMode = 1;
        if (mPhotoMode != PhotoMode.ManuShow) {
            mPhotoMode = PhotoMode.ManuShow;
        } else {
            showMode = 2;
        }
        PhotoControlData photoControlData = new PhotoControlData(
                (short) 1, DEFAULT_SLIDESHOW_STYLE,
                photoId, (short) showMode);
        PhotoControlPacket photoControlPacket = new PhotoControlPacket();
        int ret = photoControlPacket.makeShow(photoControlData);
        if (ret != 0)
            return false;

        byte[] data = photoControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    @Override
    protected void finalize() throws Throwable {
        closePlayerIfNecessary();

        super.finalize();
    }

    /**
     * Asks only for the duration flag; the reply comes back as a query result and reaches
     * didGetPlaybackDuration.
     */
    public boolean getPlaybackDuration() {
        ParcelQueryData parcelQueryData = new ParcelQueryData();
        parcelQueryData.querylen = 1;
        PlayControlData playCtrlData = new PlayControlData(parcelQueryData, (byte) 1);
        PlayControlPacket playCtrlPacket = new PlayControlPacket();
        int ret = playCtrlPacket.makeQuery(playCtrlData);
        if (ret != 0)
            return false;

        byte[] data = playCtrlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * Asks only for the position flag; the reply reaches didGetPlaybackProgress.
     */
    public boolean getPlaybackProgress() {
        ParcelQueryData parcelQueryData = new ParcelQueryData();
        parcelQueryData.querypos = 1;
        PlayControlData playCtrlData = new PlayControlData(parcelQueryData, (byte) 1);
        PlayControlPacket playCtrlPacket = new PlayControlPacket();
        int ret = playCtrlPacket.makeQuery(playCtrlData);
        if (ret != 0)
            return false;

        byte[] data = playCtrlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * Asks for the play status; the reply reaches didGetPlaybackRate as 0 when paused, otherwise
     * 1.
     */
    public boolean getPlaybackRate() {
        ParcelQueryData parcelQueryData = new ParcelQueryData();
        parcelQueryData.queryplaystatus = 1;
        PlayControlData playCtrlData = new PlayControlData(parcelQueryData, (byte) 1);
        PlayControlPacket playCtrlPacket = new PlayControlPacket();
        int ret = playCtrlPacket.makeQuery(playCtrlData);
        if (ret != 0)
            return false;

        byte[] data = playCtrlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * Asks for the volume; the reply reaches didGetVolume.
     */
    public boolean getVolume() {
        ParcelQueryData parcelQueryData = new ParcelQueryData();
        parcelQueryData.queryvolume = 1;
        PlayControlData playCtrlData = new PlayControlData(parcelQueryData, (byte) 1);
        PlayControlPacket playCtrlPacket = new PlayControlPacket();
        int ret = playCtrlPacket.makeQuery(playCtrlData);
        if (ret != 0)
            return false;

        byte[] data = playCtrlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    public boolean isConnected() {
        return mTcpClientCtrl.isConnected();
    }

    public boolean isDataConnected() {
        return mTcpClientData.isConnected();
    }

    /**
     * The status is set before the null checks, so a call rejected for a null title or url still
     * leaves PlayAudio or PlayVideo, which closePlayerIfNecessary will later try to stop. The
     * start result comes back as a play response and reaches didStartPlay or didStartPlayFailed.
     */
    public boolean play(String url, String title, int position, boolean isAudio) {
        if (isAudio) {
            mPlayerStatus = PlayerStatus.PlayAudio;
        } else {
            mPlayerStatus = PlayerStatus.PlayVideo;
        }
        if (title == null) return false;
        if (url == null)
            return false;

        // The header is always empty and the device name is whatever setDeviceName last stored.
        VideoBasicInfo videoBasicInfo = new VideoBasicInfo();
        videoBasicInfo.url = url;
        videoBasicInfo.header = "";
        videoBasicInfo.title = title;
        videoBasicInfo.position = position;
        videoBasicInfo.deviceName = mDeviceName;

        VideoMetaData videoMetaData = new VideoMetaData(videoBasicInfo);
        ParcelVideoBasicInfo parcelVideoBasicInfo = new ParcelVideoBasicInfo(videoBasicInfo);

        List<ParcelVideoURL> parcelVideoURLs = new ArrayList<ParcelVideoURL>();
        ArrayList<VideoURL> videoURLs = videoMetaData.getVideoUrlList();
        // Each URL that VideoMetaData derives from the basic info is wrapped for the packet, in
        // list order.
        for (int i = 0; i < videoURLs.size(); i++) {
            ParcelVideoURL parcelVideoURL = new ParcelVideoURL(videoURLs.get(i));
            parcelVideoURLs.add(parcelVideoURL);
        }

        ParcelEvlerioVideoInfo parcelEvlerioVideoInfo = new ParcelEvlerioVideoInfo(
                videoMetaData.getEvlerioVideoInfo());
        PlayControlData playControlData = new PlayControlData(parcelVideoBasicInfo, parcelVideoURLs,
                parcelEvlerioVideoInfo, isAudio);

        PlayControlPacket playControlPacket = new PlayControlPacket();
        int ret = playControlPacket.makePlay(playControlData, isAudio);
        if (ret != 0)
            return false;

        byte[] data = playControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * Same as the other play overload, except that the external subtitle URL is passed on to
     * PlayControlData.
     */
    public boolean play(String url, String title, String externalSubtitleUrl, int position,
            boolean isAudio) {
        if (isAudio) {
            mPlayerStatus = PlayerStatus.PlayAudio;
        } else {
            mPlayerStatus = PlayerStatus.PlayVideo;
        }
        if (title == null) return false;
        if (url == null)
            return false;

        VideoBasicInfo videoBasicInfo = new VideoBasicInfo();
        videoBasicInfo.url = url;
        videoBasicInfo.header = "";
        videoBasicInfo.title = title;
        videoBasicInfo.position = position;
        videoBasicInfo.deviceName = mDeviceName;

        VideoMetaData videoMetaData = new VideoMetaData(videoBasicInfo);
        ParcelVideoBasicInfo parcelVideoBasicInfo = new ParcelVideoBasicInfo(videoBasicInfo);

        List<ParcelVideoURL> parcelVideoURLs = new ArrayList<ParcelVideoURL>();
        ArrayList<VideoURL> videoURLs = videoMetaData.getVideoUrlList();
        for (int i = 0; i < videoURLs.size(); i++) {
            ParcelVideoURL parcelVideoURL = new ParcelVideoURL(videoURLs.get(i));
            parcelVideoURLs.add(parcelVideoURL);
        }

        ParcelEvlerioVideoInfo parcelEvlerioVideoInfo = new ParcelEvlerioVideoInfo(
                videoMetaData.getEvlerioVideoInfo());
        PlayControlData playControlData = new PlayControlData(parcelVideoBasicInfo, parcelVideoURLs,
                parcelEvlerioVideoInfo, isAudio, externalSubtitleUrl);

        PlayControlPacket playControlPacket = new PlayControlPacket();
        int ret = playControlPacket.makePlay(playControlData, isAudio);
        if (ret != 0)
            return false;

        byte[] data = playControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * The angle is passed on as given; a build failure is logged and returns false.
     */
    public boolean rotatePhoto(short photoId, boolean isClockWise, float totalRotateAngle) {
        PhotoControlData photoControlData = new PhotoControlData(photoId, isClockWise,
                totalRotateAngle);
        PhotoControlPacket photoControlPacket = new PhotoControlPacket();
        int ret = photoControlPacket.makeRotate(photoControlData);
        if (ret != 0) {
            Log.d(TAG, "create packet failed");
            return false;
        }

        byte[] data = photoControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * Takes effect only for later play calls and displayer requests; nothing is sent here.
     */
    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    /**
     * Sends a seek to the given position; no reply handling beyond the generic play response is
     * shown.
     */
    public boolean setPlaybackProgress(int position) {
        PlayControlData playControlData = new PlayControlData(position);
        PlayControlPacket playControlPacket = new PlayControlPacket();
        int ret = playControlPacket.makeSeek(playControlData);
        if (ret != 0)
            return false;

        byte[] data = playControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * 0 sends pause and any other value, negative included, sends resume, matching the 0/1 mapping
     * used when the rate is reported back.
     */
    public boolean setPlaybackRate(int playbackRate) {
        PlayControlPacket playControlPacket = new PlayControlPacket();

        int ret;
        if (playbackRate == 0) {
            ret = playControlPacket.makePause();
        } else {
            ret = playControlPacket.makeResume();
        }

        if (ret != 0)
            return false;

        byte[] data = playControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * The value is narrowed to a byte, so anything outside -128..127 wraps, for example 200
     * becomes -56.
     */
    public boolean setVolume(int volume) {
        PlayControlData playControlData = new PlayControlData();
        playControlData.makeVolume((byte) volume);
        PlayControlPacket playControlPacket = new PlayControlPacket();
        int ret = playControlPacket.makeVolume(playControlData);
        if (ret != 0)
            return false;

        byte[] data = playControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * The flag and the DisplayPhoto status are set only after a successful send, so a failed send
     * is retried on the next call. The receiver's offer reply is handled in
     * loadPhotoControlPacket.
     */
    public boolean startPhotoDisplayerIfNecessary() {
        if (mPhotoDisplayerIsStarted)
            return true;

        PhotoControlData photoControlData = new PhotoControlData(mDeviceName, true);
        PhotoControlPacket photoControlPacket = new PhotoControlPacket();
        int ret = photoControlPacket.makeReq(photoControlData);
        if (ret != 0)
            return false;

        byte[] data = photoControlPacket.getData();
        if (!mTcpClientCtrl.send(data))
            return false;

        mPhotoDisplayerIsStarted = true;
        mPlayerStatus = PlayerStatus.DisplayPhoto;
        return true;
    }

    /**
     * When the displayer is already up the slideshow starts at once; otherwise the request is
     * parked and the return value only reflects the displayer request.
     */
    public boolean startSlideshow(short slideshowType) {
        if (mPhotoDisplayerIsStarted) {
            return startSlideShowMode(slideshowType);
        } else {
            mWillStartSlideShowMode = true;
            mSlideshowType = slideshowType;
            return startPhotoDisplayerIfNecessary();
        }
    }

    /**
     * Always returns true whatever photoClose returns; dropping the data link makes the next
     * cachePhoto reconnect.
     */
    public boolean stopDisplay() {
        photoClose();

        mPhotoDisplayerIsStarted = false;
        mWillStartSlideShowMode = false;
        mPlayerStatus = PlayerStatus.Init;
        mTcpClientData.disconnect();
        return true;
    }

    /**
     * The stop send result is not checked; the return value is that of the release packet, which
     * is sent afterwards.
     */
    public boolean stopPlay() {
        PlayControlPacket playControlPacket = new PlayControlPacket();
        int ret = playControlPacket.makeStop();
        if (ret != 0)
            return false;

        byte[] data = playControlPacket.getData();
        mTcpClientCtrl.send(data);
        mPlayerStatus = PlayerStatus.Init;

        return releasePlayer();
    }

    public boolean zoomPhoto(short photoId, int displayLeftTopX, int displayLeftTopY,
            int displayRightBottomX, int displayRightBottomY, int imageLocatedInScreenLeftTopX,
            int imageLocatedInScreenLeftTopY, float scale) {

        // Out-of-range scales return true without sending anything or touching mZoomParams.
        if (scale < MIN_SCALE)
            return true;
        if (scale > MAX_SCALE)
            return true;

        // The first scale seen is kept as originalScale.
        if (mZoomParams.originalScale == 0.0f) {
            mZoomParams.originalScale = scale;
        }
        // A call that repeats the last position at the original scale changes nothing.
        if (mZoomParams.x == displayLeftTopX && mZoomParams.y == displayLeftTopY
                && mZoomParams.scale == scale && mZoomParams.originalScale == scale) {
            return true;
        }
        // Stored before the packet is built, so a later failure to build or send still counts as
        // the last zoom for the repeat check.
        mZoomParams.x = displayLeftTopX;
        mZoomParams.y = displayLeftTopY;
        mZoomParams.scale = scale;

        // The order of these six values is the order the packet builder receives them in.
        int[] params = new int[6];
        params[0] = displayLeftTopX;
        params[1] = displayLeftTopY;
        params[2] = displayRightBottomX;
        params[3] = displayRightBottomY;
        params[4] = imageLocatedInScreenLeftTopX;
        params[5] = imageLocatedInScreenLeftTopY;

        PhotoControlData photoControlData = new PhotoControlData(photoId, params, scale);
        PhotoControlPacket photoControlPacket = new PhotoControlPacket();
        int ret = photoControlPacket.makeViewSync(photoControlData);
        if (ret != 0)
            return false;

        byte[] data = photoControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * Identifies this side by the control socket's own IP.
     */
    private boolean photoClose() {
        Log.d(TAG, "photo close");
        PhotoControlData photoCtrlData = new PhotoControlData(mTcpClientCtrl.selfIp(), false);
        PhotoControlPacket photoCtrlPacket = new PhotoControlPacket();
        int ret = photoCtrlPacket.makeClose(photoCtrlData);
        if (ret != 0)
            return false;

        byte[] data = photoCtrlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    private boolean releasePlayer() {
        ReleasePacket releasePacket = new ReleasePacket();
        // Release type 1 is the only one sent in this code; the receiver's own release arrives
        // through loadReleasePacket.
        int ret = releasePacket.makeRelease((byte) 1);
        if (ret != 0)
            return false;

        byte[] data = releasePacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * The mode is switched before sending, so the next displayCachedPhoto sends show mode 1 even
     * if this send fails.
     */
    private boolean startSlideShowMode(short slideshowType) {
        mPhotoMode = PhotoMode.SlideShow;

        PhotoControlData photoControlData = new PhotoControlData((short) 2,
                slideshowType, (short) 0, (short) 1);
        PhotoControlPacket photoControlPacket = new PhotoControlPacket();
        int ret = photoControlPacket.makeShow(photoControlData);
        if (ret != 0)
            return false;

        byte[] data = photoControlPacket.getData();
        return mTcpClientCtrl.send(data);
    }

    /**
     * Does nothing while the control link is down; otherwise it tears down whatever the status
     * says is active and then leaves the status at Init.
     */
    private void closePlayerIfNecessary() {
        Log.v(TAG, "closePlayerIfNecessary");
        if (mTcpClientCtrl.isConnected()) {
            Log.v(TAG, "closePlayer");
            switch (mPlayerStatus) {
                case Disconnect:
                case Init:
                    break;

                case DisplayPhoto:
                    Log.v(TAG, "DisplayPhoto, stopDisplay");
                    stopDisplay();
                    break;

                case PlayAudio:
                    Log.v(TAG, "PlayAudio, stopPlay");
                    stopPlay();
                    break;

                case PlayVideo:
                    Log.v(TAG, "PlayVideo, stopPlay");
                    stopPlay();
                    break;
            }
            mPlayerStatus = PlayerStatus.Init;
        }
    }

    /**
     * Returns false both when already connected and when the connect fails; callers check
     * isConnected instead.
     */
    private boolean connectDataPortIfNecessary() {
        boolean isConnected = mTcpClientData.isConnected();
        boolean isConnecting = false;
        if (!isConnected) {
            isConnecting = mTcpClientData.connect(mTcpClientCtrl.peerIp(),
                    AirKanClient.DEFAULT_DATA_PORT, AirKanClient.DEFAULT_TIMEOUT);

        }
        return isConnecting;
    }

    /**
     * Blocks for one recv of up to RECV_TIMEOUT. Only a 7-byte reply whose first byte is 5 and
     * whose bytes 3 and 4, decoded by Convertor, equal the sent photo id counts as success; any
     * other reply, or no reply, returns false.
     */
    private boolean doRecvAck(short id) {
        System.currentTimeMillis();

        byte[] data = mTcpClientData.recv(AirKanClient.RECV_TIMEOUT);
        if (data == null)
            return false;

        System.currentTimeMillis();

        // parse ack: 7 bytes, code at [0], photo id at [3..4]
        if (data.length == 7) {
            byte selector = data[0];
            byte[] idBytes = new byte[2];
            idBytes[0] = data[3];
            idBytes[1] = data[4];
            short ackId = Convertor.byteArrayToShort(idBytes);

            switch (selector) {
                case 5:
                    if (ackId == id) {
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * parse returns the photo-control code, or a negative value for a packet it cannot read, which
     * is dropped.
     */
    private void loadPhotoControlPacket(byte[] data, TcpClient socket) {
        PhotoControlPacket photoControlPacket = new PhotoControlPacket();

        int ret = photoControlPacket.parse(data);
        if (ret < 0) {
            return;
        }
        byte code = (byte) ret;

        PhotoControlData photoControlData = null;
        switch (code) {
            case AirkanDef.PHOTOCTRL_CODE_OFFER:
                photoControlData = photoControlPacket.getPhotoCtrlData();
                ParcelOfferData parcelOfferData = new ParcelOfferData();
                parcelOfferData.tcpport = photoControlData.getTcpport();
                parcelOfferData.screenHeight = photoControlData.getScreenHeight();
                parcelOfferData.screenWidth = photoControlData.getScreenWidth();
                parcelOfferData.dataip = socket.peerIp();

                // Completes a slideshow parked by startSlideshow now that the receiver has
                // answered the displayer request.
                if (mWillStartSlideShowMode) {
                    startSlideShowMode(mSlideshowType);
                    mWillStartSlideShowMode = false;
                }
                break;
            case AirkanDef.PHOTOCTRL_CODE_RES:
                photoControlData = photoControlPacket.getPhotoCtrlData();
                int ackId = photoControlPacket.getPhotoCtrlHdr().getId();
                byte errorCode = photoControlData.getErrorCode();
                String errorMsg = photoControlData.getMessage();

                // the message has the form "<text>:<photo id>"
                String[] msgs = errorMsg.split(":");
                // Example: a message "shown:12" gives photo id 12; a message with no colon, or a
                // text after it that is not a number, leaves the id at 0.
                short photoId = 0;
                if (msgs.length > 1) {
                    try {
                        photoId = Short.valueOf(msgs[1]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "invalid photo id in response message");
                    }
                }

                // Maps the response header id back to the code of the request it answers; only
                // responses to a show request reach the listener, error code 2 as failure and 0 as
                // success, with other codes ignored.
                short ackType = PhotoControlIDList.findCodeByID(ackId);
                if (ackType > 0) {
                    switch (ackType) {
                        case AirkanDef.PHOTOCTRL_CODE_SHOW:
                            if (errorCode == 2) {
                                mListener.didDisplayedPhotoFailed(this, photoId);
                            } else if (errorCode == 0) {
                                mListener.didDisplayedPhoto(this, photoId);
                            }
                            break;

                        default:
                            break;

                    }
                }
                break;
            case AirkanDef.PHOTOCTRL_CODE_QUERY:
                Log.d(TAG, "PHOTOCTRL_CODE_QUERY");
                break;
            case AirkanDef.PHOTOCTRL_CODE_QUERY_RESULT:
                Log.d(TAG, "PHOTOCTRL_CODE_QUERY_RESULT");
                break;
            case AirkanDef.PHOTOCTRL_CODE_ROTATE:
                Log.d(TAG, "PHOTOCTRL_CODE_ROTATE");
                break;
            case AirkanDef.PHOTOCTRL_CODE_PULL:
                // Every id in the pull list goes to didRequestPhoto, and then a success response
                // carrying the request's header id is sent back on the same socket.
                PhotoControlData pullData = photoControlPacket.getPhotoCtrlData();
                int[] photoids = pullData.getPullList();
                for (int i = 0; i < photoids.length; i++) {
                    mListener.didRequestPhoto(this, (short) photoids[i]);
                }

                byte responseErrorCode = 0;
                String responseMessage = "pull success";
                PhotoControlData responseData = new PhotoControlData(responseErrorCode,
                        responseMessage);
                ret = photoControlPacket.makeResp(photoControlPacket.getPhotoCtrlHdr().getId(),
                        responseData);
                if (ret == 0) {
                    byte[] responseDatagram = photoControlPacket.getData();
                    socket.send(responseDatagram);
                }

                break;
        }
    }

    /**
     * parse returns the play-control code, or a negative value for a packet it cannot read; most
     * codes are only logged.
     */
    private void loadPlayControlPacket(byte[] data, TcpClient socket) {
        PlayControlPacket playControlPacket = new PlayControlPacket();

        int ret = playControlPacket.parse(data);
        if (ret < 0) {
            return;
        }
        byte code = (byte) ret;

        PlayControlData playControlData = null;
        switch (code) {
            case 1:
                Log.v(TAG, "PLAYCTRL_CODE_PLAY");
                break;
            case 2:
                Log.v(TAG, "PLAYCTRL_CODE_STOP");
                break;
            case 3:
                Log.v(TAG, "PLAYCTRL_CODE_PAUSE");
                break;
            case 4:
                Log.v(TAG, "PLAYCTRL_CODE_RESUME");
                break;
            case 5:
                Log.v(TAG, "PLAYCTRL_CODE_SEEK");
                break;
            case 6:
                Log.v(TAG, "PLAYCTRL_CODE_RESP");
                int respId = playControlPacket.getPlayCtrlHdr().getId();
                playControlData = playControlPacket.getPlayCtrlData();
                byte errorCode = playControlData.getErrorCode();
                playControlData.getMessage();

                // Responses to requests with code 1 or 16 are treated as answers to a play
                // request: error code 0 reaches didStartPlay and anything else reaches
                // didStartPlayFailed.
                byte respCode = PlayControlIDList.findCodeByID(respId);
                if (respCode > 0) {
                    switch (respCode) {

                        case 1:
                        case 16:
                            if (errorCode == 0) {
                                mListener.didStartPlay(this);
                            } else {
                                mListener.didStartPlayFailed(this);
                            }
                            break;

                    }
                }
                break;
            case 7:
                Log.v(TAG, "PLAYCTRL_CODE_QUERY");
                break;
            case 8:
                Log.v(TAG, "PLAYCTRL_CODE_QUERY_RESULT");
                playControlData = playControlPacket.getPlayCtrlData();
                // Each flag set in the reply triggers its own callback, so one reply can report
                // several values.
                ParcelQueryData parcelQueryData = playControlData.getParcelQueryData();
                if (1 == parcelQueryData.querylen) {
                    mListener.didGetPlaybackDuration(this, parcelQueryData.playlength);
                }

                if (1 == parcelQueryData.querypos) {
                    mListener.didGetPlaybackProgress(this, parcelQueryData.position);
                }

                if (1 == parcelQueryData.queryplaystatus) {
                    mListener
                            .didGetPlaybackRate(this, parcelQueryData.pausing == true ? 0 : 1);
                }

                if (1 == parcelQueryData.queryvolume) {
                    mListener.didGetVolume(this, parcelQueryData.volume);
                }
                break;
            case 15:
                Log.v(TAG, "PLAYCTRL_CODE_INFORM");
                break;
            case 9:
                Log.v(TAG, "PLAYCTRL_CODE_REV_REQ");
                playControlData = playControlPacket.getPlayCtrlData();
                byte musicControl = playControlData.getReverseRequest().musicControl;

                // Values 0, 2 and 3 ask for the next item and 1, 4 and 5 for the previous one; the
                // boolean differs per value as written. Any other value is only logged, and the
                // ack is sent in every case.
                switch (musicControl) {
                    case 0:
                        mListener.didRequestNextItem(this, false);
                        break;
                    case 1:
                        mListener.didRequestPrevItem(this, false);
                        break;
                    case 2:
                        mListener.didRequestNextItem(this, true);
                        break;
                    case 3:
                        mListener.didRequestNextItem(this, false);
                        break;
                    case 4:
                        mListener.didRequestPrevItem(this, true);
                        break;
                    case 5:
                        mListener.didRequestPrevItem(this, false);
                        break;
                    default:
                        Log.d(TAG, "undefined req");
                        break;
                }

                // The ack reuses the request's header id; if it cannot be built, nothing is sent.
                PlayControlData reverseData = new PlayControlData(null, 1, true);
                ret = playControlPacket.makeReverseAck(playControlPacket.getPlayCtrlHdr().getId(),
                        reverseData);
                if (ret != 0) {
                    return;
                }
                data = playControlPacket.getData();
                socket.send(data);
                break;
            case 10:
                Log.v(TAG, "PLAYCTRL_CODE_REV_REQ_ACK");
                break;
            default:
                Log.v(TAG, "undefined code");
                break;
        }
    }

    /**
     * The player type sits right after the 3-byte frame header, so packets shorter than 4 bytes
     * are ignored; only the video and photo codes reach onStopped.
     */
    private void loadReleasePacket(byte[] data, TcpClient socket) {
        if (data.length < 4)
            return;
        byte playerType = data[3];
        switch (playerType) {
            case AirkanDef.RELEASE_CODE_VIDEO:
                Log.d(TAG, "to release video player");
                mListener.onStopped(this, AirKanEventCategory.Video);
                break;
            case AirkanDef.RELEASE_CODE_PHOTO:
                Log.d(TAG, "to release photo player");
                mListener.onStopped(this, AirKanEventCategory.Photo);
                break;
        }
    }

    /**
     * Only the version reply (code 2) is examined, and a result other than 1 is only logged; the
     * connection stays up.
     */
    private void loadVersionPacket(byte[] data, TcpClient socket) {
        VersionPacket versionPacket = new VersionPacket();
        int ret = versionPacket.parse(data);
        if (ret < 0) {
            return;
        }

        byte code = (byte) ret;
        switch (code) {
            case 2:
                VersionData versionData = versionPacket.getVersionData();
                if (1 != versionData.getRes()) {
                    Log.w(TAG, "version not supported");
                }
                break;
        }
    }

    /**
     * Unknown is rejected by both cachePhoto overloads, and VIDEO_JPEG only by the file-path
     * overload.
     */
    public enum FileType {
        Unknown, JPEG, GIF, VIDEO_JPEG;
    }

    enum PhotoMode {
        SlideShow, ManuShow;
    }

    /**
     * Decides what closePlayerIfNecessary has to stop: photo display, audio or video playback, or
     * nothing.
     */
    enum PlayerStatus {
        Disconnect, Init, DisplayPhoto, PlayAudio, PlayVideo;
    }

    /**
     * Receives every control-link event and runs a heartbeat watchdog: each heartbeat re-arms a 30
     * s timer, and if it expires the link is treated as lost.
     */
    private class PlayControlListener implements TcpClientListener {
        private final static int AIRKAN_HEARTBEAT_MSG_REMOVE = 1;
        private Handler mHandler;

        /* heartbeat lost time: 30s */
        private static final int HEARTBEAT_LOST_DISCONNECT_TIMEOUT = 30000;

        /**
         * The handler thread starts here and is stopped only when the watchdog fires after a local
         * disconnect.
         */
        public PlayControlListener() {
            HandlerThread playControlHandler = new HandlerThread("playControlListener handler");
            playControlHandler.start();

            mHandler = new Handler(playControlHandler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // If disconnect() was called locally, the expired watchdog stops the thread.
                    // Otherwise the loss is reported and disconnect() is called, and because
                    // disconnect() sets mHasDisconnect, the socket's own didDisconnect does not
                    // report the loss a second time.
                    if (msg.what == AIRKAN_HEARTBEAT_MSG_REMOVE) {
                        Log.d(TAG, "AIRKAN_HEARTBEAT_MSG_REMOVE disconnect, mHasDisconnect: "
                                + mHasDisconnect);
                        if (mHasDisconnect) {
                            getLooper().quit();
                        } else {
                            mListener.didDisconnect(AirKanClient.this);
                            disconnect();
                        }
                    }
                }
            };
        }

        @Override
        public void didConnected(TcpClient socket) {
            // Cleared once the new link is up, so the end of the link disconnect() closed is
            // still skipped while drops of this one are reported.
            mHasDisconnect = false;
            // Init tells closePlayerIfNecessary that nothing is active yet on the new link.
            mPlayerStatus = PlayerStatus.Init;
            mListener.didConnected(AirKanClient.this);

            // The version is announced right after the connect is reported; its reply is handled
            // in loadVersionPacket.
            sendVersion(socket);
        }

        @Override
        public void didConnectedFailed(TcpClient socket) {
            mListener.didConnectedFailed(AirKanClient.this);
        }

        @Override
        public void didDisconnect(TcpClient socket) {
            // Only a drop that was not caused by a local disconnect() is reported.
            if (!mHasDisconnect) {
                Log.d(TAG, "has disconnect,did not callback");
                mListener.didDisconnect(AirKanClient.this);
            }
            // Resetting these makes the next photo call send the displayer request again and drops
            // any parked slideshow.
            mPhotoDisplayerIsStarted = false;
            mWillStartSlideShowMode = false;
            mPlayerStatus = PlayerStatus.Disconnect;
        }

        /**
         * Splits one received buffer into framed packets and dispatches each by its type byte.
         * Example: length bytes 0x01 0x02 give 258 + 3 = 261 bytes for the packet. Parsing stops
         * at a packet that does not fit in what is left, and those bytes are not kept for the next
         * call.
         */
        @Override
        public void didRecvBytes(TcpClient socket, byte[] buffer) {
            int currentLength = 0;
            int remainingLength = buffer.length - currentLength;
            while (remainingLength >= 3) {
                // header: 1 byte type, 2 bytes big-endian body length;
                // the packet length includes the 3-byte header
                short typeId = (short) buffer[currentLength];
                short bodyLength = (short) ((((buffer[currentLength + 1] << 8) & 0xFF00)
                        | (buffer[currentLength + 2] & 0xFF)) + 3);
                if (bodyLength > remainingLength || bodyLength < 0)
                    break;
                byte[] packetData = new byte[bodyLength];
                System.arraycopy(buffer, currentLength, packetData, 0, bodyLength);
                currentLength += bodyLength;

                // get current packet, reset
                remainingLength = buffer.length - currentLength;

                switch (typeId) {
                    // The heartbeat is echoed back unchanged, and the pending timeout is replaced
                    // by a new one, so at most one timer is armed and it fires 30 s after the last
                    // heartbeat.
                    case AirkanDef.AIRKAN_MSG_TYPE_HEARTBEAT:
                        Log.d(TAG, "AIRKAN_MSG_TYPE_HEARTBEAT");
                        if (mHandler.hasMessages(AIRKAN_HEARTBEAT_MSG_REMOVE)) {
                            mHandler.removeMessages(AIRKAN_HEARTBEAT_MSG_REMOVE);
                        }
                        socket.send(packetData);
                        mHandler.sendEmptyMessageDelayed(AIRKAN_HEARTBEAT_MSG_REMOVE,
                                HEARTBEAT_LOST_DISCONNECT_TIMEOUT);
                        break;
                    case AirkanDef.AIRKAN_MSG_TYPE_VERSION:
                        Log.d(TAG, "AIRKAN_MSG_TYPE_VERSION");
                        loadVersionPacket(packetData, socket);
                        break;
                    case AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL:
                        Log.d(TAG, "AIRKAN_MSG_TYPE_PHOTOCTRL");
                        loadPhotoControlPacket(packetData, socket);
                        break;
                    case AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL:
                        Log.d(TAG, "AIRKAN_MSG_TYPE_PLAYCTRL");
                        loadPlayControlPacket(packetData, socket);
                        break;
                    case AirkanDef.AIRKAN_MSG_TYPE_RELEASE:
                        Log.d(TAG, "AIRKAN_MSG_TYPE_RELEASE");
                        loadReleasePacket(packetData, socket);
                        break;
                    default:
                        Log.d(TAG, "undefined type");
                        break;
                }

            }
        }

        @Override
        public void didSendBytes(TcpClient socket, int count) {
        }

        @Override
        public void didSendFailed(TcpClient socket) {
        }

        /**
         * Builds the version announcement from a fixed number and text; the return value tells
         * only whether it was built and sent.
         */
        private boolean sendVersion(TcpClient socket) {
            VersionData versionData = new VersionData(
                    new Version(16777984, "Airkan Protocol Version 1.03"));
            VersionPacket versionPacket = new VersionPacket();

            int ret = versionPacket.makeVersion(versionData);
            if (ret != 0) {
                return false;
            }

            byte[] datagram = versionPacket.getData();
            return socket.send(datagram);
        }

    }

    /**
     * All-zero values mean no zoom has been sent yet; originalScale is assigned only once, by the
     * first in-range zoomPhoto call.
     */
    private class ZoomParams {
        public int x = 0;
        public int y = 0;
        public float scale = 0.0f;
        public float originalScale = 0.0f;

        private ZoomParams() {
        }
    }
}
