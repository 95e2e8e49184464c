/*
 * Encodes and decodes the bodies of play-control messages, keeping the encoded bytes in the
 * inherited data field and the decoded values in this object's fields. Most constructors copy
 * their arguments into fields and then call one make method, so a new instance already holds its
 * body; the no-argument and single-number constructors are exceptions, and the parse methods read
 * received bytes back into the same fields. Strings are written as a tag byte, a two-byte length
 * and the bytes, while ints and longs are a tag byte followed by four or eight value bytes.
 * Resolution, volume, prefer-source, information and reverse-ack bodies carry no tag at all. Each
 * make method and its parse counterpart share the same tag numbers, so a change to one side must
 * be mirrored on the other.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelEvlerioVideoInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelQueryData;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelReverseRequest;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoBasicInfo;
import com.drariro.airkan.protocol.duokanpacket.parcel.video.ParcelVideoURL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayControlData extends Packet {

	private String TAG = "PlayCtrlData";
	private int mPlayLength = 0;
	private int mPosition = 0;
	private String mTitle = null;
	private String mUrl = null;
	private String mMessage = null;
	private byte mErrorCode = 0;
	private ParcelQueryData mParcelQueryData = null;
	/**
	 * Filled by the full play constructors from the caller's URL list, and appended to by
	 * parsePlay without clearing first, so parsing twice into one instance accumulates entries.
	 */
	private ArrayList<VideoURLPacket> mUrlList = new ArrayList<VideoURLPacket>();
	private EvlerioVideoInfoPacket mEvlerioVideoInfo = null;
	/**
	 * These three values have no tag on the wire: their make methods send a one-byte body and
	 * their parse methods read only the first byte back.
	 */
	private byte mPreferSource;
	private byte mResolution;
	private byte mvolume;
	private String mSpParameters = null;
	private String mInformation = null;
	private String mDeviceName = null;
	private ParcelReverseRequest mParcelReverseRequest = null;
	private String mMusicJsonMetadata = null;
	private String mExtra = null;
	/**
	 * Set only by parseReverseAck; makeReverseAck writes its argument straight into data without
	 * storing it here.
	 */
	private int mReverseAckResult;

	public PlayControlData() {
	}

	/**
	 * Builds an error response body: the code byte, followed by the message bytes when a message
	 * is given.
	 */
	public PlayControlData(byte errorCode, String message) {
		mErrorCode = errorCode;
		mMessage = message;
		makeResp();
	}

	/**
	 * Builds a seek body that holds only the position as a tag-2 int.
	 */
	public PlayControlData(int position) {
		mPosition = position;
		makeSeek();
	}

	/**
	 * Plain play request with no URL list, Evlerio info, device name or extra, so makePlay emits
	 * only the tags for length, position, url and title.
	 */
	public PlayControlData(int len, int position, String url, String title) {
		mPlayLength = len;
		mPosition = position;
		mUrl = url;
		mTitle = title;
		makePlay(false);
	}

	/**
	 * A type of exactly 1 encodes the query request (just the requested tag numbers); any other
	 * value encodes the answer with the queried values filled in.
	 */
	public PlayControlData(ParcelQueryData data, byte type) {
		mParcelQueryData = data;
		Log.d(TAG, "len:" + mParcelQueryData.playlength + " pos:"
				+ mParcelQueryData.position + " title:"
				+ mParcelQueryData.title + " url:" + mParcelQueryData.url);
		if (1 == type) {
			makeQuery();
		} else {
			makeQueryResult();
		}
	}

	/**
	 * When request is false, data is kept and encoded as a reverse request; when it is true, data
	 * is ignored and only result is encoded as the one-byte acknowledgement.
	 */
	public PlayControlData(ParcelReverseRequest data, int result,
			boolean request) {
		if (!request) {
			mParcelReverseRequest = data;
			makeReverse();
		} else {
			makeReverseAck(result);
		}
	}

	/**
	 * Copies the basic info and converts each ParcelVideoURL into a VideoURLPacket so makePlay can
	 * serialise them, either in music or in video layout depending on ismusic.
	 */
	public PlayControlData(ParcelVideoBasicInfo info,
			List<ParcelVideoURL> urlList, ParcelEvlerioVideoInfo evlerioVideoInfo,
			boolean ismusic) {
		mPlayLength = info.playlength;
		mPosition = info.position;
		mUrl = info.url;
		mTitle = info.title;
		mDeviceName = info.deviceName;
		mMusicJsonMetadata = info.header;
		// The list starts empty here, but clearing keeps the rule that it holds exactly the URLs
		// passed to this constructor.
		mUrlList.clear();
		if (urlList != null) {
			for (int i = 0; i < urlList.size(); i++) {
				VideoURLPacket packet = new VideoURLPacket(
						urlList.get(i).resolution, urlList.get(i).title,
						urlList.get(i).url, urlList.get(i).index,
						urlList.get(i).state);
				mUrlList.add(packet);
			}
		}
		// A null evlerioVideoInfo leaves this field null, which makes makePlay omit the tag-6
		// block.
		mEvlerioVideoInfo = null;
		if (evlerioVideoInfo != null) {
			mEvlerioVideoInfo = new EvlerioVideoInfoPacket(
					evlerioVideoInfo.mediaID, evlerioVideoInfo.ci,
					evlerioVideoInfo.preferSource);
		}
		makePlay(ismusic);
	}

	/**
	 * Same as the constructor above, except that the extra string is stored first, so makePlay
	 * appends it as tag 19 when ismusic is false.
	 */
	public PlayControlData(ParcelVideoBasicInfo info,
			List<ParcelVideoURL> urlList, ParcelEvlerioVideoInfo evlerioVideoInfo,
			boolean ismusic, String mExtra) {
		mPlayLength = info.playlength;
		mPosition = info.position;
		mUrl = info.url;
		mTitle = info.title;
		mDeviceName = info.deviceName;
		mMusicJsonMetadata = info.header;
		this.mExtra = mExtra;
		mUrlList.clear();
		if (urlList != null) {
			for (int i = 0; i < urlList.size(); i++) {
				VideoURLPacket packet = new VideoURLPacket(
						urlList.get(i).resolution, urlList.get(i).title,
						urlList.get(i).url, urlList.get(i).index,
						urlList.get(i).state);
				mUrlList.add(packet);
			}
		}
		mEvlerioVideoInfo = null;
		if (evlerioVideoInfo != null) {
			mEvlerioVideoInfo = new EvlerioVideoInfoPacket(
					evlerioVideoInfo.mediaID, evlerioVideoInfo.ci,
					evlerioVideoInfo.preferSource);
		}
		makePlay(ismusic);
	}

	/**
	 * Builds a body that holds only the sp parameters as one tag-13 string field.
	 */
	public PlayControlData(String spParameters) {
		mSpParameters = spParameters;
		makePlaySp();
	}

	/**
	 * Reads the two length bytes that follow the tag byte of a makeTypeString field; data must
	 * hold at least three bytes.
	 */
	public static short getLengthFromTypeString(byte[] data) {
		byte[] len = new byte[2];
		System.arraycopy(data, 1, len, 0, 2);
		return TypeConvertor.byteArrayToShort(len);
	}

	/**
	 * Takes every byte after the three-byte header, without consulting the stored length, so data
	 * must be exactly one string field; fewer than three bytes gives a negative array size.
	 */
	public static String getStringFromTypeString(byte[] data) {
		byte[] value = new byte[data.length - 3];
		System.arraycopy(data, 3, value, 0, value.length);
		return new String(value);
	}

	/**
	 * Both type getters return the leading tag byte, which has the same position in int and string
	 * fields.
	 */
	public static byte getTypeFromTypeInt(byte[] data) {
		return data[0];
	}

	public static byte getTypeFromTypeString(byte[] data) {
		return data[0];
	}

	/**
	 * Reads the four value bytes after the tag of a makeTypeInt field, so data needs at least five
	 * bytes.
	 */
	public static int getValueFromTypeInt(byte[] data) {
		byte[] valueArray = new byte[4];
		System.arraycopy(data, 1, valueArray, 0, 4);
		return TypeConvertor.byteArrayToInt(valueArray);
	}

	/**
	 * Order on the wire: length (1), position (2), optional url (3), title (4), device name (14),
	 * extra (19), then the URL-list block (5), music metadata (18) and Evlerio info (6). Null
	 * strings are skipped rather than sent empty, and the result is both stored in data and
	 * returned.
	 */
	private byte[] makePlay(boolean ismusic) {
		byte[] lenArray = PlayControlData
				.makeTypeInt((byte) 1, mPlayLength);
		byte[] posArray = PlayControlData
				.makeTypeInt((byte) 2, mPosition);
		byte[] temp = null;
		byte[] urlArray = null;
		if (mUrl != null) {
			urlArray = PlayControlData
					.makeTypeString((byte) 3, mUrl);
		}
		byte[] titleArray = null;
		if (mTitle != null) {
			titleArray = PlayControlData
					.makeTypeString((byte) 4, mTitle);
		}
		byte[] deviceNameArray = null;
		if (mDeviceName != null) {
			deviceNameArray = PlayControlData
					.makeTypeString((byte) 14, mDeviceName);
		}
		// The four branches only differ in which of url and title are present; length and position
		// are always the first ten bytes.
		if (urlArray != null) {
			if (titleArray != null) {
				Log.d(TAG, "make: len, pos, url and title.");
				data = ByteOp.concat(lenArray, posArray, urlArray, titleArray);
			} else {
				Log.d(TAG, "make: len, pos, url.");
				data = ByteOp.concat(lenArray, posArray, urlArray);
			}
		} else {
			if (titleArray != null) {
				Log.d(TAG, "make: len, pos and title.");
				data = ByteOp.concat(lenArray, posArray, titleArray);
			} else {
				Log.d(TAG, "make: len, pos.");
				data = ByteOp.concat(lenArray, posArray);
			}
		}
		if (deviceNameArray != null) {
			Log.d(TAG, "make: add devicename.");
			data = ByteOp.concat(data, deviceNameArray);
		}
		// Extra (tag 19) is sent only in non-music packets.
		if (null != mExtra && !ismusic) {
			temp = PlayControlData.makeTypeString((byte) 19, mExtra);
			data = ByteOp.concat(data, temp);
		}
		// temp still holds the extra field from above, so it is reset before collecting URL
		// entries; without this the extra bytes would be written a second time inside the URL
		// block.
		temp = new byte[0];
		byte tempHead[] = new byte[1];
		tempHead[0] = (byte) 5;
		// Music layout: the header is tag 5 plus a two-byte count built from a short; entries
		// whose make4Music returns null are left out and not counted.
		if (ismusic) {
			int count = 0;
			for (VideoURLPacket temp2 : mUrlList) {
				byte[] bvus = temp2.make4Music();
				if (bvus != null) {
					temp = ByteOp.concat(temp, bvus);
					count++;
				}
				Log.d(TAG, "bvus len:" + temp.length);
			}
			// With no encodable entries, no tag-5 header is written at all, so the receiver sees
			// no URL block instead of an empty one.
			if (count > 0) {
				byte countArray[] = TypeConvertor.shortToByteArray((short) count);
				temp = ByteOp.concat(tempHead, countArray, temp);
			}

			// The metadata is appended to temp whether or not any URL entries were written, so it
			// can be the only content of temp.
			if (null != mMusicJsonMetadata) {
				temp = ByteOp.concat(temp, PlayControlData.makeTypeString(
						(byte) 18, mMusicJsonMetadata));
			}
		} else {
			// Video layout: the count is a single byte incremented per non-null entry from make,
			// written after tag 5.
			byte count[] = new byte[1];
			count[0] = 0;
			for (VideoURLPacket temp2 : mUrlList) {
				byte[] bvus = temp2.make();
				if (bvus != null) {
					temp = ByteOp.concat(temp, bvus);
					count[0]++;
				}
				Log.d(TAG, "bvus len:" + temp.length);
			}
			if (count[0] > 0) {
				temp = ByteOp.concat(tempHead, count, temp);
			}
		}

		// An empty array stands for no Evlerio info, which lets the length checks below pick the
		// concatenation.
		byte[] bdvi = new byte[0];
		if (mEvlerioVideoInfo != null) {
			bdvi = mEvlerioVideoInfo.make();
			Log.d(TAG, "bdvi len:" + bdvi.length);
		}
		// Joins only the non-empty parts, so the URL/metadata block always comes before the
		// Evlerio block when both exist.
		if (temp.length == 0) {
			if (bdvi.length != 0) {
				data = ByteOp.concat(data, bdvi);
			}
		} else if (bdvi.length == 0) {
			data = ByteOp.concat(data, temp);
		} else {
			data = ByteOp.concat(data, temp, bdvi);
		}
		Log.d(TAG, "parse paly data success. len:" + data.length);
		return data;
	}

	/**
	 * The sp body is the tag-13 string alone; no other field is encoded with it.
	 */
	private byte[] makePlaySp() {

		byte[] spArray = PlayControlData
				.makeTypeString((byte) 13, mSpParameters);

		data = spArray;
		Log.d(TAG, "make sp parameters.");
		Log.d(TAG, "parse paly data success. len:" + data.length);
		return data;
	}

	/**
	 * Two bytes: the tag, then the raw value with no length field.
	 */
	public static byte[] makeTypeByte(byte type, byte value) {
		byte[] data = new byte[2];
		data[0] = type;
		data[1] = value;
		return data;
	}

	/**
	 * Five bytes: the tag, then the first four bytes from TypeConvertor.intToByteArray; for
	 * example makeTypeInt(1, len) yields the five bytes that parsePlay reads for tag 1.
	 */
	public static byte[] makeTypeInt(byte type, int value) {
		int length = 5;
		byte[] valueArray = TypeConvertor.intToByteArray(value);
		byte[] result = new byte[length];
		result[0] = (byte) type;
		System.arraycopy(valueArray, 0, result, 1, length - 1);
		return result;
	}

	/**
	 * Nine bytes: the tag, then the first eight bytes from TypeConvertor.longToByteArray, matching
	 * the 9-byte step parseQueryResult takes for tag 10.
	 */
	public static byte[] makeTypeLong(byte type, long value) {
		int length = 9;
		byte[] valueArray = TypeConvertor.longToByteArray(value);
		byte[] result = new byte[length];
		result[0] = (byte) type;
		System.arraycopy(valueArray, 0, result, 1, length - 1);
		return result;
	}

	/**
	 * For example makeTypeString(3, "abc") gives six bytes: 3, the two length bytes for 3, then
	 * the three characters; a null string is sent as a zero length with no value bytes.
	 */
	public static byte[] makeTypeString(byte type, String string) {
		byte[] value = null;
		if (string != null) {
			value = string.getBytes();
		} else {
			value = new byte[0];
		}
		// The byte count of String.getBytes (platform default charset) is narrowed to a short, so
		// the header keeps only its low 16 bits.
		byte[] lenArray = TypeConvertor.shortToByteArray((short) value.length);
		byte[] result = new byte[value.length + 3];
		result[0] = (byte) type;
		System.arraycopy(lenArray, 0, result, 1, 2);
		System.arraycopy(value, 0, result, 3, value.length);
		return result;
	}

	public String getDeviceName() {
		return this.mDeviceName;
	}

	public EvlerioVideoInfoPacket getEvlerioVideoInfo() {
		return this.mEvlerioVideoInfo;
	}

	public byte getErrorCode() {
		return this.mErrorCode;
	}

	public String getExtra() {
		return mExtra;
	}

	public String getInformation() {
		return this.mInformation;
	}

	public String getMessage() {
		return this.mMessage;
	}

	public String getMusicMetadata() {
		return mMusicJsonMetadata;
	}

	public ParcelQueryData getParcelQueryData() {
		return this.mParcelQueryData;
	}

	public int getPlaylength() {
		return this.mPlayLength;
	}

	public int getPosition() {
		return this.mPosition;
	}

	public byte getPreferSource() {
		return this.mPreferSource;
	}

	public byte getResolution() {
		return this.mResolution;
	}

	public int getReverseAckResult() {
		return mReverseAckResult;
	}

	public ParcelReverseRequest getReverseRequest() {
		return mParcelReverseRequest;
	}

	public String getSpParameters() {
		return this.mSpParameters;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public String getUrl() {
		return this.mUrl;
	}

	public ArrayList<VideoURLPacket> getUrlList() {
		return this.mUrlList;
	}

	public byte getVolume() {
		return this.mvolume;
	}

	/**
	 * The information body is the raw string bytes with no tag; a null string yields an empty
	 * body, and the method always returns 0.
	 */
	public int makeInfrom(String info) {
		int result = 0;
		mInformation = info;
		if (mInformation == null) {
			data = new byte[0];
		} else {
			data = mInformation.getBytes();
		}
		return result;
	}

	/**
	 * One untagged byte; parsePreferSource reads it back.
	 */
	public byte[] makePreferSource(byte preferSource) {
		mPreferSource = preferSource;
		data = new byte[1];
		data[0] = (byte) preferSource;
		return data;
	}

	/**
	 * Query body is the list of requested tag bytes. At most ten flags exist, so the ten slots
	 * always fit. Returns -1 and leaves data unchanged when nothing is requested.
	 */
	public int makeQuery() {
		byte[] dataArray = new byte[10];
		int index = 0;
		if (1 == mParcelQueryData.querylen) {
			dataArray[index] = 1;
			index++;
			Log.d(TAG, "make query length");
		}
		if (1 == mParcelQueryData.querypos) {
			dataArray[index] = 2;
			index++;
			Log.d(TAG, "make query position");
		}
		if (1 == mParcelQueryData.queryurl) {
			dataArray[index] = 3;
			index++;
			Log.d(TAG, "make query url");
		}
		if (1 == mParcelQueryData.querytitle) {
			dataArray[index] = 4;
			index++;
			Log.d(TAG, "make query title");
		}
		if (1 == mParcelQueryData.queryplaystatus) {
			dataArray[index] = 7;
			index++;
			Log.d(TAG, "make query play status");
		}
		if (1 == mParcelQueryData.queryresolution) {
			dataArray[index] = 8;
			index++;
			Log.d(TAG, "make query resolution");
		}
		if (1 == mParcelQueryData.querysource) {
			dataArray[index] = 9;
			index++;
			Log.d(TAG, "make query source");
		}
		if (1 == mParcelQueryData.querymediaid) {
			dataArray[index] = 10;
			index++;
			Log.d(TAG, "make query mediaid");
		}
		if (1 == mParcelQueryData.queryci) {
			dataArray[index] = 11;
			index++;
			Log.d(TAG, "make query ci");
		}
		if (1 == mParcelQueryData.queryvolume) {
			dataArray[index] = 12;
			index++;
			Log.d(TAG, "make query volume");
		}
		if (index == 0) {
			Log.e(TAG, "error of query data");
			return -1;
		}
		// Copies only the used slots, so data is as long as the number of requested tags; for
		// example length and volume requested give the two bytes 1 and 12.
		data = new byte[index];
		for (int i = 0; i < index; i++) {
			data[i] = (byte) dataArray[i];
		}
		Log.d(TAG, "make query success.");
		return 0;
	}

	/**
	 * Writes one field per requested tag in a fixed order (1, 2, 3, 4, 7, 8, 9, 10, 11, 12);
	 * parseQueryResult accepts them in any order. For example length and position alone give ten
	 * bytes. Returns -1 and leaves data unchanged when no flag is set.
	 */
	public int makeQueryResult() {
		// Buffer of 1490 bytes for the fixed fields, grown by the url and title it holds.
		byte[] dataArray = new byte[1490];
		byte[] tempArray = null;
		int index = 0;
		if (1 == mParcelQueryData.querylen) {
			tempArray = PlayControlData.makeTypeInt(
					(byte) 1,
					mParcelQueryData.playlength);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query length:" + mParcelQueryData.playlength
					+ " datalen:" + index);
		}
		if (1 == mParcelQueryData.querypos) {
			tempArray = PlayControlData.makeTypeInt(
					(byte) 2,
					mParcelQueryData.position);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query position:" + mParcelQueryData.position
					+ " datalen:" + index);
		}
		if (1 == mParcelQueryData.queryurl) {
			tempArray = PlayControlData.makeTypeString(
					(byte) 3, mParcelQueryData.url);
			// Strings have no fixed size, so the buffer grows by the field's length before the
			// copy; the fixed-size fields after it rely on the 1490 bytes of headroom.
			dataArray = Arrays.copyOf(dataArray, dataArray.length + tempArray.length);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query url:" + mParcelQueryData.url + " datalen:"
					+ index);
		}

		if (1 == mParcelQueryData.querytitle) {
			tempArray = PlayControlData.makeTypeString(
					(byte) 4, mParcelQueryData.title);
			dataArray = Arrays.copyOf(dataArray, dataArray.length + tempArray.length);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query title:" + mParcelQueryData.title + " datalen:"
					+ index);
		}
		// Play status is three bytes, the tag and two flags (1 for true, 0 for false) with no
		// length field, matching the 3-byte step in parseQueryResult.
		if (1 == mParcelQueryData.queryplaystatus) {
			tempArray = new byte[3];
			tempArray[0] = 7;
			tempArray[1] = (byte) (mParcelQueryData.playing ? 1 : 0);
			tempArray[2] = (byte) (mParcelQueryData.pausing ? 1 : 0);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query play status:" + mParcelQueryData.playing
					+ "" + mParcelQueryData.pausing + " datalen:" + index);
		}
		if (1 == mParcelQueryData.queryresolution) {
			tempArray = PlayControlData.makeTypeByte(
					(byte) 8,
					mParcelQueryData.resolution);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query resolution:" + mParcelQueryData.resolution
					+ " datalen:" + index);
		}
		if (1 == mParcelQueryData.querysource) {
			tempArray = PlayControlData.makeTypeByte(
					(byte) 9, mParcelQueryData.playsource);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query playsource:" + mParcelQueryData.playsource
					+ " datalen:" + index);
		}
		if (1 == mParcelQueryData.querymediaid) {
			tempArray = PlayControlData.makeTypeLong(
					(byte) 10, mParcelQueryData.mediaid);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query mediaid:" + mParcelQueryData.mediaid
					+ " datalen:" + index);
		}
		if (1 == mParcelQueryData.queryci) {
			tempArray = PlayControlData.makeTypeInt(
					(byte) 11, mParcelQueryData.ci);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query ci:" + mParcelQueryData.ci + " datalen:"
					+ index);
		}
		if (1 == mParcelQueryData.queryvolume) {
			tempArray = PlayControlData.makeTypeByte(
					(byte) 12, mParcelQueryData.volume);
			System.arraycopy(tempArray, 0, dataArray, index, tempArray.length);
			index += tempArray.length;
			Log.v(TAG, "add query volume:" + mParcelQueryData.volume
					+ " datalen:" + index);
		}

		if (index == 0) {
			Log.e(TAG, "no query result.");
			return -1;
		}
		// Trims the working buffer to the bytes actually written.
		data = new byte[index];
		System.arraycopy(dataArray, 0, data, 0, index);
		Log.v(TAG, "make query result success. datalen:" + index);
		return 0;
	}

	/**
	 * One untagged byte; parseResolution reads it back.
	 */
	public byte[] makeResolution(byte resolution) {
		mResolution = resolution;
		data = new byte[1];
		data[0] = (byte) resolution;
		return data;
	}

	/**
	 * The body has no length field for the message, so parseResp takes everything after the first
	 * byte as the message; the method always returns 0.
	 */
	public int makeResp() {
		int result = 0;
		byte[] errorType = new byte[1];
		errorType[0] = mErrorCode;
		if (mMessage != null) {
			byte[] messageArray = mMessage.getBytes();
			Log.d(TAG, "make: errorcode, message.");
			data = ByteOp.concat(errorType, messageArray);
		} else {
			Log.d(TAG, "make: errorcode.");
			// A copy is stored so data does not share the local array.
			data = errorType.clone();
		}
		return result;
	}

	/**
	 * Two bytes, tag 2 and the music-control byte, the exact shape parseReverse accepts.
	 */
	public byte[] makeReverse() {
		data = PlayControlData.makeTypeByte((byte) 2,
				mParcelReverseRequest.musicControl);
		return data;
	}

	/**
	 * Only the low eight bits of result are kept; for example 200 is sent as the byte -56, which
	 * parseReverseAck reads back as -56.
	 */
	public byte[] makeReverseAck(int result) {
		data = new byte[1];
		data[0] = (byte) result;
		return data;
	}

	/**
	 * Five bytes, the form parseSeek requires.
	 */
	public byte[] makeSeek() {
		data = PlayControlData.makeTypeInt((byte) 2,
				mPosition);
		return data;
	}

	/**
	 * One untagged byte; parseVolume reads it back.
	 */
	public byte[] makeVolume(byte volume) {
		mvolume = volume;
		data = new byte[1];
		data[0] = (byte) volume;
		return data;
	}

	/**
	 * Keeps a reference to the given array as data rather than a copy, and decodes it with the
	 * platform default charset; null clears both fields. Always returns 0.
	 */
	public int parseInform(byte[] b) {
		int result = 0;
		if (b == null) {
			data = null;
			mInformation = null;
		} else {
			data = b;
			mInformation = new String(data);
		}
		return result;
	}

	/**
	 * Walks the body field by field, each case advancing i past its tag and value, and returns -1
	 * on an unknown tag or a field that would run past the end. Fields already read stay set on
	 * failure. For example tag 1 at 0 moves i to 5, and a tag-3 url of length 4 there moves i to 5
	 * + 3 + 4 = 12.
	 */
	public int parsePlay(byte[] b, boolean ismusic) {
		int result = 0;
		int i = 0;
		// Tags may appear in any order and repeat; a later occurrence overwrites the earlier
		// value, except tag 5, whose entries are appended.
		while (i < b.length) {
			switch (b[i]) {
			case 1: {
				if (!hasBytes(b, i + 1, 4)) {
					Log.e(TAG, "data length error during parsing length");
					return -1;
				}
				byte[] temp = new byte[4];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				mPlayLength = TypeConvertor.byteArrayToInt(temp);
				Log.v(TAG, "len:" + mPlayLength);
				i += 5;
			}
				break;
			case 2: {
				if (!hasBytes(b, i + 1, 4)) {
					Log.e(TAG, "data length error during parsing position");
					return -1;
				}
				byte[] temp = new byte[4];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				mPosition = TypeConvertor.byteArrayToInt(temp);
				Log.d(TAG, "pos:" + mPosition);
				i += 5;
			}
				break;
			case 3: {
				Log.d(TAG, "to parse url, i:" + i);
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				byte[] temp = new byte[2];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				int len = TypeConvertor.byteArrayToShort(temp);
				Log.d(TAG, "url len:" + len);
				// A negative short length would move i backwards, so it is rejected before i is
				// advanced.
				if (len < 0) {
					Log.e(TAG,
							"invalid data length error during parsing url");
					return -1;
				}
				i += 3;
				i += len;
				// i now points just past the string, so the bytes are copied from i - len.
				if (i > b.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				byte[] temp2 = new byte[len];
				System.arraycopy(b, i - len, temp2, 0, len);
				mUrl = new String(temp2);
			}
				break;
			case 4: {
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing title");
					return -1;
				}
				byte[] temp = new byte[2];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				int len = TypeConvertor.byteArrayToShort(temp);
				i += 3;
				i += len;
				if (len < 0 || i > b.length) {
					Log.e(TAG,
							"data length error during parsing title");
					return -1;
				}
				byte[] temp2 = new byte[len];
				System.arraycopy(b, i - len, temp2, 0, len);
				mTitle = new String(temp2);
			}
				break;
			// Block layout: tag 5, the entry count (one byte for video, two for music), then each
			// entry as a two-byte length and that many bytes. offset starts past the tag and count
			// and ends past the last entry.
			case 5: {
				int offset = 2;
				if (ismusic) {
					// music packets carry a two-byte url count
					offset = 3;
					short count = -1;
					if (!hasBytes(b, i + 1, 2)) {
						Log.e(TAG, "data length error during parsing urls");
						return -1;
					}
					byte temp3[] = new byte[2];
					System.arraycopy(b, i + 1, temp3, 0, 2);
					count = TypeConvertor.byteArrayToShort(temp3);
					// A zero or negative count reads no entries, and i then advances only past the
					// header.
					for (short k = 0; k < count; k++) {
						VideoURLPacket vu = new VideoURLPacket();
						if (!hasBytes(b, i + offset, 2)) {
							Log.e(TAG, "data length error during parsing urls");
							return -1;
						}
						byte temp[] = new byte[2];
						System.arraycopy(b, i + offset, temp, 0, 2);
						short len = TypeConvertor.byteArrayToShort(temp);
						// hasBytes also fails for a negative entry length, so a bad length returns
						// -1 before the array is allocated.
						if (!hasBytes(b, i + offset + 2, len)) {
							Log.e(TAG, "data length error during parsing urls");
							return -1;
						}
						byte temp2[] = new byte[len];
						System.arraycopy(b, i + offset + 2, temp2, 0, len);

						if (vu.parse4Music(temp2) != 0) {
							Log.e(TAG, "parse Video URL failed");
							return -1;
						}
						mUrlList.add(vu);
						// Moves past this entry's bytes and the two-byte length of the next.
						offset += len;
						offset += 2;
					}
					Log.d(TAG, "parse urls success:" + count);
				} else {
					if (!hasBytes(b, i + 1, 1)) {
						Log.e(TAG, "data length error during parsing urls");
						return -1;
					}
					byte count = b[i + 1];
					for (byte k = 0; k < count; k++) {
						VideoURLPacket vu = new VideoURLPacket();
						if (!hasBytes(b, i + offset, 2)) {
							Log.e(TAG, "data length error during parsing urls");
							return -1;
						}
						byte temp[] = new byte[2];
						System.arraycopy(b, i + offset, temp, 0, 2);
						short len = TypeConvertor.byteArrayToShort(temp);
						if (!hasBytes(b, i + offset + 2, len)) {
							Log.e(TAG, "data length error during parsing urls");
							return -1;
						}
						byte temp2[] = new byte[len];
						System.arraycopy(b, i + offset + 2, temp2, 0, len);
						if (vu.parse(temp2) != 0) {
							Log.e(TAG, "parse Video URL failed");
							return -1;
						}
						mUrlList.add(vu);
						offset += len;
						offset += 2;
					}
					Log.d(TAG, "parse urls success:" + count);
				}
				i += offset;
			}
				break;
			// The Evlerio block uses a single signed length byte, so at most 127 value bytes are
			// accepted; a negative length fails the hasBytes check. The new packet replaces any
			// earlier one even if parsing then fails.
			case 6: {
				mEvlerioVideoInfo = new EvlerioVideoInfoPacket();
				if (!hasBytes(b, i + 1, 1)) {
					Log.e(TAG, "data length error during parsing Evlerio Video Info");
					return -1;
				}
				byte len = b[i + 1];
				if (!hasBytes(b, i + 2, len)) {
					Log.e(TAG, "data length error during parsing Evlerio Video Info");
					return -1;
				}
				byte temp3[] = new byte[len];
				System.arraycopy(b, i + 2, temp3, 0, len);
				if (mEvlerioVideoInfo.parse(temp3) != 0) {
					Log.e(TAG, "parse Evlerio Video Info failed");
					return -1;
				}
				Log.d(TAG, "parse Evlerio Video Info success.");
				// Skips the tag, the length byte and the value bytes.
				i += len;
				i += 2;
			}
				break;
			case 18: {
				// The field is read the same way with or without the music flag, though only music
				// packets are built with it.
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing music meta data");
					return -1;
				}
				byte[] temp = new byte[2];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				int len = TypeConvertor.byteArrayToShort(temp);
				Log.d(TAG, "metadata len:" + len);
				if (len < 0) {
					Log.e(TAG, "invalid data length error during parsing music meta data");
					return -1;
				}
				i += 3;
				i += len;
				if (i > b.length) {
					Log.e(TAG, "data length error during parsing music meta data");
					return -1;
				}
				byte[] temp2 = new byte[len];
				System.arraycopy(b, i - len, temp2, 0, len);
				mMusicJsonMetadata = new String(temp2);
				Log.d(TAG,
						"mMusicJsonMetadata: " + mMusicJsonMetadata);
			}
				break;
			// The device name is read like the url and title: a two-byte length that must not be
			// negative or reach past the end.
			case 14: {
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing device name");
					return -1;
				}
				byte[] temp = new byte[2];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				int len = TypeConvertor.byteArrayToShort(temp);
				i += 3;
				i += len;
				if (len < 0 || i > b.length) {
					Log.e(TAG,
							"data length error during parsing device name");
					return -1;
				}
				byte[] temp2 = new byte[len];
				System.arraycopy(b, i - len, temp2, 0, len);
				mDeviceName = new String(temp2);
			}
				break;
			// Same string layout as the url, for the tag-13 field that makePlaySp writes.
			case 13: {
				Log.d(TAG, "to parse sp parameters, i:" + i);
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing sp parameters");
					return -1;
				}
				byte[] temp = new byte[2];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				int len = TypeConvertor.byteArrayToShort(temp);
				Log.d(TAG, "sp parameters:" + len);
				if (len < 0) {
					Log.e(TAG,
							"invalid data length error during parsing sp parameters");
					return -1;
				}
				i += 3;
				i += len;
				if (i > b.length) {
					Log.e(TAG, "data length error during parsing sp parameters");
					return -1;
				}
				byte[] temp2 = new byte[len];
				System.arraycopy(b, i - len, temp2, 0, len);
				mSpParameters = new String(temp2);
			}
				break;
			// Tag 19 is the extra string that makePlay writes only for non-music packets.
			case 19: {
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing extra");
					return -1;
				}
				byte[] temp = new byte[2];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				int len = TypeConvertor.byteArrayToShort(temp);
				i += 3;
				i += len;
				if (len < 0 || i > b.length) {
					Log.e(TAG, "data length error during parsing extra");
					return -1;
				}
				byte[] temp2 = new byte[len];
				System.arraycopy(b, i - len, temp2, 0, len);
				mExtra = new String(temp2);
			}
				break;
			// An unknown tag stops the walk, since without its layout the start of the next field
			// cannot be found.
			default:
				Log.e(TAG, "subcode error");
				return -1;
			}
		}
		Log.d(TAG, "parse paly data success.");
		return result;
	}

	/**
	 * Null gives 0; otherwise only the first byte is used, and an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte parsePreferSource(byte[] b) {
		if (b == null) {
			mPreferSource = 0x00;
		} else {
			mPreferSource = (byte) b[0];
		}
		return mPreferSource;
	}

	/**
	 * Each byte is one requested tag and sets the matching flag in a fresh ParcelQueryData,
	 * replacing any earlier one; duplicates just set the flag again. An unknown byte returns -1
	 * with the flags read so far kept, and an empty body returns 0 with no flags set here.
	 */
	public int parseQuery(byte[] b) {
		int result = 0;
		mParcelQueryData = new ParcelQueryData();
		for (int i = 0; i < b.length; i++) {
			switch (b[i]) {
			case 1: {
				Log.d(TAG, "query length");
				mParcelQueryData.querylen = 1;
			}
				break;
			case 2: {
				Log.d(TAG, "query position");
				mParcelQueryData.querypos = 1;
			}
				break;
			case 3: {
				Log.d(TAG, "query url");
				mParcelQueryData.queryurl = 1;
			}
				break;
			case 4: {
				Log.d(TAG, "query title");
				mParcelQueryData.querytitle = 1;
			}
				break;
			case 7: {
				Log.d(TAG, "query play status");
				mParcelQueryData.queryplaystatus = 1;
			}
				break;
			case 8: {
				Log.d(TAG, "query resolution");
				mParcelQueryData.queryresolution = 1;
			}
				break;
			case 9: {
				Log.d(TAG, "query source");
				mParcelQueryData.querysource = 1;
			}
				break;
			case 10: {
				Log.d(TAG, "query mediaid");
				mParcelQueryData.querymediaid = 1;
			}
				break;
			case 11: {
				Log.d(TAG, "query ci");
				mParcelQueryData.queryci = 1;
			}
				break;
			case 12: {
				Log.d(TAG, "query volume");
				mParcelQueryData.queryvolume = 1;
			}
				break;
			default: {
				Log.e(TAG, "subcode error");
				return -1;
			}
			}
		}
		Log.d(TAG, "parse query success.");
		return result;
	}

	/**
	 * Reads the fields makeQueryResult writes, in any order, into a fresh ParcelQueryData, and
	 * returns -1 on an unknown tag or a short field. Unlike parsePlay, the url and title lengths
	 * are checked only after i has moved.
	 */
	public int parseQueryResult(byte[] b) {
		int result = 0;
		mParcelQueryData = new ParcelQueryData();
		int i = 0;
		while (i < b.length) {
			switch (b[i]) {
			case 1: {
				// Each case sets its query flag before the bounds check, so on failure the flag is
				// set though the value was not read.
				mParcelQueryData.querylen = 1;
				if (!hasBytes(b, i + 1, 4)) {
					Log.e(TAG, "data length error during parsing length");
					return -1;
				}
				byte[] temp = new byte[4];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				mParcelQueryData.playlength = TypeConvertor
						.byteArrayToInt(temp);
				Log.d(TAG, "len:" + mParcelQueryData.playlength);
				i += 5;
			}
				break;
			case 2: {
				mParcelQueryData.querypos = 1;
				if (!hasBytes(b, i + 1, 4)) {
					Log.e(TAG, "data length error during parsing position");
					return -1;
				}
				byte[] temp = new byte[4];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				mParcelQueryData.position = TypeConvertor.byteArrayToInt(temp);
				Log.d(TAG, "pos:" + mParcelQueryData.position);
				i += 5;
			}
				break;
			case 3: {
				mParcelQueryData.queryurl = 1;
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				byte[] temp = new byte[2];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				int len = TypeConvertor.byteArrayToShort(temp);
				i += 3;
				i += len;
				if (len < 0 || i > b.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				byte[] temp2 = new byte[len];
				System.arraycopy(b, i - len, temp2, 0, len);
				mParcelQueryData.url = new String(temp2);
				Log.d(TAG, "url:" + mParcelQueryData.url);
			}
				break;
			case 4: {
				mParcelQueryData.querytitle = 1;
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				byte[] temp = new byte[2];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				int len = TypeConvertor.byteArrayToShort(temp);
				i += 3;
				i += len;
				if (len < 0 || i > b.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				byte[] temp2 = new byte[len];
				System.arraycopy(b, i - len, temp2, 0, len);
				mParcelQueryData.title = new String(temp2);
				Log.d(TAG, "title:" + mParcelQueryData.title);
			}
				break;
			// Two status bytes follow the tag; only the value 1 counts as true.
			case 7: {
				mParcelQueryData.queryplaystatus = 1;
				if (!hasBytes(b, i + 1, 2)) {
					Log.e(TAG, "data length error during parsing play status");
					return -1;
				}
				mParcelQueryData.playing = (b[i + 1] == 1) ? true : false;
				mParcelQueryData.pausing = (b[i + 2] == 1) ? true : false;
				Log.d(TAG, "playing:" + mParcelQueryData.playing + " pausing:" + mParcelQueryData.pausing);
				i += 3;
			}
				break;
			case 8: {
				mParcelQueryData.queryresolution = 1;
				if (!hasBytes(b, i + 1, 1)) {
					Log.e(TAG, "data length error during parsing resolution");
					return -1;
				}
				mParcelQueryData.resolution = (b[i + 1]);
				Log.d(TAG, "resolution:" + mParcelQueryData.resolution);
				i += 2;
			}
				break;
			case 9: {
				mParcelQueryData.querysource = 1;
				if (!hasBytes(b, i + 1, 1)) {
					Log.e(TAG, "data length error during parsing source");
					return -1;
				}
				mParcelQueryData.playsource = (b[i + 1]);
				Log.d(TAG, "source:" + mParcelQueryData.playsource);
				i += 2;
			}
				break;
			// The media id takes eight bytes, so the tag-and-value step is nine.
			case 10: {
				mParcelQueryData.querymediaid = 1;
				if (!hasBytes(b, i + 1, 8)) {
					Log.e(TAG, "data length error during parsing mediaid");
					return -1;
				}
				byte[] temp = new byte[8];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				mParcelQueryData.mediaid = TypeConvertor
						.byteArrayToLong(temp);
				Log.d(TAG, "mediaid:" + mParcelQueryData.mediaid);
				i += 9;
			}
				break;
			case 11: {
				mParcelQueryData.queryci = 1;
				if (!hasBytes(b, i + 1, 4)) {
					Log.e(TAG, "data length error during parsing ci");
					return -1;
				}
				byte[] temp = new byte[4];
				System.arraycopy(b, i + 1, temp, 0, temp.length);
				mParcelQueryData.ci = TypeConvertor.byteArrayToInt(temp);
				Log.d(TAG, "ci:" + mParcelQueryData.ci);
				i += 5;
			}
				break;
			case 12: {
				mParcelQueryData.queryvolume = 1;
				if (!hasBytes(b, i + 1, 1)) {
					Log.e(TAG, "data length error during parsing volume");
					return -1;
				}
				mParcelQueryData.volume = b[i + 1];
				Log.d(TAG, "volume:" + mParcelQueryData.volume);
				i += 2;
			}
				break;
			default:
				Log.e(TAG, "subcode error");
				return -1;
			}
		}
		return result;
	}

	/**
	 * Null gives 0; otherwise only the first byte is used, and an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte parseResolution(byte[] b) {
		if (b == null) {
			mResolution = 0x00;
		} else {
			mResolution = (byte) b[0];
		}
		return mResolution;
	}

	/**
	 * An empty body returns -1. A one-byte body sets only the error code and leaves any earlier
	 * message unchanged.
	 */
	public int parseResp(byte[] b) {
		int result = 0;
		if (b.length < 1) {
			Log.e(TAG, "resp data length is not correct");
			return -1;
		}
		mErrorCode = (byte) b[0];
		if (b.length > 1) {
			byte[] temp = new byte[b.length - 1];
			System.arraycopy(b, 1, temp, 0, b.length - 1);
			mMessage = new String(temp);
		}
		return result;
	}

	/**
	 * Accepts only the two-byte form makeReverse writes, tag 2 then the control byte; anything
	 * else returns -1 without touching the stored request.
	 */
	public int parseReverse(byte[] b) {
		int result = 0;
		if (b.length == 2 && 2 == b[0]) {
			mParcelReverseRequest = new ParcelReverseRequest();
			mParcelReverseRequest.musicControl = (byte) b[1];
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Exactly one byte is accepted; it is sign-extended into the int result.
	 */
	public int parseReverseAck(byte[] b) {
		if (b.length == 1) {
			mReverseAckResult = b[0];
		} else {
			return -1;
		}
		return 0;
	}

	/**
	 * The body must be exactly five bytes, the makeSeek form; the tag byte itself is not checked.
	 */
	public int parseSeek(byte[] b) {
		int result = 0;
		if (b.length != 5) {
			Log.e(TAG, "seek data length is not correct");
			result = -1;
		} else {
			mPosition = PlayControlData.getValueFromTypeInt(b);
		}
		return result;
	}

	/**
	 * Null gives 0; otherwise only the first byte is used, and an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte parseVolume(byte[] b) {
		if (b == null) {
			mvolume = 0x00;
		} else {
			mvolume = (byte) b[0];
		}
		return mvolume;
	}

	/**
	 * data is not rebuilt here, because makePlay runs only from the constructors; the new value is
	 * visible through getExtra.
	 */
	public void setExtra(String extraStr) {
		this.mExtra = extraStr;
	}

	/**
	 * True when count bytes starting at offset lie inside b. Comparing with b.length - count
	 * instead of offset + count avoids int overflow; for example length 10, offset 7 and count 4
	 * gives 7 <= 6, which is false.
	 */
	private static boolean hasBytes(byte[] b, int offset, int count) {
		return offset >= 0 && count >= 0 && offset <= b.length - count;
	}
}
