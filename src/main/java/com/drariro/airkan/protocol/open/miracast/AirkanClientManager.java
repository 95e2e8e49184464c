/*
 * Runs one Miracast request to a TV through a single RCClientThread held by the shared instance.
 * init starts the thread and registers mRCCallback, and the thread's onStarted marks it ready and
 * fires the init callback. startMiracast connects to the given address on port 6091. A successful
 * auth response stores the handle and sends this device's id and name as JSON with command 1. The
 * TV's numeric result is then mapped onto the ERRCODE_ values for the result callback, the
 * connection is stopped and the callback is dropped, while release tears all of this down and
 * joins the thread.
 */
package com.drariro.airkan.protocol.open.miracast;

import android.content.Context;
import android.util.Log;

import com.drariro.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AirkanClientManager {


    private static final String TAG = "ML::AirkanClientManager";

    /**
     * Codes passed as errorCode to OnResultCallback.onResult; ERRCODE_OK goes with a successful
     * result.
     */
    public static final int ERRCODE_OK = 0;

    public static final int ERRCODE_NEED_VERIFY = 60001;

    public static final int ERRCODE_VERIFYING = 60002;

    public static final int ERRCODE_VERIFY_FAILED = 60003;

    public static final int ERRCODE_TS = 60004;

    public static final int ERRCODE_PARAM = 60005;

    public static final int ERRCODE_SIGN = 60005;

    public static final int ERRCODE_NOTSUPPORT = 60006;

    public static final int ERRCODE_INIT = 60009;

    public static final int ERRCODE_CONN = 60010;

    public static final int ERRCODE_SEND = 60011;

    public static final int ERRCODE_RECV = 60012;

    public static final int ERRCODE_UNKNOWN = 60013;

    public static final int ERRCODE_TIMEOUT = 60014;

    /**
     * Port used by startMiracast for every connection.
     */
    private static final int PORT = 6091;

    private static AirkanClientManager sInstance;

    private RCClientThread mClientThread = null; // 网络连接线程

    /**
     * Set in onStarted and cleared in release; init and startMiracast test it together with
     * mClientThread before they use the thread.
     */
    private boolean mIsThreadReady = false;

    private Context mContext;

    /**
     * Handle from the last accepted auth response; the control message is sent on it.
     */
    private int mCurrentHandle;

    /**
     * Both are one-shot: the init callback is nulled after onStarted fires it, and the result
     * callback after a final result, a send failure or a rejected auth.
     */
    private OnInitCallback mInitCallback;
    private OnResultCallback mResultCallback;


    /**
     * Creates the instance on first use under the class lock, with a recheck inside so two racing
     * callers do not both construct it.
     */
    public static AirkanClientManager sharedInstance() {
        if (sInstance == null) {
            synchronized (AirkanClientManager.class) {
                if (sInstance == null) {
                    sInstance = new AirkanClientManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Turns connection events from the client thread into calls on the stored init and result
     * callbacks.
     */
    private RCClientThread.IRCCallback mRCCallback = new RCClientThread.IRCCallback() {
        @Override
        public void onStarted() {
            // The flag is set before onInitReady runs so that a startMiracast call made from
            // inside that callback passes the ready check.
            mIsThreadReady = true;
            if(mInitCallback != null) {
                mInitCallback.onInitReady();
                mInitCallback = null;
            }
        }

        @Override
        public void onReleased() {

        }

        @Override
        public void onMiracastResult(int result) {
            try {
                // Maps the TV's result code, for example 3 to ERRCODE_VERIFY_FAILED and 1000 to
                // ERRCODE_TIMEOUT. An unlisted value such as 7 falls to default and reports true
                // with ERRCODE_UNKNOWN.
                switch (result) {
                    case 0:
                        if (mResultCallback != null) {
                            mResultCallback.onResult(true, ERRCODE_OK);
                        }
                        break;
                    case 1000:
                        if (mResultCallback != null) {
                            mResultCallback.onResult(false, ERRCODE_TIMEOUT);
                        }
                        break;
                    case 3:
                        if (mResultCallback != null) {
                            mResultCallback.onResult(false, ERRCODE_VERIFY_FAILED);
                        }
                        break;
                    case 4:
                        if (mResultCallback != null) {
                            mResultCallback.onResult(false, ERRCODE_VERIFYING);
                        }
                        break;
                    case 5:
                        if (mResultCallback != null) {
                            mResultCallback.onResult(false, ERRCODE_NEED_VERIFY);
                        }
                        break;
                    case 10:
                        if (mResultCallback != null) {
                            mResultCallback.onResult(false, ERRCODE_RECV);
                        }
                        break;
                    case 11:
                        if (mResultCallback != null) {
                            mResultCallback.onResult(false, ERRCODE_NOTSUPPORT);
                        }
                        break;
                    default:
                        if (mResultCallback != null) {
                            mResultCallback.onResult(true, ERRCODE_UNKNOWN);
                        }
                        break;
                }
                // Every mapped result, success included, ends the connection and clears the
                // callback, so a further event cannot reach the same caller.
                disconnect(mCurrentHandle);
                mResultCallback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onAuthReqResponse(int handle, int result) {
            Log.d(TAG, "onAuthReqResponse" + result);
            // Zero means the TV accepted the request, so the handle is kept and the device JSON is
            // sent as command 1. Any other value reports ERRCODE_CONN without stopping the
            // connection.
            if (result == 0) {
                mCurrentHandle = handle;
                String strMyJson = generateDeviceJson(CommonUtil.getDeviceId(),
                         CommonUtil.getDeviceName());
                int err = mClientThread.sendMiracastCtrl2TV(mCurrentHandle, 1,
                        strMyJson);
                // A non-zero return from the send reports ERRCODE_SEND and stops the connection;
                // if no result callback is set, the failure is not reported.
                if (mResultCallback != null && err != 0) {
                    mResultCallback.onResult(false, ERRCODE_SEND);
                    mResultCallback = null;
                    disconnect(handle);
                }
            } else {
                if (mResultCallback != null) {
                    mResultCallback.onResult(false, ERRCODE_CONN);
                    mResultCallback = null;
                }
            }
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onNetworkCongestion() {
            // Reports ERRCODE_CONN but keeps the callback, so a later onMiracastResult can still
            // deliver a result to the same caller.
            if (mResultCallback != null) {
                mResultCallback.onResult(false, ERRCODE_CONN);
            }
        }
    };

    public interface OnResultCallback {
        void onResult(boolean bSuccess, int errorCode);
    }

    public interface OnInitCallback {
        void onInitReady();
    }

    public AirkanClientManager() {
        mClientThread = null;
    }

    public void init(Context context) {
        init(context, null);
    }

    /**
     * When the thread is already ready, the callback fires at once and stays stored. Otherwise a
     * thread is created if none exists and mRCCallback is registered, and the callback fires later
     * from onStarted. Only the application context is kept in the shared instance.
     */
    public void init(Context context, OnInitCallback initCallback) {
        Log.d(TAG, "init");
        mInitCallback = initCallback;
        mContext = context.getApplicationContext();
        if (mIsThreadReady && mClientThread != null) {
            if (mInitCallback != null) {
                mInitCallback.onInitReady();
            }
        } else {
            startClientThread();
            mClientThread.registerCallback(mRCCallback);
        }
    }

    /**
     * Clears callbacks, handle and the ready flag, stops the connection, then stops and joins the
     * thread; any exception is caught and printed. A later init starts a fresh thread because
     * mClientThread ends up null.
     */
    public void release() {
        try {
            mInitCallback = null;
            mResultCallback = null;
            mContext = null;
            disconnect(mCurrentHandle);
            mCurrentHandle = 0;
            mIsThreadReady = false;
            stopClientThread();
            mClientThread.removeCallback();
            mClientThread = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startMiracast(String ip, OnResultCallback callback) {
        // A caller that passes a callback while the thread is not ready gets ERRCODE_INIT at once.
        // Otherwise the callback is stored before connecting so the auth response can reach it,
        // and results arrive through mRCCallback rather than from the return value of connect.
        if (!(mIsThreadReady && mClientThread != null) && callback != null) {
            callback.onResult(false, ERRCODE_INIT);
            return;
        }
        try {
            mResultCallback = callback;
            mClientThread.connect(null, "drariro_miracast", ip, PORT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the thread's connect result, or -1 if the call throws.
     */
    private int connect(String serviceName, String address, int port) {
        Log.d(TAG, "connect enter");

        try {
            int result = mClientThread.connect(null, serviceName, address, port);
            Log.d(TAG, "called connect");
            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    private void disconnect(int handle) {
        Log.i(TAG, "disConnect enter");

        if (mClientThread != null) {
            mClientThread.stopConnection();
        }

        Log.d(TAG, "called disConnect");
    }

    /**
     * Produces {"id":…,"name":…}; on JSONException it logs the error and returns an empty string.
     */
    private String generateDeviceJson(String id, String name) {
        String jsonDevice = "";
        try {
            JSONObject root = new JSONObject();
            root.put("id", id);
            root.put("name", name);

            jsonDevice = root.toString();
        } catch (JSONException e) {
            Log.e(TAG, "catch generateDeviceJson error: " + e.getMessage());
        }
        return jsonDevice;
    }

    /**
     * Needs mContext set first, which init does before calling this.
     */
    private void startClientThread() {
        if (mClientThread == null) {
            mClientThread = new RCClientThread(mContext);
            Log.d(TAG, "thread is not alive. restart.");
            mClientThread.start();
        }
    }

    /**
     * join blocks the caller until the thread's run ends after stopService.
     */
    private void stopClientThread() {
        if (mClientThread != null) {
            try {
                mClientThread.stopService();
                mClientThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "client thread stopped");
    }


}
