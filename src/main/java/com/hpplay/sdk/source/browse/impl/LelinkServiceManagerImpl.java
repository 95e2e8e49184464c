/*
 * Ties device discovery, cloud authentication and pin-code lookups into one manager that the host
 * app configures and drives. The constructor builds the BrowserManager and registers two broadcast
 * receivers. setLelinkSetting then stores the credentials in Session, loads cloud endpoints from
 * Preference and starts authentication. Its result comes back through the shared
 * AuthResultListener, which sets authSuccess and authErrorCode. browse, the network receiver and
 * the time-tick receiver read those fields to decide whether to run authentication again, while
 * setOption routes integer option codes to small handlers. release tears the browser manager,
 * worker threads and receivers down again.
 */
package com.hpplay.sdk.source.browse.impl;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.LeLog;
import com.hpplay.common.utils.NetworkUtil;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IConferenceFuzzyMatchingPinCodeListener;
import com.hpplay.sdk.source.browse.api.ILelinkServiceManager;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.browse.option.OptionNames;
import com.hpplay.sdk.source.browse.handler.ServiceInfoParseThread;
import com.hpplay.sdk.source.browse.pincode.PinCodeParser;
import com.hpplay.sdk.source.browse.pincode.PinCodeServiceInfo;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.IdGenerator;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An auth listener given through option 65540 is only handed to AuthSDK inside initAuth, so it
 * must be set before setLelinkSetting if it is to receive the first result.
 */
public class LelinkServiceManagerImpl implements ILelinkServiceManager {
    private static final String TAG = "LelinkServiceManagerImpl";
    // happycast的包名
    private static final String HAPPYCAST_PACKAGE = "com.hpplay.happycast";
    /**
     * Holds an application context whichever context the caller passes, so the receivers
     * registered on it and the long-lived workers do not keep an Activity reachable.
     */
    private Context mContext;
    /**
     * Stays true until the first auth callback of either kind; the network receiver only
     * re-authenticates once it is false, that is after the first attempt has reported back.
     */
    private boolean firstBoot = true;
    /**
     * Set only by AuthResultListener; it gates pin-code parsing through
     * DeviceModeChecker.isAuthAllowed and stops the retry paths in browse and reInitAuth while
     * true.
     */
    private boolean authSuccess;
    private boolean browsing = false;
    private int buildOption;
    /**
     * Created by initLelinkRelationHandler on its own HandlerThread and started by an auth
     * callback only when that callback's startRelation flag is set; null means not yet created, or
     * released.
     */
    private RelationHandler lelinkRelationHandler;
    /**
     * Passed to AuthSDK in initAuth even when still null, because it is only filled by option
     * 65540.
     */
    private AuthListener authListener;
    private PinCodeParser pinCodeParser;
    private IConferenceFuzzyMatchingPinCodeListener fuzzyMatchingListener;
    /**
     * Null in mirror builds and after release or option 65543, which is why every use checks it
     * first.
     */
    private BrowserManager browserManager;
    // 解析设备信息的线程
    private ServiceInfoParseThread parseHandler;
    /**
     * A new worker is started only when none exists or the previous one has finished.
     */
    private ServiceInfoParseThread interactHandler;
    /**
     * Starts at -100, which no branch tests; onAuthFailed stores the real failure code, and 402
     * makes browse, the network receiver and onAuthFailed skip their retry and recovery steps.
     */
    private int authErrorCode = -100;


    /**
     * Both receivers are set back to null after unregistering, so a second release or option 65543
     * does not unregister the same receiver twice.
     */
    private NetworkAndTimeChangeReceiver networkReceiver;
    private TimeTickReceiver timeTickReceiver;
    private LelinkServiceInfo serviceInfo;
    /**
     * One instance serves every auth attempt; its startRelation flag is overwritten before each
     * start or retry, so the latest caller's choice applies to the next result.
     */
    private AuthResultListener authCallback = new AuthResultListener();

    // 权限过期时间
    private int expireTime;

    //app鉴权成功时间
    private long authSuccessTime;
    // auth失败后，browse时auth重试次数
    private int authRetryCount = 0;

    /**
     * Runs before any credentials are known, so both receivers are live and may fire before
     * setLelinkSetting; their handlers only re-authenticate after an auth result has cleared
     * firstBoot.
     */
    public LelinkServiceManagerImpl(Context context) {
        if (context instanceof Application) {
            this.mContext = context;
        } else {
            this.mContext = context.getApplicationContext();
        }
        this.buildOption = 0;
        // 初始化扫描评估的handler以及广播
        initBrowserManager();
        registerReceivers();
        if (DeviceModeChecker.isVendorBuild() || DeviceModeChecker.isManufacturerBuild()) {
            HapplayUtils.initManufacture(mContext);
        }
    }


    @Override
    public void deleteRemoteServiceInfo(LelinkServiceInfo... serviceInfos) {
        // With no browser manager (mirror build or after release) the deletion is dropped without
        // any error.
        if (browserManager != null) {
            browserManager.deleteDevices(serviceInfos);
        }
    }

    @Override
    public void removeLocalServiceInfo(LelinkServiceInfo serviceInfo) {

    }

