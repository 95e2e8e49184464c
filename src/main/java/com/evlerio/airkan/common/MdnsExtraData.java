/*
 * Decodes the text record of an mDNS service announcement into typed fields. parse walks
 * length-prefixed key=value segments, converts the known keys and stores them in instance fields,
 * and the getters read those fields back. Keys are matched against the Constant text keys ignoring
 * case. Unknown keys and malformed segments are logged and skipped, while a bad number or an
 * out-of-order prottext makes parse return false. Before the first parse the getters return the
 * field initializers, such as 0 for the screen size.
 */
package com.evlerio.airkan.common;

public class MdnsExtraData {

    /**
     * Starts as "-1", and parse resets it to that, so a text without a rid field leaves the
     * invalid marker.
     */
    private String rid = Constant.RESOURCE_ID_INVALIDE;

    /* String for the ip address of the play control server. */
    private String mServerAddress = null;
    private String mMusicServiceVersion = null;
    /* Protocol version announced by the remote. */
    private Version mRemoteProtVersion = null;
    /**
     * No initializer, so width and height read 0 until parse sets their 1280 and 720 defaults.
     */
    private int mRemoteScreenWidth;
    private int mRemoteScreenHeight;

    private int mPhotoSendPort;
    private int mPlatformID = 0;
    /**
     * 0 before any parse; parse sets -1 when the text has no rpid field.
     */
    private int mRedirectPlatformID;
    private String mBoxMac = null;
    private String mSensorMappingVersion = null;
    private String mUsingMac = null;
    private boolean mIsScreenOn;
    private String apmac;

    private int airkanPort;
    private int photoPort;
    private int operator;
    private String drariroVer;
    /**
     * -1 until a wol field is read. parse does not reset it, so a later text without wol keeps the
     * earlier value.
     */
    private int wol = -1;
    private String mVer = "";//miversion
    private String aMac = "";//amac
    private int mVC = 0;//VC
    private String mCP = "";//CP

    private static final String TAG = "MdnsExtraData";

    public MdnsExtraData() {
        // Default protocol version string, kept until a protver segment replaces it; parse never
        // resets it.
        drariroVer = "16777494";
    }

