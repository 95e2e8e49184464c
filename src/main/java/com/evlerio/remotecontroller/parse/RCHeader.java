/*
 * Models the 3-byte header that starts each remote-control packet: a type byte followed by a
 * 16-bit big-endian length. It can be built from fields or parsed from received bytes.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.Packet;

public class RCHeader extends Packet {
	 
	private String TAG = "RCHeader";

	private short mLength = 0;
	private byte mType = (byte) 0;
	

	public RCHeader(byte mType_, short mLength_){

		mType = mType_;
		mLength = mLength_;

		this.data = new byte[3];
		this.data[0] = mType;
		// Splits the length into high and low bytes, so 300 gives 1 and 44. A low byte stored as
		// negative is masked back to 0–255 when parsed.
		this.data[1] = (byte)(mLength/256);
		this.data[2] = (byte)(mLength%256);

	}

	/**
	 * An array that is not exactly 3 bytes is only logged, leaving data unset and type and length
	 * at 0.
	 */
	public RCHeader(byte[] headerParam) {
		
		if ( headerParam.length != 3 ){
			Log.e(TAG, "Length is not correct");
		} else {
		
			this.data = headerParam.clone();

			mType = this.data[0];
			// length bytes are unsigned
			mLength =  (short)(((short)((data[1] & 0xFF)*(short)256)) + (data[2] & 0xFF));

			Log.d( TAG,"type:" + mType+" length:"+mLength);

		}
	}
	
	public short getLength( ){
	    return mLength; 
	}
	
	public byte getType( ){
	    return mType; 
	}
}
