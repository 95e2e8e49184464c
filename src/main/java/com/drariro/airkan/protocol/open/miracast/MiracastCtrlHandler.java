package com.drariro.airkan.protocol.open.miracast;

import com.evlerio.remotecontroller.parse.MiracastCtrlData;
import com.evlerio.remotecontroller.parse.MiracastCtrlPacket;

import java.nio.ByteBuffer;

/**
 * parse Packet
 */
public class MiracastCtrlHandler {

	private static String TAG = "MiracastCtrlHandler";
	private static MiracastCtrlPacket mcp;
	
	/**
	 * Reads the command byte that follows the 3-byte header.
	 * @param buf 接收缓冲区
	 * @return the command byte, or -1 on error
	 */
	public static int parseMiracastCtrlPacket(byte[] buf) {
		if (null == buf || buf.length < 3) {
			return -1;
		}
		byte[] subBuf = new byte[buf.length - 3];
		// Skips the 3-byte header; the command is the first byte after it.
		System.arraycopy(buf, 3, subBuf, 0, subBuf.length);
		ByteBuffer br = ByteBuffer.wrap(subBuf);
		br.clear();
		int receiveCommand = -1;
		try {
			// The byte is signed, so it is masked to keep command values 0x80 to 0xFF non-negative
			// for pktHandling.
			receiveCommand = br.get() & 0xFF;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return receiveCommand;
	}
	
	/**
	 * Valid only after pktHandling has run; before that mcp is null. mcp is static and shared
	 * across callers.
	 */
	public static MiracastCtrlData getMiracastCtrlData() {
		return mcp.getMiracastCtrlData();
	}

	public static int pktHandling(byte[] packetBuf) {
		// Each packet is parsed for getMiracastCtrlData; the result is the first payload byte.
		mcp = new MiracastCtrlPacket();
		mcp.parseMiracastCtrlPacket(packetBuf);
		int command = parseMiracastCtrlPacket(packetBuf);
		if (command < 0) {
			return -1;
		}
		return command;
	}


}
