/*
 * Encodes and decodes a 12-byte remote control message made of three big-endian ints: the command
 * type, the first parameter and the second parameter. The three-argument constructor encodes them
 * at once into the inherited data field. parseRPControlData fills the fields from bytes that have
 * been received.
 */
package com.evlerio.airkan.parse;

import android.util.Log;

public class RPControlData extends Packet {
	private static final String TAG = "RPControlData";
	private int mCmdType;
	private int mFstParm;
	private int mSecParm;
	
	public RPControlData(){
		//do nothing
	}
	/**
	 * Calls makeRPControlMsg last, so that data matches the fields just stored.
	 */
	public RPControlData(int cmdType, int fstParm, int secParm){
		mCmdType = cmdType;
		mFstParm = fstParm;
		mSecParm = secParm;
		makeRPControlMsg();
	}
	
	public int getCmdType() {
		return mCmdType;
	}
	public int getFstParm() {
		return mFstParm;
	}
	public int getSecParm() {
		return mSecParm;
	}
	
	public void makeRPControlMsg(){		
		byte[] temp1 = TypeConvertor.intToByteArray(mCmdType);
		byte[] temp2 = TypeConvertor.intToByteArray(mFstParm);
		byte[] temp3 = TypeConvertor.intToByteArray(mSecParm);

		data = ByteOp.concat(temp1, temp2, temp3);
		Log.i(TAG, "Make RP control data success.");
	}
	
	/**
	 * The parameter shadows the inherited data field, so parsing sets only the three ints. Returns
	 * -1 for null input or any length other than 12.
	 */
	public int parseRPControlData(byte[] data){
		// three 4-byte ints: command type, first and second parameter
		if(data == null || data.length != 12){
			Log.w(TAG, "Parse RP control data failed.");
			return -1;
		}
		byte[] temp1 = new byte[4];
		System.arraycopy(data, 0, temp1, 0, 4);
		mCmdType = TypeConvertor.byteArrayToInt(temp1);
		
		byte[] temp2 = new byte[4];
		System.arraycopy(data, 4, temp2, 0, 4);
		mFstParm = TypeConvertor.byteArrayToInt(temp2);

		byte[] temp3 = new byte[4];
		System.arraycopy(data, 8, temp3, 0, 4);
		mSecParm = TypeConvertor.byteArrayToInt(temp3);
		Log.i(TAG, "Parse RP control data success.");

		return 0;
	}
}