    @Override
    public void setDebug(boolean debug) {
        if (debug) {
            LeLog.enableAllTrace();
        } else {
            LeLog.enableTrace(true);
        }
    }

    @Override
    public void setLelinkSetting(LelinkSetting setting) {
        // The MAC, and the IMEI when one exists, held by DeviceUtil are replaced with their
        // strEncrpyt form; this runs before checkSetting, so it takes effect even when the setting
        // is then rejected.
        if (DeviceModeChecker.isDeviceIdEncryptBuild()) {
            LogBridge.logDebug("LelinkSetting", HapplayUtils.getMac() + "    strEncrpyt  " + HapplayUtils.strEncrpyt(HapplayUtils.getMac()));
            DeviceUtil.setMac(HapplayUtils.strEncrpyt(HapplayUtils.getMac()));
            if (!TextUtils.isEmpty(DeviceUtil.getIMEI(mContext)))
                DeviceUtil.setIMEI(HapplayUtils.strEncrpyt(DeviceUtil.getIMEI(mContext)));

        } else if (DeviceModeChecker.isManufacturerBuild() || DeviceModeChecker.isVendorBuild()) {
            Session.getInstance().mac = "00:00:00:00:00:00";
        }
        // checkSetting throws IllegalArgumentException on a null setting or an empty key or
        // secret, so initSdk only receives a setting that has both.
        checkSetting(setting);
        // 初始化sdk的信息，包括验证
        initSdk(setting);
    }

    @Override
    public void setOnBrowseListener(IBrowseListener iBrowseListener) {
        if (browserManager != null) {
            browserManager.setListener(iBrowseListener);
        }
    }

    @Override
    public void addQRServiceInfo(String qrCodeId, IParceResultListener listener) {
        if (browserManager != null) {
            browserManager.parseQRCode(qrCodeId, listener);
        }
    }

    @Override
    public void addPinCodeServiceInfo(String pinCode, IParceResultListener listener) {
        // Without successful auth, as judged by DeviceModeChecker.isAuthAllowed, the listener
        // receives 3 with a null service and no lookup is started.
        if (DeviceModeChecker.isAuthAllowed(authSuccess)) {
            pinCodeParser = getPinCodeParser();
            // The parser is shared, so this listener replaces whichever one an earlier call
            // installed.
            pinCodeParser.setParceResultListener(listener);
            pinCodeParser.parsePinCode(new PinCodeServiceInfo(pinCode));
        } else {
            if (listener != null) {
                listener.onParceResult(3, null);
            }
            LogBridge.logInfo(TAG, "addPinCodeServiceInfo auth failed");
        }
    }

    @Override
    public List<LelinkServiceInfo> getLelinkServiceInfos() {
        // Returns null rather than an empty list when there is no browser manager.
        if (browserManager == null) {
            return null;
        }
        return browserManager.getServices();
    }