    /**
     * Returns true when the text is null, empty or fully read. Returns false when a segment runs
     * past the end, a number field fails to parse, or prottext comes before protver. After a false
     * return, fields set by earlier segments stay set and later segments are not read.
     */
    public boolean parse(String serviceExtra) {
        // Only these fields are reset. mMusicServiceVersion, apmac, operator, drariroVer, wol,
        // mVer, aMac, mVC and mCP keep whatever an earlier parse or the initializer left.
        mPhotoSendPort = Constant.PHOTO_TCP_PORT;
        mRemoteScreenWidth = 1280;
        mRemoteScreenHeight = 720;

        mRemoteProtVersion = null;
        mPlatformID = 0;
        mRedirectPlatformID = -1;
        mServerAddress = null;
        mBoxMac = null;
        mSensorMappingVersion = null;
        mUsingMac = null;
        mIsScreenOn = true;

        airkanPort = Constant.SERVER_PORT;
        photoPort = Constant.PHOTO_TCP_PORT;
        rid = Constant.RESOURCE_ID_INVALIDE;

        // no extra data, return true;
        if (null == serviceExtra
                || 0 == serviceExtra.length()) {
            Log.i(TAG, "no extra data");
            return true;
        }

        // each segment is prefixed by a single char holding its length
        for (int segmentEnd = 0; segmentEnd < serviceExtra.length();) {
            // The prefix char's code is the content length, so segmentEnd jumps past both the
            // prefix and the content. For a prefix char of code 7 followed by "scrnw=1",
            // segmentEnd becomes 0 + 7 + 1 = 8, the content is substring(1, 8), and the next
            // prefix is read at index 8.
            int segmentLen = (int) serviceExtra.charAt(segmentEnd);
            // A zero-length prefix moves on by one and yields an empty segment, which is logged as
            // invalid and skipped.
            segmentEnd += segmentLen + 1;

            int newSegmentEnd = segmentEnd;
            // A length that runs past the end rejects the whole text; for example, code 9 at index
            // 0 of a 5-char string gives segmentEnd 10, which is more than 5.
            if (newSegmentEnd > serviceExtra.length()) {
                // invalid extra data
                Log.w(TAG, "invalid extra data");
                return false;
            }

            String segment = null;
            try {
                segment = serviceExtra.substring(
                        segmentEnd - segmentLen,
                        segmentEnd);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return false;
            }

            // split cuts at every '=' and drops trailing empty parts, so "key=" gives one part and
            // "a=b=c" gives three, and both are logged as invalid and skipped. A value that holds
            // '=' can't be read.
            String[] segmentInfos = segment.split("=");
            if (segmentInfos != null &&
                    segmentInfos.length == 2) {
                // The first matching branch wins, and a key repeated in the text overwrites the
                // earlier value.
                if (Constant.PHOTO_TXT_NAME_PORT.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mPhotoSendPort = Integer.valueOf(segmentInfos[1]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, segment + " format is not correct."
                                + e.toString());
                        return false;
                    }
                } else if (Constant.PHOTO_TXT_NAME_SCREEN_WIDTH.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mRemoteScreenWidth = Integer.valueOf(segmentInfos[1]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, segment + " format is not correct."
                                + e.toString());
                        return false;
                    }
                } else if (Constant.PHOTO_TXT_NAME_SCREEN_HEIGTH.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mRemoteScreenHeight = Integer.valueOf(segmentInfos[1]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, segment + " format is not correct."
                                + e.toString());
                        return false;
                    }
                } else if (Constant.RC_PROT_VER.equalsIgnoreCase(segmentInfos[0])) {
                    // create a new remote protocol version for this new remote
                    try {
                        // mRemoteProtVersion was set to null above, so the first protver in each
                        // text creates a new Version and any repeat updates that one.
                        if (null == mRemoteProtVersion) {
                            mRemoteProtVersion = new Version();
                        }
                        int intValue = Integer.valueOf(segmentInfos[1]);
                        mRemoteProtVersion.setVersion(intValue);
                        // The raw text is kept, so "protver=016" sets version 16 but stores the
                        // string "016".
                        drariroVer = segmentInfos[1];
                    } catch (NumberFormatException e) {
                        Log.e(TAG, segment + " format is not correct."
                                + e.toString());
                        return false;
                    }
                } else if (Constant.RC_PROT_TEXT.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        // prottext writes into the Version that protver created, so the order of
                        // the two segments in the text matters.
                        if (null == mRemoteProtVersion) {
                            Log.w(TAG, "invalid order");
                            return false;
                        }
                        String newString = segmentInfos[1];
                        mRemoteProtVersion.setText(newString);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, segment + " format is not correct."
                                + e.toString());
                        return false;
                    }
                } else if (Constant.PLATFORM.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mPlatformID = Integer.valueOf(segmentInfos[1]);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, segment + " format is not correct."
                                + e.toString());
                        return false;
                    }
                } else if (Constant.SERVER_ADDRESS.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mServerAddress = segmentInfos[1];
                    } catch (NumberFormatException e) {
                        Log.e(TAG, segment + " format is not correct."
                                + e.toString());
                        return false;
                    }
                } else if(Constant.MUSIC_VERSION_KEY.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mMusicServiceVersion = segmentInfos[1];
                    } catch (Exception ex) {
                        return false;
                    }
                } else if(Constant.AIRKAN_SERVER_MAC.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mBoxMac = segmentInfos[1];
                    } catch (Exception ex) {
                        return false;
                    }
                } else if (Constant.SENSOR.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mSensorMappingVersion = segmentInfos[1];
                    } catch (Exception e) {
                        return false;
                    }
                } else if (Constant.REDIRECT_PLATEFORM_ID.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mRedirectPlatformID = Integer.valueOf(segmentInfos[1]);
                    } catch (Exception ex) {
                        return false;
                    }
                } else if (Constant.USING_MAC.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mUsingMac = segmentInfos[1];
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.IS_SCREEN_ON.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        // True only for the integer 1: "0" or "2" turn it off, and a value that is
                        // not a number rejects the text.
                        mIsScreenOn = (1 == Integer.valueOf(segmentInfos[1]));
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.AIRKAN_TXT_NAME_PORT.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        airkanPort = Integer.valueOf(segmentInfos[1]);
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.PHOTO_TXT_NAME_PORT.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        photoPort = Integer.valueOf(segmentInfos[1]);
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.RESOURCE_ID.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        rid = segmentInfos[1];
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.AP_MAC.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        apmac = segmentInfos[1];
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.CONTENT_OPERATOR.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        operator = Integer.parseInt(segmentInfos[1]);
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.WOL_SUPPORT.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        wol = Integer.parseInt(segmentInfos[1]);
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.MITVOS_VERSION.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mVer = segmentInfos[1];
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.ACTIVE_MAC.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        aMac = segmentInfos[1];
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.CAPABILITIES.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mCP = segmentInfos[1];
                    } catch (Exception ex) {
                        return false;
                    }
                }else if (Constant.VC_SUPPORT.equalsIgnoreCase(segmentInfos[0])) {
                    try {
                        mVC = Integer.parseInt(segmentInfos[1]);
                    } catch (Exception ex) {
                        return false;
                    }
                }else {
                    // Unknown keys, manuf, model and host among them, are only logged, and parsing
                    // goes on with the next segment.
                    Log.w(TAG, "not known field:" + segment);
                }
            } else {
                Log.w(TAG, "invalid segment");
            }
        }
        return true;
    }

    /**
     * @return the mServerAddress
     */
    public String getServerAddress() {
        return mServerAddress;
    }

    /**
     * Only the exact string "1.0" counts; null or any other text means unsupported.
     */
    public boolean isSupportMusicService() {
        return (null != mMusicServiceVersion && mMusicServiceVersion.equals(Constant.AIRKAN_MUSIC_VERSION));
    }

    /**
     * @return the sensor mapping version
     */
    public int getSensorInjectVersion() {
        // Parses the stored text on each call and returns 0 when there was no sensor field. parse
        // stores the sensor value unchecked, so a non-numeric value makes this call throw
        // NumberFormatException.
        if(null != mSensorMappingVersion){
            return Integer.valueOf(mSensorMappingVersion);
        }else{
            return 0;
        }
    }

    /**
     * @return whether sensor injection is supported
     */
    public boolean isSupportSensorInject() {
        // True whenever a sensor field was present, whatever its value, so this can be true while
        // getSensorInjectVersion throws.
        if(null == mSensorMappingVersion) {
            return false;
        }
        return true;
    }

    /**
     * @return the mRedirectPlatformID
     */
    public int getRedirectPlatformID() {
        return mRedirectPlatformID;
    }

    /**
     * @return the mUsingMac
     */
    public String getUsingMac() {
        return mUsingMac;
    }

    /**
     * @return the mRemoteProtVersion
     */
    public Version getRemoteProtVersion() {
        // null when the last parsed text had no protver field.
        return mRemoteProtVersion;
    }

    /**
     * @return the mRemoteScreenWidth
     */
    public int getRemoteScreenWidth() {
        return mRemoteScreenWidth;
    }

    /**
     * @return the mRemoteScreenHeight
     */
    public int getRemoteScreenHeight() {
        return mRemoteScreenHeight;
    }

    /**
     * @return the mPhotoSendPort
     */
    public int getPhotoSendPort() {
        // 6089 after a parse whose text had no photoport field.
        return mPhotoSendPort;
    }

    public int getPlatformID() {
        return mPlatformID;
    }

    public String getBoxMac() {
        return mBoxMac;
    }

    public boolean isScreenOn() {
        return mIsScreenOn;
    }

    public int getAirkanPort(){
        return airkanPort;
    }

    public int getphotoPort(){
        return photoPort;
    }

    public String getRID(){
        return rid;
    }

    public String getAPMac(){
        return apmac;
    }

    public String getaMac() {
        return aMac;
    }

    public String getDrariroVer() {
        return drariroVer;
    }

    public int getWol() {
        return wol;
    }

    public String getmVer() {
        return mVer;
    }

    public int getVC() {
        return mVC;
    }

    public String getCP() {
        return mCP;
    }

    public int getOperator() {
        return operator;
    }

    public String getMusicServiceVersion() {
        return mMusicServiceVersion;
    }
}
