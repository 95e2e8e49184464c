/*
 * Builds and parses airkan play control messages. Each make method picks a command code and calls
 * one of two private builders. The builder serializes an optional PlayControlData payload, puts a
 * PlayControlHeader in front of it and an AirkanHeader of message type 3 in front of that, and
 * stores the result in the inherited data field. parse reads such a frame back, keeps its header
 * in mPlayCtrlHeader and, for codes that carry a payload, decodes that payload into a new
 * mPlayCtrlData. The make methods return 0 or -1, and parse returns the command code or -1.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.Log;

public class PlayControlPacket extends Packet{

	private String TAG = "PlayCtrlPkt";
	/**
	 * Replaced on every builder call and every parse, so it describes the last frame made or read.
	 */
	private PlayControlHeader mPlayCtrlHeader = null;
	/**
	 * Only parse sets this, so after a make call it still holds whatever the last parse left, or
	 * null.
	 */
	private PlayControlData mPlayCtrlData;
	
	public PlayControlPacket(){
		mPlayCtrlData = null;
	}
	
	/**
	 * Shared builder for requests. A null data means a command with no payload, so len stays 0 and
	 * only the two headers go out. Returns -1 when the payload or either header serializes to
	 * null, and then leaves this.data unchanged.
	 */
	private int makePlayCtrlPacket(PlayControlData data, byte code){
		byte[] temp = null;		
		short len = 0;
				
		if(data != null){			
			temp = data.getData();
			if(temp == null){
				Log.e(TAG, "data is null");
				return -1;
			}
			// The length is carried as a short, so only payloads of up to 32767 bytes keep a
			// positive length.
			len = (short) temp.length;
		}
		
		mPlayCtrlHeader = new PlayControlHeader(code, len);
		byte[] tempHead = mPlayCtrlHeader.getData();
		if(tempHead == null){
			Log.e(TAG, "play control header is null");
			return -1;
		}
		
		// The airkan length counts the play header plus the payload, not the airkan header itself.
		// For example, the 7-byte play header parse expects plus a 5-byte seek payload gives 12,
		// in a 15-byte frame.
		short totalLen = (short) (tempHead.length + len);
		// message type 3: play control command
		AirkanHeader airkanHdr = new AirkanHeader((byte) 3, totalLen);
		byte[] airkanHead = airkanHdr.getData();
		if(airkanHead == null){
			Log.e(TAG, "airkan header is null");
			return -1;
		}
		
		// A zero length covers both a null data and an empty payload, and in either case only the
		// headers are concatenated.
		if(len == 0){
			this.data = ByteOp.concat(airkanHead, tempHead);
		}else{
			this.data = ByteOp.concat(airkanHead, tempHead, temp);
		}
		
		Log.v(TAG, "make play control packet success");

		return 0;
	}
	
	/**
	 * Same steps as makePlayCtrlPacket, except that the header also carries clientId; makeResp
	 * (code 6) and makeReverseAck (code 10) use it.
	 */
	private int makePlayCtrlResPacket(int clientId, PlayControlData data, byte code){
		byte[] temp = null;		
		short len = 0;
				
		if(data != null){			
			temp = data.getData();
			if(temp == null){
				Log.e(TAG, "data is null");
				return -1;
			}
			len = (short) temp.length;
		}
		
		mPlayCtrlHeader = new PlayControlHeader(clientId, code, len);
		byte[] tempHead = mPlayCtrlHeader.getData();
		if(tempHead == null){
			Log.e(TAG, "play control header is null");
			return -1;
		}
		
		short totalLen = (short) (tempHead.length + len);
		// message type 3: play control command
		AirkanHeader airkanHdr = new AirkanHeader((byte) 3, totalLen);
		byte[] airkanHead = airkanHdr.getData();
		if(airkanHead == null){
			Log.e(TAG, "airkan header is null");
			return -1;
		}
		
		if(len == 0){
			this.data = ByteOp.concat(airkanHead, tempHead);
		}else{
			this.data = ByteOp.concat(airkanHead, tempHead, temp);
		}
		
		Log.v(TAG, "make play control packet success");

		return 0;
	}

	public PlayControlData getPlayCtrlData() {
		return mPlayCtrlData;
	}

	public PlayControlHeader getPlayCtrlHdr() {
		return mPlayCtrlHeader;
	}
	
	/**
	 * Code 15 with a payload; the builder's 0 or -1 is returned unchanged.
	 */
	public int makeInform(PlayControlData data){
		int ret = makePlayCtrlPacket(data, (byte) 15);
		
		if(ret == 0) {
			Log.v(TAG, "make inform packet success");
		} else {
			Log.e(TAG, "make inform packet failed");
		}

		return ret;
	}
	
	/**
	 * Code 3, sent with no payload.
	 */
	public int makePause(){
		int ret = makePlayCtrlPacket(null, (byte) 3);
		
		Log.v(TAG, "make pause packet success");
		
		return ret;
	}
	
	/**
	 * The music flag selects code 16 instead of 1, and parse maps both codes back to parsePlay
	 * with the matching flag.
	 */
	public int makePlay(PlayControlData data, boolean music){
		int ret = makePlayCtrlPacket(data, (byte) (music ? 16 : 1));

		Log.d(TAG, "make play packet success");
		
		return ret;
	}
	
	public int makePreferSource(PlayControlData data){
		int ret = makePlayCtrlPacket(data, (byte) 13);
		
		if(ret == 0) {
			Log.v(TAG, "make source packet success");
		} else {
			Log.d(TAG, "make source packet failed");
		}
		
		return ret;
	}
	
	public int makeQuery(PlayControlData data){
		int ret = makePlayCtrlPacket(data, (byte) 7);
		
		Log.v(TAG, "make query packet success");
		
		return ret;
	}
	
	public int makeQueryResult(PlayControlData data){
		int ret = makePlayCtrlPacket(data, (byte) 8);
		
		Log.v(TAG, "make query result packet success");
		
		return ret;
	}
	
	public int makeResolution(PlayControlData data){
		int ret = makePlayCtrlPacket(data, (byte) 12);
		
		if(ret == 0) {
			Log.v(TAG, "make resolution packet success");
		} else {
			Log.d(TAG, "make resolution packet failed");
		}

		return ret;
	}
	
	/**
	 * Reply with code 6, built through the client-id builder.
	 */
	public int makeResp(int clientId, PlayControlData data){
		int ret = makePlayCtrlResPacket(clientId, data, (byte) 6);
		
		Log.v(TAG, "make response packet success");
		
		return ret;
	}
	
	/**
	 * Code 4, sent with no payload.
	 */
	public int makeResume(){
		int ret = makePlayCtrlPacket(null, (byte) 4);
		
		Log.v(TAG, "make resume packet success");
		
		return ret;
	}
	
	/**
	 * Code 10, also built through the client-id builder.
	 */
	public int makeReverseAck(int clientId, PlayControlData data){
		int ret = makePlayCtrlResPacket(clientId, data, (byte) 10);
		
		Log.v(TAG, "make reverse packet success");
		
		return ret;
	}
	
	/**
	 * Code 9 goes through the plain builder, while its ack uses the client-id one.
	 */
	public int makeReverseReq(PlayControlData data){
		int ret = makePlayCtrlPacket(data, (byte) 9);
		
		Log.d(TAG, "make reverse packet success");
		
		return ret;
	}
	
	public int makeSeek(PlayControlData data){
		int ret = makePlayCtrlPacket(data, (byte) 5);
		
		if(ret == 0) {
			Log.v(TAG, "make seek packet success");
		} else {
			Log.d(TAG, "make seek packet failed");
		}
		
		return ret;
	}
	
	/**
	 * Code 2 with no payload. Stop, pause (3) and resume (4) are the only codes parse accepts
	 * without reading a payload.
	 */
	public int makeStop(){
		int ret = makePlayCtrlPacket(null, (byte) 2);
		
		Log.v(TAG, "make stop packet success");
		
		return ret;
	}
	
	public int makeVolume(PlayControlData data){
		int ret = makePlayCtrlPacket(data, (byte) 14);
		
		if(ret == 0) {
			Log.v(TAG, "make volume packet success");
		} else {
			Log.d(TAG, "make volume packet failed");
		}
		
		return ret;
	}
	
	/**
	 * Decodes one received frame. The play control header is read from bytes 3 to 9, and its
	 * length field is checked against the buffer before any payload is touched. The switch then
	 * hands the payload at offset 10 to the matching PlayControlData parser. Each accepted command
	 * returns its own code, and -1 marks a bad length, a failed payload parse or an unknown code
	 * such as 11.
	 */
	public int parse(byte[] data){
		// 3-byte airkan header followed by a 7-byte play control header
		byte[] temp = new byte[7];
		try {
			System.arraycopy(data, 3, temp, 0, 7);
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "Parse PlayControlPacket failed by ArrayIndexOutOfBoundsException");
		}
		mPlayCtrlHeader = new PlayControlHeader(temp);
		
		Log.v(TAG, "play control header parsed");
		
		short len = mPlayCtrlHeader.getLength();
		byte[] info = null;
		
		// Rejects negative lengths and payloads that would run past the buffer. For example, len 5
		// needs at least 15 bytes, so a 14-byte frame returns -1.
		if(len < 0 || len + 3 + 7 > data.length){
			Log.d(TAG, "paly data length is not correct");
			return -1;
		}
		
		switch(mPlayCtrlHeader.getCode()){
		// Copies exactly len bytes from offset 10, which the check above keeps in range. Codes 6
		// to 10, 15 and 16 follow the same pattern, each with its own PlayControlData parser.
		case 1:
			Log.d(TAG, "to parse play");
			info = new byte[len];
			System.arraycopy(data, 10, info, 0, len);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parsePlay(info, false) < 0){
				Log.d(TAG, "parse play data control data failed.");
				return -1;
			}else{
				return 1;
			}
		// Pause, stop and resume carry no payload, so mPlayCtrlData keeps its previous value.
		case 3:
			Log.d(TAG, "to parse pause");
			return 3;
		
		case 2:
			Log.d(TAG, "to parse stop");
			return 2;
		
		case 4:
			Log.d(TAG, "to parse resume");
			return 4;
		
		case 5:
			Log.d(TAG, "to parse seek");
			// Seek always reads exactly 5 bytes at offset 10, whatever the header length says, so
			// the frame must be at least 15 bytes long.
			if(data.length < 10 + 5){
				Log.d(TAG, "seek data length is not correct");
				return -1;
			}
			info = new byte[5];
			System.arraycopy(data, 10, info, 0, 5);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parseSeek(info) < 0){
				Log.d(TAG, "parse seek data control data failed.");
				return -1;
			}else{
				return 5;
			}
		
		case 6:
			Log.d(TAG, "to parse response");
			info = new byte[len];
			System.arraycopy(data, 10, info, 0, len);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parseResp(info) < 0){
				Log.d(TAG, "parse response data control data failed.");
				return -1;
			}else{
				return 6;
			}
		
		case 7:
			Log.v(TAG, "to parse query");
			info = new byte[len];
			System.arraycopy(data, 10, info, 0, len);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parseQuery(info) < 0){
				Log.d(TAG, "parse query data control data failed.");
				return -1;
			}else{
				return 7;
			}
		
		case 8:
			Log.v(TAG, "to parse query result");
			info = new byte[len];
			System.arraycopy(data, 10, info, 0, len);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parseQueryResult(info) < 0){
				Log.e(TAG, "parse query result data control data failed.");
				return -1;
			}else{
				return 8;
			}
		
		case 9:
			Log.d(TAG, "to parse reverse request");
			info = new byte[len];
			System.arraycopy(data, 10, info, 0, len);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parseReverse(info) < 0){
				Log.e(TAG, "parse reverse data control data failed.");
				return -1;
			}else{
				return 9;
			}
			
		case 10:
			Log.d(TAG, "to parse reverse request ack");
			info = new byte[len];
			System.arraycopy(data, 10, info, 0, len);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parseReverseAck(info) < 0){
				Log.e(TAG, "parse reverse ack data control data failed.");
				return -1;
			}else{
				return 10;
			}

		// Resolution, source and volume ignore len and pass on only the single byte at offset 10,
		// so the frame needs more than 10 bytes.
		case 12:
			Log.d(TAG, "to parse set resolution");
			if(data.length <= 10){
				Log.d(TAG, "resolution data length is not correct");
				return -1;
			}
			byte resolution = data[10];
			mPlayCtrlData = new PlayControlData();
			byte[] resolution_data = new byte[1];
			resolution_data[0] = resolution;
			if(mPlayCtrlData.parseResolution(resolution_data) < 0){
				Log.d(TAG, "parse set resolution control data failed.");
				return -1;
			}else{
				return 12;
			}
		case 13:
			Log.d(TAG, "to parse set source");
			if(data.length <= 10){
				Log.d(TAG, "source data length is not correct");
				return -1;
			}
			byte source = data[10];
			mPlayCtrlData = new PlayControlData();
			byte[] source_data = new byte[1];
			source_data[0] = source;
			if(mPlayCtrlData.parsePreferSource(source_data) < 0){
				Log.d(TAG, "parse set source control data failed.");
				return -1;
			}else{
				return 13;
			}
			
		case 14:
			Log.d(TAG, "to parse set volume");
			if(data.length <= 10){
				Log.d(TAG, "volume data length is not correct");
				return -1;
			}
			byte volume = data[10];
			mPlayCtrlData = new PlayControlData();
			byte[] volume_data = new byte[1];
			volume_data[0] = volume;
			if(mPlayCtrlData.parseVolume(volume_data) < 0){
				Log.d(TAG, "parse set volume control data failed.");
				return -1;
			}else{
				return 14;
			}
		
		case 15:
			Log.d(TAG, "to parse inform");
			info = new byte[len];
			System.arraycopy(data, 10, info, 0, len);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parseInform(info) < 0){
				Log.d(TAG, "parse inform data failed.");
				return -1;
			}else{
				return 15;
			}
			
		case 16:
			Log.d(TAG, "to parse music play");
			info = new byte[len];
			System.arraycopy(data, 10, info, 0, len);
			mPlayCtrlData = new PlayControlData();
			
			if(mPlayCtrlData.parsePlay(info, true) < 0){
				Log.d(TAG, "parse play data control data failed.");
				return -1;
			}else{
				return 16;
			}
			
		default:
			Log.d(TAG, "invalid code");
			return -1;
		}

	}	
}
