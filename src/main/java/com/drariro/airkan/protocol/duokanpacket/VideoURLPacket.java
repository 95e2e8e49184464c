/*
 * Encodes and decodes a packet of tagged fields for a media URL. Each field is one tag byte
 * followed by its value, and a string value carries a two-byte length before its bytes. make
 * writes a resolution (tag 8) and an optional URL (tag 3); make4Music writes an optional title
 * (tag 4), the URL, an index (tag 16) and an edit state (tag 17). Both put a two-byte length in
 * front and store the result in the inherited data field. parse and parse4Music walk the tags in
 * any order and fill the fields the make methods read.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;
import com.evlerio.airkan.parse.TypeConvertor;

public class VideoURLPacket extends Packet {
	private String TAG = "VideoURL";
	private byte mResolution = (byte) 0;
	private String mUrl = null;
	private String mTitle = null;
	private short mIndex = 0;
	private byte mState = 0;
	/**
	 * Only the two argument-taking constructors set this, and only when their URL is not null.
	 */
	private boolean mIsValid = false;
	
	
	public VideoURLPacket() {
		
	}
	
	public VideoURLPacket(byte resolution, String url) {
		mResolution = resolution;
		
		if (url == null) {
			Log.w(TAG, "url is null");
			return;
		}
			
		mUrl = url;
		mIsValid = true;
	}
	
	/**
	 * A null URL leaves every field at its default, title, index and state included. border and
	 * edit are narrowed by casts, so only their low 16 and 8 bits are kept.
	 */
	public VideoURLPacket(byte flag, String title, String url, int border, int edit) {
		if (url == null) {
			Log.w(TAG, "music url is null");
			return;
		}
		
		mTitle = title;
		mIndex = (short) border;
		mState = (byte) edit;
		mUrl = url;
		mIsValid = true;
	}
	
	public static byte[] makeTypeByte(byte type, byte value) {
		byte[] byteValue = new byte[2];
		
		byteValue[0] = type;
		byteValue[1] = value;
		
		return byteValue;
	}
	
	/**
	 * Gives five bytes: the tag, then four bytes copied from intToByteArray's result, so that
	 * result must be at least four bytes long.
	 */
	public static byte[] makeTypeInt(byte type, int value) {
		byte[] intValue = null;
		byte[] typeLen =  new byte[5];
		
		intValue = TypeConvertor.intToByteArray(value);
		
		typeLen[0] = type;
		System.arraycopy(intValue, 0, typeLen, 1, 4);
		
		return typeLen;
	}

	/**
	 * The length is the byte count in the platform default charset, not the character count. For
	 * "abc" the result is 6 bytes: the tag, two length bytes, then the three characters. A null
	 * value gives a field with length 0.
	 */
	public static byte[] makeTypeString(byte type, String value) {
		byte[] stringBytes = null;
		byte[] stringBytesLength = null;
		byte[] typeBytes;
		
		if (value != null) {
			stringBytes = value.getBytes();
		} else {
			stringBytes = new byte[0];
		}
        
		// Short => 2 Bytes
		stringBytesLength = TypeConvertor.shortToByteArray((short) stringBytes.length);
		
		typeBytes = new byte[stringBytes.length + 2 + 1];
		typeBytes[0]= type;
		
		System.arraycopy(stringBytesLength, 0, typeBytes, 1, 2);
		System.arraycopy(stringBytes, 0, typeBytes, 3, stringBytes.length);
		
		return typeBytes;
	}
	
	public byte getResolution() {
		Log.d(TAG,"resolution:" + mResolution);
		return mResolution;
	}

	public String getURL() {
		Log.d(TAG,"url:" + mUrl);
		return mUrl;
	}

	public boolean isValid() {
		Log.d(TAG,"valid:" + mIsValid);
		return mIsValid;
	}

	@Override
	public byte[] make() {
		byte[] type8Len = null;
		byte[] resolutionByte = new byte[2];
		byte[] urlLength = null;
		byte[] urlTypeBytes = null;
		
		resolutionByte[0] = (byte) 8;
		resolutionByte[1] = mResolution;
		
		if (mUrl != null) {
			urlTypeBytes = makeTypeString((byte) 3, mUrl);
		}
			
	
		// Without a URL only the resolution field follows the prefix, whose value is then 2. With
		// URL "ab" the prefix is 2 + 5 = 7 and the whole array is 9 bytes.
		if (urlTypeBytes == null) {
			type8Len = TypeConvertor.shortToByteArray((short) resolutionByte.length);
				
			Log.d(TAG, "make: res.");
			
			data = ByteOp.concat(type8Len, resolutionByte);
		} else {
			urlLength = TypeConvertor.shortToByteArray((short) (resolutionByte.length + urlTypeBytes.length));
			Log.d(TAG, "make: res, url.");
			data = ByteOp.concat(urlLength,resolutionByte,urlTypeBytes);
		}
		
		Log.d(TAG,"data len:" + data.length);
		
		return data;
	}

	@Override
	public int parse(byte[] value) {
		byte[] typeLenByte;
		int dataLen = 0;
		int dataLen4Music = 0;
		int i = 0;
		byte type = 0;
		
		while (i < value.length) {
			type = value[i];
			Log.d(TAG, "type:" + type);
			
			switch (type) {
			case 8:
				if (i + 1 >= value.length) {
					Log.e(TAG, "data length error during parsing resolution");
					return -1;
				}
				mResolution = value[i + 1];
				Log.d(TAG,"resolution:" + mResolution);
				i += 1 + 1;
				break;
			case 3:
				Log.d(TAG, "to parse url, i:" + i);
				// The tag and both length bytes must fit, so i + 2 must be a valid index.
				if (i + 2 >= value.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				typeLenByte = new byte[2];
				System.arraycopy(value, 1 + i, typeLenByte, 0, 2);
				dataLen = TypeConvertor.byteArrayToShort(typeLenByte);
				
				Log.d(TAG, "url len:" + dataLen);
				i += 1 + 2;
				// A length whose high bit is set reads as a negative short and is rejected here.
				if (dataLen < 0 ) {
					Log.e(TAG, "invalid data length error during parsing url");
					return -1;
				}
				i += dataLen;
				if (i > value.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				
				// i now points past the string, so subtracting the length gives its start. For [3,
				// length 2, 'a', 'b'] at i = 0, i becomes 3 then 5, and the copy starts at 3.
				dataLen4Music = i - dataLen ;
				byte[] urlByte = new byte[dataLen];
				System.arraycopy(value, dataLen4Music, urlByte, 0, dataLen);
	
				mUrl = new String(urlByte);
				break;
			default:
				Log.w(TAG, "invalid type:" + type);
				return -1;
			}
		}

		return 0;
	}
	
	/**
	 * The length counts title, URL, index field with its type byte (the +1) and edit field;
	 * titleTypeBytes stays empty for a null title, which leaves the title field out.
	 */
	public byte[] make4Music() {
		byte[] typeModifyTitleLen = null;
		byte[] typeModifyIndexborderLen = new byte[] { (byte) 16 };
		byte[] urlTypeBytes = null;
		// A null mUrl still produces a URL field, with length 0.
		urlTypeBytes = makeTypeString((byte) 3, mUrl);
		byte[] titleTypeBytes = new byte[0];
		
		if (mTitle != null) {
			titleTypeBytes = makeTypeString((byte) 4, mTitle);
		}

		byte[] indexByte = TypeConvertor.shortToByteArray(mIndex);
		byte[] typeModifyEdit = makeTypeByte((byte) 17, mState);
		
		// With no title and URL "ab" the length is 0 + 5 + 2 + 2 + 1 = 10, and data is 12 bytes.
		typeModifyTitleLen = TypeConvertor.shortToByteArray((short)(titleTypeBytes.length + urlTypeBytes.length + indexByte.length + typeModifyEdit.length + 1));
		
		Log.i(TAG, "data content:" + typeModifyTitleLen[0] + " : " + typeModifyTitleLen[1]);
		
		data = ByteOp.concat(typeModifyTitleLen, titleTypeBytes,
				urlTypeBytes, typeModifyIndexborderLen, indexByte, typeModifyEdit);
		
		Log.i(TAG, "data content len:" + data.length);
		
		for (int i = 0; i < data.length; i++) {
			Log.e(TAG,"data content: " + data[i]);
		}
		
		return data;
	}
	
	/**
	 * Follows the same walk, bounds checks and return values as parse, but accepts tags 17, 16, 4
	 * and 3, and tag 8 fails here. It also starts at index 0, so the two-byte prefix from
	 * make4Music must already be stripped.
	 */
	public int parse4Music(byte[] value) {
		byte[] typeLenByte;
		int dataLen = 0;
		byte[] indexByte = new byte[2];
		int dataLen4Music = 0;
		int i = 0;
		byte type = 0;
		
		while (i < value.length) {
			type = value[i];
			Log.d(TAG, "type:" + type);
			switch (type) {
			case 17:
				if (i + 1 >= value.length) {
					Log.e(TAG, "data length error during parsing edit state");
					return -1;
				}
				mState = value[i + 1];
				Log.d(TAG,"music edit state:" + mState);
				i += 1 + 1;
				break;
			case 16:
				// The index field is the tag plus a two-byte value read through byteArrayToShort.
				if (i + 2 >= value.length) {
					Log.e(TAG, "data length error during parsing border");
					return -1;
				}
				System.arraycopy(value, 1 + i, indexByte, 0, 2);
				mIndex = TypeConvertor.byteArrayToShort(indexByte);
				i += 1 + 2;
				Log.d(TAG, "border: " + mIndex);
				break;
			case 4:
				Log.d(TAG, "to parse title, i:" + i);
				if (i + 2 >= value.length) {
					Log.e(TAG, "data length error during parsing title");
					return -1;
				}
				typeLenByte = new byte[2];
				System.arraycopy(value, 1 + i, typeLenByte, 0, 2);
				dataLen = TypeConvertor.byteArrayToShort(typeLenByte);
				
				Log.d(TAG, "title len:" + dataLen);
				i += 1 + 2;
				if (dataLen < 0 ) {
					Log.e(TAG, "invalid data length error during parsing url");
					return -1;
				}
				i += dataLen;
				if (i > value.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				
				dataLen4Music = i - dataLen ;
				byte[] titleLenByte = new byte[dataLen];
				System.arraycopy(value, dataLen4Music, titleLenByte, 0, dataLen);
	
				mTitle = new String(titleLenByte);
				Log.d(TAG, "mTitle: " + mTitle);
				break;
			case 3:
				Log.d(TAG, "to parse url, i:" + i);
				if (i + 2 >= value.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				typeLenByte = new byte[2];
				System.arraycopy(value, 1 + i, typeLenByte, 0, 2);
				dataLen = TypeConvertor.byteArrayToShort(typeLenByte);
				
				Log.d(TAG, "url len:" + dataLen);
				i += 1 + 2;
				if (dataLen < 0 ) {
					Log.e(TAG, "invalid data length error during parsing url");
					return -1;
				}
				i += dataLen;
				if (i > value.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}
				dataLen4Music = i - dataLen ;
				byte[] urlByte = new byte[dataLen];
				System.arraycopy(value, dataLen4Music, urlByte, 0, dataLen);
	
				mUrl = new String(urlByte);
				Log.d(TAG, "mUrl: " + mUrl);
				break;
			default:
				Log.w(TAG, "invalid type:" + type);
				return -1;
			}
		}

		return 0;
	}

	public void setInValid() {
		Log.d(TAG,"set to invalid.");
	}

	public void setResolution(byte resolution) {
		Log.d(TAG,"resolution:" + resolution);
		mResolution = resolution;
	}

	public void setURL(String url) {
		Log.d(TAG,"url:" + url);
	}

	public void setValid() {
		Log.d(TAG,"set to valid.");
	}

}