    @Override
    public Object setOption(int option, Object... values) {
        LogBridge.logInfo(TAG, "setOption option: " + OptionNames.getName(option));
        // Every option, even 65543 which never reads its values, needs at least one value: a null
        // or empty array returns Integer 0 before the switch, while an unknown option code returns
        // null.
        if (values == null || values.length <= 0) {
            LogBridge.logWarning(TAG, "setOption invalid values");
            return 0;
        }
        Object result = null;
        switch (option) {
            case 1048612:
                result = setPinCodeServiceOption(values);
                break;
            case 1048594:
                result = setStaffInfoOption(values);
                break;
            case 65540:
                result = setAuthListenerOption(values);
                break;
            case 1048611:
                result = setPinCodeListenerOption(values);
                break;
            case 65541:
                result = setFilterTv501Option(values);
                break;
            case 1048593:
                result = setConferenceServerUrlOption(values);
                break;
            case 1048615:
                result = setLogCallbackOption(values);
                break;
            case 65539:
                result = setInteractListenerOption(values);
                break;
            // Stops scanning without a full release: the browser manager, interaction worker and
            // network receiver go, but the time-tick receiver, parse worker and auth state remain,
            // so periodic re-authentication keeps running.
            case 65543:
                if (browserManager != null) {
                    browserManager.reset();
                    browserManager = null;
                }
                if (interactHandler != null) {
                    interactHandler.cancel();
                }
                if (networkReceiver != null) {
                    mContext.unregisterReceiver(networkReceiver);
                    networkReceiver = null;
                }
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onPushButtonClick() {
        // Each report carries a fresh session id from IdGenerator and the app version that initSdk
        // stored.
        SourceDataReport.getInstance().onPushButtonClick(IdGenerator.generateSessionId(), Session.getInstance().appVersion);
    }

    @Override
    public void browse(int serviceFilter) {
        // Mirror builds never scan; initBrowserManager also skips creating the manager for them.
        if (DeviceModeChecker.isMirrorBuild()) {
            LogBridge.logWarning(TAG, "browse mirror mode,ignore");
            return;
        }
        // 非happycast的通用设备，只有存在调试文件"lebo_debug"时才保留扫描类型
        if (!HAPPYCAST_PACKAGE.equalsIgnoreCase(mContext.getPackageName())) {
            // For such devices a requested filter, say 3, reaches BrowserManager as 0 unless the
            // debug file exists under the sdcard_hpplay path.
            if (isGeneralDevice()) {
                String debugPath = ContextPath.jointPath(Session.getInstance().contextPath.getPath("sdcard_hpplay"), "lebo_debug");
                File filepath = new File(debugPath);
                if (!filepath.exists()) {
                    serviceFilter = 0;
                }
            }
        }
        browsing = true;
        LogBridge.logInfo(TAG, "browse isAuthSuccess:" + authSuccess);
        // At most three retries per manager lifetime, since authRetryCount is only reset by
        // release; a stored failure code of 402 or a successful auth skips the retry entirely.
        if (!authSuccess && authErrorCode != 402 && authRetryCount < 3) {
            LogBridge.logInfo(TAG, "retry initAuth");
            // Uses the credentials initSdk put into Session, and passes false so a result from
            // this retry never starts the relation handler.
            retryAuth(Session.getInstance().appKey, Session.getInstance().appSecret, Session.getInstance().appVersion, false);
            authRetryCount++;
        }
        // Scanning is requested whatever the auth state and retry outcome.
        if (browserManager != null) {
            browserManager.startBrowse(serviceFilter);
        } else {
            LogBridge.logWarning(TAG, "browse BrowserManager is null");
        }
    }

    @Override
    public void onBrowseListGone() {
        if (browserManager != null) {
            browserManager.onResume();
        }
    }

    @Override
    public void stopBrowse() {
        browsing = false;
        if (browserManager != null) {
            browserManager.stopBrowse();
        }
    }

    @Override
    public void release() {
        LogBridge.logDebug(TAG, "release");
        // Resetting the counter gives a later browse a fresh budget of three auth retries.
        authRetryCount = 0;
        if (browserManager != null) {
            browserManager.reset();
            // Only the constructor builds a browser manager, so after this, browse and the other
            // delegating calls become no-ops.
            browserManager = null;
        }
        if (interactHandler != null) {
            interactHandler.cancel();
        }
        if (parseHandler != null) {
            parseHandler.cancel();
        }
        if (networkReceiver != null) {
            mContext.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        SourceDataReport.getInstance().logout();
        if (timeTickReceiver != null) {
            mContext.unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }

    }

    // 鉴权已完成时，重新发起鉴权
    public void retryAuth(String appKey, String appSecret, String appVersion, boolean startRelation) {
        // The flag is set before either branch, so even when the retry is skipped the result of
        // the running attempt uses this value.
        authCallback.setStartRelation(startRelation);
        // A retry is only issued once AuthSDK reports the previous attempt complete; a call during
        // an attempt just logs and leaves that attempt running.
        if (AuthSDK.getInstance().isAuthComplete()) {
            LogBridge.logInfo(TAG, "authRetry  start");
            AuthSDK.getInstance().authRetry(appKey, appSecret, appVersion);
        } else {
            LogBridge.logInfo(TAG, "auth in use");
        }
    }

    /**
     * 初始化和权限相关的类
     */
    private void initAuth(String appID, String appSecret, String appVersion, boolean startRelation) {
        // AuthSDK gets the application context first, then both the host listener and the internal
        // callback are registered before startAuth, so each is in place when the result is
        // delivered.
        AuthSDK.getInstance().init(mContext);
        AuthSDK.getInstance().addAuthListener(authListener);
        authCallback.setStartRelation(startRelation);
        AuthSDK.getInstance().addAuthListener(authCallback);
        AuthSDK.getInstance().startAuth(appID, appSecret, appVersion);
    }

    /**
     * 初始化与LOG、权限、数据上报、设备关联相关的类
     */
    private void initSdk(LelinkSetting lelinkSetting) {
        String appId = lelinkSetting.getAppKey();
        LogBridge.logInfo(TAG, "SourceSDK appkey:" + appId + " version:" + "3.28.31" + " commitId:" + "2677863" + " buildOption:" + buildOption);
        LogBridge.logInfo(TAG, "DeviceInfo: model:" + Build.MODEL + " androidVersion:" + Build.VERSION.RELEASE);
        // Preference must be ready before loadCloudUrls reads "all_urls", and that load finishes
        // before initAuth, so CloudAPI already holds the stored endpoints when authentication
        // starts.
        Preference.initPreference(mContext);
        loadCloudUrls();
        Session.initSession(mContext);
        // 进行信息保存
        Session.getInstance().appKey = lelinkSetting.getAppKey();
        Session.getInstance().appSecret = lelinkSetting.getAppSecret();
        Session.getInstance().appVersion = lelinkSetting.getAppVersion();
        // An empty user id leaves any tUid already in Session in place.
        if (TextUtils.isEmpty(lelinkSetting.getUserId())) {
            LogBridge.logDebug(TAG, "tUid is empty");
        } else {
            Session.getInstance().tUid = lelinkSetting.getUserId();
        }
        // 初始化数据上报相关的内容
        SourceDataReport.initDataReport(mContext);
        // 进行权限校验，并在成功后关联app与设备
        initAuth(lelinkSetting.getAppKey(), lelinkSetting.getAppSecret(), lelinkSetting.getAppVersion(), true);
        // The relation handler is created after startAuth and only when Session has an IMEI;
        // onAuthSuccess can start it only if it exists by then, and the network receiver may
        // create it later after a failed auth.
        if (!TextUtils.isEmpty(Session.getInstance().getIMEI())) {
            LogBridge.logInfo(TAG, "initDatas has imei");
            // 初始化LelinkRelationHandler
            initLelinkRelationHandler();
        }
    }

    /**
     * 从本地存储获取url信息
     */
    private void loadCloudUrls() {
        // Parses the JSON stored under "all_urls"; optString yields an empty string for a missing
        // key, so a partial object blanks those endpoints, while text that does not parse throws
        // JSONException, is logged, and leaves every CloudAPI field unchanged.
        String urls = Preference.getInstance().get("all_urls");
        try {
            JSONObject json = new JSONObject(urls);
            CloudAPI.AUTH_DEBUG = json.optString("key_debug_auth");
            CloudAPI.AUTH_RELEASE = json.optString("key_release_auth");
            CloudAPI.AUTH_HUAWEI = json.optString("key_huawei");
            CloudAPI.AUTH_XIAOMI = json.optString("key_xiaomi");
            CloudAPI.AUTH_VO = json.optString("key_vo");
            CloudAPI.URL_TXT_INFO = json.optString("key_txt_info");
            CloudAPI.sReportRoot = json.optString("key_data_report");
            CloudAPI.sADUrl = json.optString("key_ad");
            CloudAPI.sADEngineUrl = json.optString("key_adengine");
            // Derived from the ad-engine root just read, so a missing key leaves it as
            // "/fetchCreative" alone.
            CloudAPI.sFetchCreative = CloudAPI.sADEngineUrl + "/fetchCreative";
            CloudAPI.sShortLink = json.optString("key_short_link");
            CloudAPI.sPinRoot = json.optString("key_pincode");
            CloudAPI.sImDNSUrl = json.optString("key_mdns");
            CloudAPI.sGLSBRoot = json.optString("key_gslb");
            CloudAPI.sDeviceMgrUrl = json.optString("key_dev_mgr");
            // Computed last, once the stored auth roots are in place.
            CloudAPI.VERIFY_URL = CloudAPI.getAuthUrl();
        } catch (JSONException e) {
            LogBridge.logError(TAG, e);
        }

    }

    /**
     * Throws instead of returning a status so setLelinkSetting stops before initSdk writes
     * anything into Session.
     */
    private void checkSetting(LelinkSetting lelinkSetting) {
        if (lelinkSetting == null) {
            throw new IllegalArgumentException("LelinkSetting can't be null");
        }
        if (TextUtils.isEmpty(lelinkSetting.getAppKey())) {
            throw new IllegalArgumentException("Appkey can't be empty");
        }
        if (TextUtils.isEmpty(lelinkSetting.getAppSecret())) {
            throw new IllegalArgumentException("AppSecret can't be empty");
        }
    }

    private void startParseThread(final List<LelinkServiceInfo> serviceList, final IParceResultListener listener) {
        try {
            IAPICallbackListener listener1 = new IAPICallbackListener() {
                @Override
                public void onResult(int state, Object data) {
                    listener.onParceResult(1, serviceList.get(0));
                }
            };
            // 并不需要serviceList遍历
            if (serviceList != null && serviceList.size() > 0 && (parseHandler == null || parseHandler.isFinished())) {
                parseHandler = new ServiceInfoParseThread(listener1, serviceList);
                parseHandler.start();
            }
        } catch (Exception e) {
            LogBridge.logError(TAG, e);
        }
    }

    /**
     * 初始化BrowseManager
     */
    private void initBrowserManager() {
        // 首先进行编译开关的判断
        if (DeviceModeChecker.isMirrorBuild()) {
            LogBridge.logWarning(TAG, "initBrowserManager failed buildOption:" + buildOption);
            return;
        }
        // Built only here, and this method is only called from the constructor, so a released
        // manager is never rebuilt.
        browserManager = new BrowserManager(mContext);
    }

    /**
     * 注册网络变化与时间变化的广播
     */
    private void registerReceivers() {
        // The null checks keep repeated calls from registering a second receiver; each receiver
        // reaches this manager only through a WeakReference.
        if (networkReceiver == null) {
            networkReceiver = new NetworkAndTimeChangeReceiver(this);
            IntentFilter networkFilter = new IntentFilter();
            networkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context and stays registered until release, or option
            // 65543 for this receiver.
            mContext.registerReceiver(networkReceiver, networkFilter);
        }
        if (timeTickReceiver == null) {
            timeTickReceiver = new TimeTickReceiver(this);
            IntentFilter timeTickFilter = new IntentFilter();
            timeTickFilter.addAction(Intent.ACTION_TIME_TICK);
            mContext.registerReceiver(timeTickReceiver, timeTickFilter);
        }
    }


    private void initLelinkRelationHandler() {
        // 镜像编译模式下不初始化
        if (DeviceModeChecker.isMirrorBuild()) {
            LogBridge.logWarning(TAG, "initLelinkRelationHandler mirror mode,ignore");
            return;
        }
        LogBridge.logDebug(TAG, "initLelinkRelationHandler");
        // Returns early when a handler exists, so repeated calls from the network receiver create
        // at most one HandlerThread.
        if (lelinkRelationHandler != null) {
            LogBridge.logDebug(TAG, "lelinkRelationHandler is initiate");
            return;
        }
        HandlerThread lelinkRelationThread = new HandlerThread("LelinkRelationHandler");
        lelinkRelationThread.start();
        // The handler runs on a dedicated looper thread; after releaseLelinkRelationHandler nulls
        // the field, the next call starts a fresh thread.
        lelinkRelationHandler = new RelationHandler(mContext, lelinkRelationThread.getLooper());
    }

    private void releaseLelinkRelationHandler() {
        LogBridge.logDebug(TAG, "releaseLelinkRelationHandler");
        if (lelinkRelationHandler != null) {
            // RelationHandler.release does the cleanup; dropping the reference lets
            // initLelinkRelationHandler build a new one later.
            lelinkRelationHandler.release();
            lelinkRelationHandler = null;
        }
    }

    /**
     * option处理集合
     */

    private int deleteLocalServiceInfoOption(Object[] values) {
        LogBridge.logDebug(TAG, "deleteLocalServiceInfo");
        // Reports 1 only when the first value is a non-null LelinkServiceInfo, and 0 otherwise.
        if (values == null || values.length < 1 || values[0] == null || !(values[0] instanceof LelinkServiceInfo)) {
            LogBridge.logWarning(TAG, "deleteLocalServiceInfo invalid values");
            return 0;
        }
        LelinkServiceInfo serviceInfo = (LelinkServiceInfo) values[0];
        return 1;
    }

    private int setInteractListenerOption(Object[] values) {
        try {
            // Expects an IAPICallbackListener and then a list of services; a missing second value
            // or a wrong listener type throws inside the try and ends as 0, while the List cast
            // does not check element types.
            IAPICallbackListener listener = (IAPICallbackListener) values[0];
            List<LelinkServiceInfo> tvs = (List<LelinkServiceInfo>) values[1];
            if (listener == null || tvs == null) {
                LogBridge.logWarning(TAG, "setInteractListener values is Invalid");
                return 0;
            }
            // While an earlier worker is still running the request is refused with 0, not queued
            // and not replacing it.
            if (interactHandler == null || interactHandler.isFinished()) {
                interactHandler = new ServiceInfoParseThread(listener, tvs);
                interactHandler.start();
                return 1;
            }
        } catch (Exception e) {
            LogBridge.logError(TAG, e);
        }
        LogBridge.logWarning(TAG, "setInteractListener values is Invalid");
        return 0;
    }

    /**
     * 根据输入的Listener信息转化为相应的设置进行配置
     */
    private int setAuthListenerOption(Object[] values) {
        LogBridge.logInfo(TAG, "setAuthListener: " + values[0]);
        // Null is accepted with 1 but keeps any listener already stored; any other
        // non-AuthListener value returns 0.
        if (values[0] == null) {
            return 1;
        } else if (values[0] instanceof AuthListener) {
            authListener = (AuthListener) values[0];
            return 1;
        } else {
            LogBridge.logWarning(TAG, "setAuthListener values is Invalid");
            return 0;
        }
    }

    private int setPinCodeListenerOption(Object[] values) {
        LogBridge.logInfo(TAG, "LEBO_OPTION_23 value: " + values[0]);
        Object pinCodeTvListener = values[0];
        pinCodeParser = getPinCodeParser();
        // Null clears the fuzzy-matching listener on the shared parser, creating the parser if
        // needed; a value of another type returns 0 and keeps the current listener.
        if (pinCodeTvListener == null) {
            pinCodeParser.setFuzzyMatchingListener((IConferenceFuzzyMatchingPinCodeListener) null);
            return 1;
        }
        if (pinCodeTvListener instanceof IConferenceFuzzyMatchingPinCodeListener) {
            pinCodeParser.setFuzzyMatchingListener((IConferenceFuzzyMatchingPinCodeListener) pinCodeTvListener);
            return 1;
        }
        return 0;
    }

    private int setPinCodeServiceOption(final Object[] values) {
        LogBridge.logInfo(TAG, "LEBO_OPTION_24 value: " + values[0]);
        Object pinCodeSvcInfo = values[0];
        Object category = null;
        Object speed = null;
        // The extra values are read only when there are at least three; both must be Integer to be
        // used, so ("1234", 2, "x") falls back to the one-argument constructor and drops both
        // silently.
        if (values.length >= 3) {
            category = values[1];
            speed = values[2];
        }
        if (pinCodeSvcInfo == null) {
            return 0;
        }
        if (pinCodeSvcInfo instanceof String) {
            pinCodeParser = getPinCodeParser();
            PinCodeServiceInfo service;
            if (category instanceof Integer && speed instanceof Integer) {
                service = new PinCodeServiceInfo((String) pinCodeSvcInfo, (Integer) category, (Integer) speed);
            } else {
                service = new PinCodeServiceInfo((String) pinCodeSvcInfo);
            }
            // Marks the lookup as a conference one before the shared parser runs it; the result
            // goes to whichever listener addPinCodeServiceInfo last set.
            service.conference = true;
            pinCodeParser.parsePinCode(service);
            return 1;
        } else {
            return 0;
        }
    }

    private int setFilterTv501Option(Object[] values) {
        LogBridge.logInfo(TAG, "setFilterTv501Ver: " + values[0]);
        Object filterBlock = values[0];
        // Null changes nothing and still reports 1; only a Boolean updates
        // Session.isFilter501Version.
        if (filterBlock == null) {
            return 1;
        }
        if (filterBlock instanceof Boolean) {
            Session.getInstance().isFilter501Version = (Boolean) filterBlock;
            return 1;
        }
        LogBridge.logWarning(TAG, "setFilterTv501Ver values is Invalid");
        return 0;
    }

    private boolean isGeneralDevice() {
        // True only when none of the eight build-mode checks hold; browse uses it to decide
        // whether the debug-file rule applies.
        if (DeviceModeChecker.isManufacturerBuild() || DeviceModeChecker.isCustomBuild() ||
                DeviceModeChecker.isVendorBuild() || DeviceModeChecker.isDeviceIdEncryptBuild() ||
                DeviceModeChecker.isPartnerBuild() || DeviceModeChecker.isEnterpriseBuild() ||
                DeviceModeChecker.isEmbeddedBuild() || DeviceModeChecker.isLimitedBuild()) {
            return false;
        }
        return true;
    }

    private int setConferenceServerUrlOption(Object[] values) {
        LogBridge.logInfo(TAG, "setConferenceServerUrl: " + values[0]);
        if (values.length < 1) {
            LogBridge.logInfo(TAG, "setConferenceServerUrl need more parameter");
            return 0;
        }
        Object serverUrl = values[0];
        String rootUrl;
        if (serverUrl instanceof String) {
            rootUrl = serverUrl.toString();
            // Only values starting with "http" are applied; substring up to the last "/" removes
            // one trailing slash, so a root ending in "/api/" is stored ending in "/api".
            if (rootUrl.startsWith("http")) {
                if (rootUrl.endsWith("/")) {
                    CloudAPI.sConferenceRoot = rootUrl.substring(0, rootUrl.lastIndexOf("/"));
                } else {
                    CloudAPI.sConferenceRoot = rootUrl;
                }
                CloudAPI.updateDynamicUrls();
            }
        }
        LogBridge.logWarning(TAG, "setConferenceServerUrl values is Invalid");
        return 0;

    }

    /**
     * One lazily created parser is shared by addPinCodeServiceInfo and both pin-code options, so a
     * listener set through one path also receives lookups started by another.
     */
    private PinCodeParser getPinCodeParser() {
        if (pinCodeParser == null) {
            pinCodeParser = new PinCodeParser(mContext);
        }
        return pinCodeParser;
    }

    private int setLogCallbackOption(Object[] values) {
        LogBridge.logInfo(TAG, "LEBO_OPTION_27 value: " + values[0]);
        Object logCallback = values[0];
        // Null returns 0 and leaves the current callback in Session untouched.
        if (logCallback == null) {
            return 0;
        }
        if (logCallback instanceof ILogCallback) {
            Session.getInstance().setLogCallback((ILogCallback) logCallback);
            return 1;
        }
        return 0;
    }


    /**
     * 设置输入的人员信息
     * 参数1：部门名字 String类型 ；
     * 参数2：员工工号 String类型
     */
    private int setStaffInfoOption(Object[] values) {
        if (values.length < 2) {
            LogBridge.logInfo(TAG, "setStaffInfo need more parameter");
            return 0;
        }
        Object value1 = values[0];
        Object value2 = values[1];
        LogBridge.logInfo(TAG, "setStaffInfo value0:" + value1 + " value1:" + value2);
        // Both values must be strings; otherwise the department and job number in Session stay
        // unchanged.
        if (value1 instanceof String && value2 instanceof String) {
            Session.getInstance().department = (String) value1;
            Session.getInstance().jobNumber = (String) value2;
        }
        return 0;
    }

    @Override
    public Object getOption(int option, Object... values) {
        LogBridge.logInfo(TAG, "getOption option: " + OptionNames.getName(option));
        return null;
    }


    @Override
    public Object performAction(int actionId, Object... values) {
        // Only action 393217 is handled; any other id returns null.
        switch (actionId) {
            case 393217:
                return deleteLocalServiceInfoOption(values);
            default:
                break;
        }
        return null;
    }

    /**
     * An inner, non-static class, so its callbacks write the manager's auth fields directly;
     * startRelation decides whether a result may start the relation handler.
     */
    class AuthResultListener implements AuthListener {
        private boolean startRelation;

        @Override
        public void onAuthSuccess(String param, String result) {
            LogBridge.logInfo(TAG, "initAuth onAuthSuccess");
            // Either outcome clears firstBoot, which lets the network receiver re-authenticate
            // from now on.
            firstBoot = false;
            authSuccess = true;
            if (browserManager != null) {
                // BrowserManager gets device-manager access only here or in the token fallback in
                // onAuthFailed.
                browserManager.allowDeviceManager();
            }
            if (lelinkRelationHandler != null && startRelation) {
                lelinkRelationHandler.start();
            }
            // Stored before parsing, so if expire_time is missing the time-tick check still runs
            // with the old expireTime, 0 at first, which makes its threshold zero and re-auth due
            // on every tenth tick.
            authSuccessTime = System.currentTimeMillis();
            try {
                JSONObject obj = new JSONObject(result);
                JSONObject data = obj.getJSONObject("data");
                // The tick receiver multiplies this by 60*60*500, that is 1,800,000 ms per unit,
                // so a value of 2 gives a 3,600,000 ms threshold.
                expireTime = data.getInt("expire_time");
                LogBridge.logInfo(TAG, "onAuthSuccess: mExpireTime =" + expireTime);
            } catch (Exception e) {
                LogBridge.logError(TAG, e);
            }
        }

        @Override
        public void onAuthFailed(int error) {
            LogBridge.logDebug(TAG, "initAuth onAuthFailed");
            firstBoot = false;
            authSuccess = false;
            // Storing 402 makes browse and the network receiver skip every later retry.
            authErrorCode = error;
            if (authErrorCode != 402) {
                String mTid = Session.getInstance().tid;
                String token = Session.getInstance().token;
                LogBridge.logDebug(TAG, "onAuthFailed tid:" + mTid + " token:" + (TextUtils.isEmpty(token) ? "" : "***"));
                // When Session already holds a tid and a token, a failure still grants
                // device-manager access and either starts the relation handler or, without
                // startRelation or a handler, releases it; without them nothing else changes.
                if (!TextUtils.isEmpty(mTid) && !TextUtils.isEmpty(token)) {
                    if (browserManager != null) {
                        browserManager.allowDeviceManager();
                    }
                    if (lelinkRelationHandler != null && startRelation) {
                        lelinkRelationHandler.start();
                    } else {
                        releaseLelinkRelationHandler();
                    }
                }
            }
        }

        public void setStartRelation(boolean startRelation) {
            this.startRelation = startRelation;
        }
    }


    /**
     * Static with a weak reference, so the registered receiver does not keep the manager
     * reachable.
     */
    private static class TimeTickReceiver extends BroadcastReceiver {
        WeakReference<LelinkServiceManagerImpl> implRef;
        private int tickCount = 0;

        public TimeTickReceiver(LelinkServiceManagerImpl impl) {
            implRef = new WeakReference(impl);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Intent.ACTION_TIME_TICK.equals(action)) {
                return;
            }
            if (implRef == null) {
                LogBridge.logDebug(TAG, "TimeTickReceiver LelinkServiceManagerImpl reference is null");
                return;
            }
            if (implRef.get() == null) {
                LogBridge.logDebug(TAG, "TimeTickReceiver LelinkServiceManagerImpl is null");
                return;
            }
            try {
                LelinkServiceManagerImpl impl = implRef.get();
                long time = System.currentTimeMillis();
                // tickCount only advances while the manager is alive; ACTION_TIME_TICK arrives
                // once a minute, so the check below runs about every ten minutes.
                tickCount++;
                if (tickCount % 10 == 0) {
                    LogBridge.logInfo(TAG, "TimeTickReceiver start auth again " + (time - impl.authSuccessTime) + " mAuthSuccessTime " + impl.authSuccessTime);
                    // authSuccessTime stays 0 until a first success, so there is no periodic
                    // re-auth before one.
                    if (impl.authSuccessTime > 0) {
                        // Re-auth starts when elapsed time reaches expireTime times 1,800,000 ms
                        // or Session has no token; it calls startAuth directly, so authCallback
                        // keeps whatever startRelation was last set.
                        if ((time - impl.authSuccessTime) >= (impl.expireTime * 60 * 60 * 500) || TextUtils.isEmpty(Session.getInstance().token)) {
                            LogBridge.logDebug(TAG, "TimeTickReceiver start auth again");
                            String appId = Session.getInstance().appKey;
                            String appSecret = Session.getInstance().appSecret;
                            String appVersion = Session.getInstance().appVersion;
                            AuthSDK.getInstance().startAuth(appId, appSecret, appVersion);
                        }
                    }
                }
            } catch (Exception e) {
                LogBridge.logError(TAG, e);
            }
        }
    }

    /**
     * Static with a weak reference; wifiConnected and firstNetworkChange persist across
     * broadcasts, and wifiConnected is set and cleared only by the Wi-Fi action.
     */
    private static class NetworkAndTimeChangeReceiver extends BroadcastReceiver {
        private boolean wifiConnected;
        private int retryCount = 0;
        private boolean firstNetworkChange = true;
        private WeakReference<LelinkServiceManagerImpl> implRef;
        /**
         * Created on the first re-auth with three threads and reused for later ones.
         */
        ScheduledThreadPoolExecutor scheduler;

        public NetworkAndTimeChangeReceiver(LelinkServiceManagerImpl impl) {
            implRef = new WeakReference(impl);
        }

        // 网络状态改变之后，进行重新认证
        private void reInitAuth(final LelinkServiceManagerImpl impl) {
            // Acts only while auth has not succeeded; the retry runs one second later through
            // retryAuth with startRelation false, and is skipped there if an attempt is still in
            // progress.
            if (!impl.authSuccess) {
                LogBridge.logDebug(TAG, "reInitAuth run");
                if (scheduler == null) {
                    scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(3);
                }
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        LogBridge.logDebug(TAG, "reInitAuth run");
                        String appId = Session.getInstance().appKey;
                        String appSecret = Session.getInstance().appSecret;
                        String appVersion = Session.getInstance().appVersion;
                        impl.retryAuth(appId, appSecret, appVersion, false);
                    }
                }, 1, TimeUnit.SECONDS);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (implRef == null) {
                LogBridge.logDebug(TAG, "NetworkAndTimeChangeReceiver LelinkServiceManagerImpl reference is null");
                return;
            }
            if (implRef.get() == null) {
                LogBridge.logDebug(TAG, "NetworkAndTimeChangeReceiver LelinkServiceManagerImpl is null");
                return;
            }
            LelinkServiceManagerImpl impl = implRef.get();
            // After failure code 402 every network broadcast is ignored.
            if (impl.authErrorCode == 402) {
                return;
            }
            String action = intent.getAction();
            try {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equalsIgnoreCase(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    String mBssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                    if (networkInfo != null) {
                        boolean connected = networkInfo.isConnected();
                        NetworkInfo.State state = networkInfo.getState();
                        if (state == NetworkInfo.State.CONNECTED) {
                            LogBridge.logDebug(TAG, "wifi connect  " + connected);
                            if (connected) {
                                wifiConnected = true;
                                LogBridge.logDebug(TAG, "isFirstBoot:" + impl.firstBoot);
                                // Re-auth and relation-handler creation come before the
                                // first-change check, so even the first connect event can trigger
                                // them.
                                if (!impl.firstBoot && !impl.authSuccess) {
                                    reInitAuth(impl);
                                    impl.initLelinkRelationHandler();
                                }
                                // The first connect or disconnect event only clears the flag; the
                                // browser manager is notified from the second event on.
                                if (firstNetworkChange) {
                                    LogBridge.logDebug(TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                                    firstNetworkChange = false;
                                    return;
                                }
                                LogBridge.logDebug(TAG, "wifi connected");
                                if (impl.browserManager != null) {
                                    impl.browserManager.onWifiEnabled();
                                }

                                LogBridge.logDebug(TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                            }
                            // 记录im服务器地址及记录时间
                            if (impl.mContext != null && !TextUtils.isEmpty(CloudAPI.sImServer)) {

                                // Stored as the current time in milliseconds, "@", then sImServer,
                                // and only when sImServer is non-empty.
                                Preference.getInstance().put("ImServer", System.currentTimeMillis() + "@" + CloudAPI.sImServer);
                            }
                            return;
                        }
                        // A disconnect is acted on only after this receiver has seen a connect, so
                        // repeated disconnect broadcasts are handled once.
                        if (state == NetworkInfo.State.DISCONNECTED && wifiConnected && !connected) {
                            wifiConnected = false;
                            if (firstNetworkChange) {
                                LogBridge.logDebug(TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                                firstNetworkChange = false;
                                return;
                            }
                            LogBridge.logInfo(TAG, "wifi disconnected");
                            if (impl.browserManager != null) {
                                impl.browserManager.onWifiDisabled();
                            }
                            // The relation handler is dropped on Wi-Fi loss and recreated on a
                            // later connect only while auth has not succeeded.
                            impl.releaseLelinkRelationHandler();
                            return;
                        }
                    }
                    return;
                }
                if (!ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
                    return;
                }
                NetworkUtil.NetworkType currentNetwork = NetworkUtil.getNetworkType(context);
                LogBridge.logInfo(TAG, "networkType:" + currentNetwork);
                NetworkInfo mobileInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only mobile network info is handled; a Wi-Fi entry in CONNECTIVITY_ACTION ends
                // the method without effect.
                if (mobileInfo != null && mobileInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (NetworkInfo.State.CONNECTED == mobileInfo.getState() && mobileInfo.isAvailable()) {
                        if (!impl.firstBoot && !impl.authSuccess) {
                            reInitAuth(impl);
                            impl.initLelinkRelationHandler();
                        }
                        if (firstNetworkChange) {
                            LogBridge.logDebug(TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                            firstNetworkChange = false;
                            return;
                        }
                        LogBridge.logInfo(TAG, "mobile is open");
                        if (impl.browserManager != null) {
                            impl.browserManager.onMobileEnabled();
                        }
                        // 与wifi网络中的处理相同，记录im服务器地址及记录时间
                        if (impl.mContext != null && !TextUtils.isEmpty(CloudAPI.sImServer)) {
                            Preference.getInstance().put("ImServer", System.currentTimeMillis() + "@" + CloudAPI.sImServer);
                        }
                        return;
                    }
                    // 如果当前网络为wifi，忽略这个判断
                    if (NetworkUtil.NetworkType.NETWORK_WIFI.equals(currentNetwork)) {
                        return;
                    }
                    if (!firstNetworkChange) {
                        LogBridge.logInfo(TAG, "mobile is close");
                        if (impl.browserManager != null) {
                            impl.browserManager.onMobileDisabled();
                        }
                        return;
                    }
                    LogBridge.logDebug(TAG, "firstNetworkChange in NetworkAndTimeChangeReceiver");
                    firstNetworkChange = false;
                    return;
                }
            } catch (Exception e) {

            }

        }
    }


}
