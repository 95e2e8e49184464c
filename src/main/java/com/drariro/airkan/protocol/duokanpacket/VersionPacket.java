/*
 * Builds and reads version packets. makeVersion and makeRes both call makeVersionPacket, which
 * writes a header with packet type 10, then a one-byte kind (1 for a version, 2 for a result),
 * then the VersionData bytes, into the inherited data field. parse reads that kind byte at offset
 * 3 and passes the bytes after it to a new VersionData, which getVersionData then returns.
 */
package com.drariro.airkan.protocol.duokanpacket;

import com.drariro.airkan.protocol.duokanpacket.common.Log;

public class VersionPacket extends Packet {

	
	private String TAG = "VersionPacket";
	
	private VersionData mVersionData = null;
	
	public VersionData getVersionData() {
		return mVersionData;
	}

	public VersionPacket() {
		
	}
	
	//服务端返回结果，0成功，-1错误
	public int makeRes(VersionData version) {
		int result = makeVersionPacket(version, (byte)2);
		
		Log.d(TAG, "make version packet success");
		return result;
		
	}
	
	public int makeVersion(VersionData version) {
		int result = makeVersionPacket(version, (byte)1);
		
		Log.d(TAG, "make version packet success");
		return result;
	}
	
	/**
	 * Returns 0 once data is set, and -1 when the version bytes or the header bytes are null. A
	 * null version yields a packet holding only the header and the kind byte.
	 */
	private int makeVersionPacket(VersionData version, byte type) {
		short dataLen;
		short headerLen = 1;
		byte[] versionBytes = null;
		byte[] versionTypeByte = null;
		byte[] lengthBytes = null;
		
		if (version != null) {
			versionBytes = version.getData();
			
			if (versionBytes == null) {
				Log.e(TAG,"data is null");
				return -1;
			}
			dataLen = (short)versionBytes.length;
		}
		else {
			dataLen = 0;
		}
		
		versionTypeByte = new byte[]{type};
		
		// The length given to the header also counts the kind byte: 5 version bytes give 6, and a
		// null version gives 1.
		AirkanHeader header = new AirkanHeader((byte) 10, (short)(dataLen + headerLen));

        lengthBytes = header.getData();
        
		if (lengthBytes  == null) {
			Log.e(TAG,"airkan header is null");
			return -1;
		}
        
		if (dataLen == 0)
			data = ByteOp.concat(lengthBytes, versionTypeByte);
		else
			data = ByteOp.concat(lengthBytes, versionTypeByte, versionBytes);
		
		Log.d(TAG, "make version packet success");
		return 0;
	}


	/**
	 * Returns 1 for a parsed version and 2 for a parsed result. Returns -1 for empty input, input
	 * shorter than 4 bytes, an unknown kind, or a VersionData parse failure; in that last case
	 * mVersionData has already been replaced.
	 */
	public int parse(byte[] indata) {
		int result;
		 
		
		if (indata == null || indata.length == 0) {
			Log.w(TAG, "invalid packet");
			return -1;
		}
		
		
		
		byte[] versionCodeByte = new byte[1];
		
		try {
			System.arraycopy(indata, 3, versionCodeByte, 0, 1);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return -1;
		}
		byte versionCode = versionCodeByte[0];
		
		try {
			// A four-byte input gives an empty payload array, which is still passed on to
			// VersionData.
			byte[] versionBytes = new byte[indata.length - 3 - 1];
			
			switch (versionCode) {
			case 1:
				Log.d(TAG, "to parse ver");
				System.arraycopy(indata, 4, versionBytes, 0, versionBytes.length);
				mVersionData = new VersionData();
				result = mVersionData.parseVersion(versionBytes);
				if (result < 0) {
					Log.d(TAG, "parse version data failed.");
					return -1;
				}
				
				return 1;
				
			case 2:
				Log.d(TAG, "to parse ver res");
				System.arraycopy(indata, 4, versionBytes, 0, versionBytes.length);
				mVersionData = new VersionData();
				result = mVersionData.parseRes(versionBytes);
				if (result < 0) {
					Log.d(TAG, "parse version res failed.");
					return -1;
				}
				return 2;
				
			default :
				Log.e(TAG, "invalid code");
				return -1;
			}
		
		} catch (ArrayIndexOutOfBoundsException  e) {
			e.printStackTrace();
			return -1;
		}
	}
}
