/*
 * Collects device identifiers and network facts for an Android device: MAC addresses, IPv4
 * addresses, IMEI, serials, the Android ID, system properties and a per-device "did". MAC lookup
 * runs as a cascade: the static cache sMAC, then the value kept in Preference, then the active
 * network's interface, then wlan0 and eth0. Each interface lookup tries, in turn, a shell `cat` of
 * /sys/class/net/<iface>/address, the NetworkInterface API and a direct file read. The static
 * fields are process-wide caches that the getters read and that setMac, setIMEI and setOAID can
 * seed ahead of time. Shell readers launch a process and pass it to destroyProcess once its first
 * output is read.
 */
package com.hpplay.common.utils;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    /**
     * Process-wide MAC cache; once non-empty, getOriginalMac returns it without touching
     * Preference or the network.
     */
    private static String sMAC = "";
    private static String sIEMI = "";
    /**
     * Placeholder MAC that getMacAddr returns on failure; getMac(Context) never persists it, and
     * getUniqueMac replaces it with an IP-derived value.
     */
    public static final String FAKE_MAC = "02:00:00:00:00:00";
    /**
     * All-zero address treated as "no MAC" by the interface lookups and by getPermissionDid.
     */
    public static final String INVALID_MAC = "00:00:00:00:00:00";
    private static String sPermissionId = "";/*定制设备的did*/
    private static String sOAID = "";
    /**
     * didType values read by getPermissionDid: DEFAULT and WIFI read wlan0, ETHERNET reads eth0,
     * and CPUID, OPTION or any other value yield an empty did.
     */
    public static final int DID_TYPE_DEFAULT = 0;
    public static final int DID_TYPE_WIFI = 1;//使用wlan0地址
    public static final int DID_TYPE_ETHERNET = 2;//使用eth0地址
    public static final int DID_TYPE_CPUID = 3;
    public static final int DID_TYPE_OPTION = 4;
    /**
     * get mobile phone MAC address
     *
     * @return mobile phone MAC address
     */
    public static String getMac(Context context) {
        // getOriginalMac may return the cached value, so the Preference write below can repeat the
        // same MAC on every call.
        String mac = getOriginalMac(context);
        if (!TextUtils.isEmpty(mac) && !FAKE_MAC.equals(mac)) {
            sMAC = mac;
            Preference.getInstance(context).setDeviceMac(mac);
        }
        return mac;

    }


    /**
     * Reads the MAC of the named interface in three stages; each later stage runs only when the
     * previous one gave an empty or all-zero result.
     */
    public static String getMac(String interface_) {
        String macSerial = "";
        LeLog.i(TAG, "getMac type: " + interface_);
        InputStream pp = null;
        InputStreamReader ir = null;
        LineNumberReader input = null;
        Process pro = null;
        try {
            String str = "cat /sys/class/net/" + interface_ + "/address";
            pro = Runtime.getRuntime().exec(str);
            pp = pro.getInputStream();
            ir = new InputStreamReader(pp);
            input = new LineNumberReader(ir);
            String line = "";
            // Only the first line of output is kept; if the command prints nothing, macSerial
            // stays empty.
            while (line != null) {

                line = input.readLine();
                //line is null when read to the end of the parameters
                if (line != null) {
                    macSerial = line.trim();
                    break;
                }
            }
            // Called only once output has been read, so a process that is still running gets
            // killed instead of left behind.
            destroyProcess(pro);
        } catch (Exception ex) {
            LeLog.w(TAG, "getMac  ex " + ex.getClass().getSimpleName());
        } finally {
            if (pp != null) {
                try {
                    pp.close();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();

                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
        }
        LeLog.i(TAG, "getMac macSerial:" + macSerial);
        if (TextUtils.isEmpty(macSerial) || INVALID_MAC.equals(macSerial)) {
            // getMacAddr returns FAKE_MAC when the interface is missing or fails, so the file read
            // below is reached only when the hardware address comes back as an empty byte array.
            macSerial = getMacAddr(interface_);
        }

        if (TextUtils.isEmpty(macSerial) || INVALID_MAC.equals(macSerial)) {
            macSerial = getMacByFile("/sys/class/net/" + interface_ + "/address");
        }

        LeLog.w(TAG, "getMac return macSerial:" + macSerial);

        return macSerial;

    }

    /**
     * Kills the process only if it has not exited: exitValue() throws while it is running, and
     * that exception triggers destroy(). Throwables from either call are swallowed.
     */
    public static void destroyProcess(Process proc) {
        if (proc != null) {
            try {
                // exitValue() throws while the process is still running
                try {
                    proc.exitValue();
                } catch (Exception e) {
                    if (proc != null) {
                        try {
                            proc.destroy();
                        } catch (Exception ignore) {
                        }
                    }
                }
            } catch (Error localError) {
            }
        }
    }

    /**
     * Matches the interface by name, ignoring case, and formats its hardware address as upper-case
     * hex pairs joined by colons.
     */
    public static String getMacAddr(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!interfaceName.equalsIgnoreCase(intf.getName())) continue;
                byte[] mac = intf.getHardwareAddress();
                // A missing hardware address is reported as FAKE_MAC, not as null.
                if (mac == null) return FAKE_MAC;


                StringBuilder buf = new StringBuilder();
                // Each byte gets a trailing colon, e.g. {0x0A, 0x1B} gives "0A:1B:", and the last
                // colon is then deleted to give "0A:1B".
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                String res = buf.toString();
                // An all-zero result does not return; the loop goes on, and FAKE_MAC is returned
                // if no other interface matches.
                if (!INVALID_MAC.equalsIgnoreCase(res)) {
                    return res;
                }
            }
        } catch (Exception ignored) {
            LeLog.w(TAG, "getMacAddr failure");
        }
        return FAKE_MAC;

    }

    /**
     * Returns the trimmed first line of the file, or null if the file is absent, empty or
     * unreadable.
     */
    public static String getMacByFile(String path) {
        String macSerial = null;
        LeLog.i(TAG, "getMacByFile macPath: " + path);

        if (new File(path).exists()) {
            String str = "";
            try {
                BufferedReader br = new BufferedReader(new FileReader(path));
                str = br.readLine();

                if (str != null) {
                    str = str.trim();
                    macSerial = str;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return macSerial;
    }

    /**
     * get mobile phone MAC address without colon
     *
     * @return mobile phone MAC address without colon
     */
    public static String getMacNoneColon(Context cx) {
        String mac = getMac(cx);
        // Strips colons, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; a null MAC becomes "".
        return null != mac ? mac.replace(":", "") : "";
    }

    /**
     * get mobile Active Module MAC address without colon
     *
     * @return mobile mac
     */
    public static String getActiveMacNoneColon(Context cx) {
        String mac = getActiveMac(cx);
        return null != mac ? mac.replace(":", "") : "";
    }

    /**
     * Picks eth0 only when the active, connected network's type name is "Ethernet" or "ETH",
     * ignoring case. WIFI, MOBILE, unknown types and no connection all fall back to wlan0.
     */
    public static String getActiveMac(Context context) {
        String mac = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean isEth = false;
            if (info != null && info.isConnected()) {
                String typeName = info.getTypeName();
                LeLog.i(TAG, "getActiveMac " + typeName);
                if (typeName.equalsIgnoreCase("Ethernet") || typeName.equalsIgnoreCase("ETH")) {
                    isEth = true;


                } else if (typeName.equalsIgnoreCase("WIFI")) {

                    isEth = false;

                } else if (typeName.equalsIgnoreCase("MOBILE")) {

                    isEth = false;
                }
            } else {

                isEth = false;
            }
            if (isEth) {
                mac = getMac("eth0");
            } else {
                mac = getMac("wlan0");
            }


        } catch (Exception e) {
            // Any failure, such as a missing ConnectivityManager, leaves mac as "".
            LeLog.w(TAG, "getActiveMac failure," + e);
        }

        return mac;
    }

    public static String getUniqueMacNoneColon(Context context) {
        String macNoneColon = getUniqueMac(context);
        return null != macNoneColon ? macNoneColon.replace(":", "") : "";
    }

    /**
     * Like getMac(Context), but when the lookup yields FAKE_MAC it builds a per-device placeholder
     * from the IPv4 address instead of returning the shared constant.
     */
    public static String getUniqueMac(Context context) {
        String mac = getOriginalMac(context);
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(mac)) {
            return mac;
        }
        if (FAKE_MAC.equals(mac)) {
            // If no IP is found, FAKE_MAC is returned unchanged and nothing is persisted.
            String ipAddress = getIPAddress(context);
            if (TextUtils.isEmpty(ipAddress)) {
                return mac;
            }
            // 通过IP 地址进行 唯一mac地址的分配
            String[] ipSegment = ipAddress.split("\\.");
            if (!(ipSegment.length > 0)) {
                return mac;
            }
            //确保网段最后一段是3位数
            String ipLastSegment = numPreAddZero("000", ipSegment[ipSegment.length - 1]);
            if (!TextUtils.isEmpty(ipLastSegment)) {
                char[] lastSegmentNumArr = ipLastSegment.toCharArray();
                // 最后一段取百位，十位和各位追加到 FF-FF的FF-FF位置上
                mac = String.format(Locale.getDefault(), "02:00:00:00:0%s:%s%s",
                        lastSegmentNumArr[0], lastSegmentNumArr[1], lastSegmentNumArr[2]);
            }
        } else {
            // Only a real MAC is cached and persisted; the IP-derived placeholder is recomputed on
            // each call.
            sMAC = mac;
            Preference.getInstance(context).setDeviceMac(mac);
        }
        return mac;
    }

    /**
     * 数字前自动补前缀零
     *
     * @param format :数字格式如：00，两位数
     */
    public static String numPreAddZero(String format, String num) {
        // Parses num as an int and formats it with the DecimalFormat pattern, e.g. ("00", "7")
        // gives "07". A non-numeric num is logged and null is returned.
        String strNum = null;
        try {
            int val = Integer.parseInt(num);
            DecimalFormat df = new DecimalFormat(format);
            strNum = df.format(val);
        } catch (Exception e) {
            LeLog.w(TAG, "numPreAddZero error");
        }
        return strNum;
    }

    /**
     * Lookup order is static cache, then Preference, then active interface, wlan0 and eth0.
     * Results from the network steps are returned without being stored in sMAC; the public callers
     * decide whether to cache them.
     */
    private static String getOriginalMac(Context context) {
        if (!TextUtils.isEmpty(sMAC)) { //如果有，就直接返回
            return sMAC;
        }
        // A non-empty stored value becomes the static cache here, so later calls skip Preference.
        sMAC = Preference.getInstance(context).getDeviceMac();
        if (!TextUtils.isEmpty(sMAC)) {
            return sMAC;
        }

        String mac = getActiveMac(context);
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }
        mac = getMac("wlan0");
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }

        mac = getMac("eth0");
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }
        LeLog.e(TAG, "getOriginalMac failed");
        return "";
    }

    /**
     * Reports root when an "su" file exists in any of the listed directories; only file presence
     * is checked.
     */
    public static boolean isDeviceRooted() {
        String[] paths = {"/system/bin/", "/system/xbin/",
                "/sbin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/xbin/",
                "/data/local/bin/", "/data/local/"};
        for (String path : paths) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * get the IP address of the mobile device
     */
    public static String getIPAddress(Context context) {
        // The active network's type name decides which interface counts. For Ethernet or WIFI, the
        // address must sit on eth0 or wlan0. For MOBILE, the first non-loopback IPv4 address found
        // on any interface is returned.
        String ipAddress = "";
        try {
            boolean isEth = false;
            boolean isWlan = false;
            boolean isMobile = false;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                String typeName = info.getTypeName();
                if (typeName.equalsIgnoreCase("Ethernet") || typeName.equalsIgnoreCase("ETH")) {

                    isEth = true;
                } else if (typeName.equalsIgnoreCase("WIFI")) {

                    isWlan = true;

                } else if (typeName.equalsIgnoreCase("MOBILE")) {

                    isMobile = true;
                }
            }

            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return "";
            }
            // If no preferred match is found, ipAddress ends up as the first IPv4 address of the
            // last interface that had one, or "" if none did.
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        ipAddress = inetAddress.getHostAddress();
                        if (isEth) {
                            if (networkInterface.getDisplayName().equals("eth0")) {
                                return ipAddress;
                            }
                        } else if (isWlan) {
                            if (networkInterface.getDisplayName().equals("wlan0")) {
                                return ipAddress;
                            }
                        } else if (isMobile) {
                            return ipAddress;
                        }
                        // only the first IPv4 address of each interface is considered
                        break;
                    }
                }
            }

            return ipAddress;
        } catch (Exception ex) {
            LeLog.w(TAG, ex);
        }
        return ipAddress;
    }

    /**
     * Returns the first non-loopback IPv4 address on the interface named wlan0, whatever the
     * active network is, or "" if there is none.
     */
    public static String getWifiIPAddress(Context context) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return "";
            }
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        if (networkInterface.getDisplayName().equals("wlan0")) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }

            return "";
        } catch (Exception ex) {
            LeLog.w(TAG, ex);
        }
        return "";
    }

    /**
     * get device name for bluetooth pairing
     */
    public static String getBluetoothName() {
        String deviceName = "";
        try {
            // When the device has no Bluetooth adapter, getDefaultAdapter returns null, and the
            // exception from calling getName on it triggers the manufacturer-plus-model fallback.
            deviceName = BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception e) {
            deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return deviceName;
    }

    /**
     * get IMEI
     */
    public static String getIMEI(Context context) {
        // Returns the IMEI set by setIMEI if there is one; otherwise it asks TelephonyManager. The
        // result is null when neither is available or the telephony call throws.
        String imei = null;
        try {
            // get device IMEI
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The condition lets the cached value through even when TelephonyManager is null,
            // since tm is then never dereferenced.
            if (tm != null || !TextUtils.isEmpty(sIEMI)) {
                imei = TextUtils.isEmpty(sIEMI) ? tm.getDeviceId() : sIEMI;
            }
        } catch (Exception e) {
            LeLog.w(TAG, "get imei failed");
        }

        return imei;
    }

    /**
     * Seeds the IMEI cache read first by getIMEI and getAndroidDeviceID.
     */
    public static void setIMEI(String imei) {
        sIEMI = imei;

    }

    public static String getAndroidSerial() {
        try {
            // Errors are caught as well as Exceptions, and either case returns "".
            return Build.SERIAL;
        } catch (Exception e) {
            LeLog.w(TAG, "getAndroidSerial Build can not get androidSerial");
        } catch (Error e) {
            LeLog.w(TAG, "getAndroidSerial Build can not get androidSerial");
        }
        return "";
    }

    public static String getAndroidID(Context context) {
        String androidId = "";

        try {
            // Settings.System is tried only when the Secure lookup throws, not when it returns
            // null.
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            LeLog.w(TAG, "getAndroidID Settings.Secure can not get androidID");
            try {
                androidId = Settings.System.getString(context.getContentResolver(), "android_id");
            } catch (Exception e1) {
                LeLog.w(TAG, "getAndroidID Settings.System can not get androidID");
            }
        }
        return androidId;
    }

    /**
     * Returns the cached IMEI if set, otherwise TelephonyManager's device id; on any exception it
     * falls back to the cached value, which may be "".
     */
    public static String getAndroidDeviceID(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId;
            if (!TextUtils.isEmpty(sIEMI)) {
                return sIEMI;
            }
            deviceId = tm.getDeviceId();
            return deviceId;
        } catch (Exception e) {
            LeLog.w(TAG, "getAndroidDeviceID telephonyManager can not get androidID");
            return sIEMI;
        }
    }

    /**
     * Overwrites the MAC cache, so getOriginalMac returns this value before consulting Preference
     * or any interface.
     */
    public static void setMac(String Mac) {
        sMAC = Mac;
    }

    /**
     * get cpu serial
     *
     * @return cpu serial
     */
    public static String getCPUSerial() {
        Process proc = null;
        String serial = "";
        InputStream instream = null;
        InputStreamReader ir = null;
        LineNumberReader input = null;

        try {
            // Scans /proc/cpuinfo for the first line containing "Serial" and keeps the trimmed
            // text after its first colon, e.g. "Serial\t: 1234" gives "1234".
            proc = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            instream = proc.getInputStream();
            ir = new InputStreamReader(instream);
            input = new LineNumberReader(ir);

            String str = "";
            int count = 1;
            // count starts at 1 and rises once per read, so at most 99 lines are read before the
            // scan gives up with "".
            while (str != null && count < 100) {
                str = input.readLine();
                count++;
                if (str != null && str.indexOf("Serial") > -1) {
                    serial = str.substring(str.indexOf(":") + 1, str.length()).trim();
                    break;
                }
            }
            destroyProcess(proc);
        } catch (Exception ex) {
            LeLog.w(TAG, "getCPUSerial  ex " + ex.getClass().getSimpleName());
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();

                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
        }
        return serial;

    }

    /**
     * 获取系统属性
     */
    public static String getProperty(String name) {
        String CMD = "getprop " + name;
        String property = "";
        Process process = null;
        InputStream inputStream = null;
        InputStreamReader ir = null;
        LineNumberReader input = null;
        try {
            process = Runtime.getRuntime().exec(CMD);
            inputStream = process.getInputStream();
            ir = new InputStreamReader(inputStream);
            input = new LineNumberReader(ir);
            String str = "";
            while (str != null) {
                str = input.readLine();
                if (str != null) {
                    property = str.trim();
                    break;
                }
            }
            destroyProcess(process);
        } catch (Exception ex) {
            LeLog.w(TAG, "getProperty ex " + ex.getClass().getSimpleName());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
            if (ir != null) {
                try {
                    ir.close();

                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    LeLog.w(TAG, e);
                }
            }
        }
        return property;

    }

    /**
     * Resolution order is the static cache, then the value in Preference, then a MAC chosen by
     * didType. A computed MAC is persisted only when it is non-empty and neither all-zero nor
     * FAKE_MAC.
     */
    public static String getPermissionDid(Context context, int didType) {
        LeLog.i(TAG, "getPermissionDid: " + didType);
        String permissionDid = "";
        if (!TextUtils.isEmpty(sPermissionId)) {
            permissionDid = sPermissionId;
            return permissionDid;
        }
        sPermissionId = Preference.getInstance(context).getPermissionDid();
        if (!TextUtils.isEmpty(sPermissionId)) {
            permissionDid = sPermissionId;
            return permissionDid;
        }

        // The computed value is not put in sPermissionId; the next call picks it up from
        // Preference if it was saved.
        switch (didType) {
            case DID_TYPE_ETHERNET:
                permissionDid = DeviceUtil.getMac("eth0");
                break;
            case DID_TYPE_WIFI:
            case DID_TYPE_DEFAULT:
                permissionDid = DeviceUtil.getMac("wlan0");
            case DID_TYPE_CPUID:
            default:
                break;
        }
        if (!TextUtils.isEmpty(permissionDid) && !permissionDid.equalsIgnoreCase(INVALID_MAC)
                && !permissionDid.equalsIgnoreCase(FAKE_MAC)) {
            Preference.getInstance(context).setPermissionDid(permissionDid);
        }
        return permissionDid;

    }

    /**
     * Empties both the static cache and the stored value, so the next getPermissionDid call
     * recomputes from the interfaces.
     */
    public static void clearPermissionDidCach(Context context) {
        LeLog.i(TAG, "clearPermissionDidCach");
        sPermissionId = "";
        Preference.getInstance(context).setPermissionDid(sPermissionId);
    }


    /**
     * Converts to the application context before asking for WifiManager, then rebuilds the Wi-Fi
     * connection's IPv4 address. Returns null if any step fails.
     */
    public static InetAddress getDeviceIpAddress(Context uiContext) {
        if (!(uiContext instanceof Application)) {
            uiContext = uiContext.getApplicationContext();
        }
        InetAddress instance = null;
        try {
            WifiManager wifiMgr = (WifiManager) uiContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ipNum = wifiInfo.getIpAddress();
            byte[] address = null;
            // The int from getIpAddress holds the first octet in its low byte, so bytes are taken
            // low to high: 0x0501A8C0 gives 192.168.1.5.
            address = new byte[]{(byte) (ipNum & 0xff), (byte) (ipNum >> 8 & 0xff), (byte) (ipNum >> 16 & 0xff), (byte) (ipNum >> 24 & 0xff)};
            instance = InetAddress.getByAddress(address);
        } catch (Exception e) {
            LeLog.w(TAG, String.format("getDeviceIpAddress Error: %s", e.getMessage()));
        }
        return instance;

    }

    /**
     * Returns whatever setOAID last stored, "" by default; the context is not consulted.
     */
    public static String getOAID(Context mContext) {
        return sOAID;

    }

    public static void setOAID(String oaid) {
        sOAID = oaid;

    }

}
