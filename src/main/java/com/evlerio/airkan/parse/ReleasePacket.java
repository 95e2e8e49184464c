/*
 * Builds a release message: an airkan header with length 1, then the single reason byte, stored in
 * data. Returns 0, or -1 if the header serializes to null.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class ReleasePacket extends Packet {
	private String TAG = "RelPkt";
	
	public int makeRelease(byte reason){
		byte[] temp = new byte[1];
		temp[0] = reason;
		// message type 4: release
		AirkanHeader hdr = new AirkanHeader((byte) 4, (short) temp.length);
		byte[] head = hdr.getData();
		if(head == null){
			Log.e(TAG, "airkan header is null");
			return -1;
		}
	
		this.data = ByteOp.concat(head, temp);
		Log.d(TAG, "make release packet success");
		return 0;
	}
}
