/*
 * Frames an RPControlData payload behind a 3-byte RCHeader of type 7 and decodes received packets
 * of that kind. makeRPControlPacket stores the header and payload in data. parseRPControlPacket
 * decodes the payload, keeps it for getRPControlData and returns its command type.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;
import com.evlerio.airkan.parse.RPControlData;

public class RPControlPacket extends Packet {

	private static final String TAG = "RPControlPacket";
	
	private RPControlData	mRPControlData = null;
	
	public RPControlPacket() {

	}
	
	public RPControlData getRPControlData() {
		return mRPControlData;
	}

	/**
	 * Returns 0 on success and -1 when the payload or its serialized bytes are null; the header
	 * length is the payload's byte count.
	 */
	public int makeRPControlPacket(RPControlData data) {

		if (null != data) {

			// Get data.
			byte[] dataArray = data.getData();
			if (null == dataArray) {
				Log.e(TAG, "RP control data is null.");
				return -1;
			}

			// Get RP header.
			RCHeader rpHeader = new RCHeader((byte) 7,
					(short) dataArray.length);

			byte[] headerArray = rpHeader.getData();
			if (null == headerArray) {
				Log.e(TAG, "RP header is null");
				return -1;
			}

			// Get packet.
			this.data = ByteOp.concat(headerArray, dataArray);

			Log.d(TAG, "Make RP control packet success");
		} else {
			Log.i(TAG, "RP control data is null.");
			return -1;
		}

		return 0;
	}
	
	public int parseRPControlPacket(byte[] data) {

		// Only packets of exactly 15 bytes are accepted, so the payload passed to
		// parseRPControlData is always 12 bytes.
		if (null == data || 15 != data.length) {
			Log.w(TAG, "Invalid packet");
			return -1;
		}

		int dataLen = data.length - 3;

		byte[] dataArray = new byte[dataLen];
		System.arraycopy(data, 3, dataArray, 0, dataLen);

		// The previous RPControlData is replaced before decoding, even if decoding then fails.
		mRPControlData = new RPControlData();
		if (mRPControlData.parseRPControlData(dataArray) < 0){
			Log.i(TAG, "Parse RP control data failed.");
			return -1;
		}
		
		Log.i(TAG, "Parse RP control data success.");

		int cmdType  = mRPControlData.getCmdType();
		// Command types 1 to 3 are returned unchanged. Any other value gives -1, the same result
		// as a decode failure.
		switch(cmdType){
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				Log.e(TAG, "Invalid RP control command type");
				return -1;
		}
		
		
	}
}
