/*
 * Serves one client socket on its own thread. It reads frames made of a 5-byte header (a 4-byte
 * length, then a 1-byte type) and a body. A type 1 frame gets a handshake reply, a type 2 frame
 * gets a protocol-switch reply and then starts the loaded audio channel on the socket's output
 * stream, and any other type closes the connection. stop() is the single teardown path, reached
 * from the read loop, the audio callback or the dispatcher.
 */
package com.hpplay.sdk.source.protocol.channel;

import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.api.ISpacailChannelInteractive;
import com.hpplay.sdk.source.factory.ChannelInteractiveFactory;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.protocol.encrypt.ProtocolCipher;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SpacialChannelHandler implements Stoppable, Runnable {
	private static final String TAG = "SpacialChannelHandler";

	private OutputStream output;
	private InputStream input;

	private Socket socket;
	private RequestDispatcher dispatcher;

	private ISpacailChannelInteractive channel;
	private String clientAddress;

	private AudioStateListener stateListener;

	/**
	 * Passed to the loaded channel: when the encoder exits, the whole connection is torn down
	 * through stop(), and encoder start is forwarded only while the outer listener is still set.
	 */
	AudioStateListener audioListener = new AudioStateListener() {
		@Override
		public void onAudioEncoderExit() {
			LogBridge.logInfo(TAG, "onAudioEncoderExit ");
			stop();
		}

		@Override
		public void onStartEncoder() {
			LogBridge.logInfo(TAG, "onStartEncoder");
			if (stateListener != null) {
				stateListener.onStartEncoder();
			}
		}
	};

	/**
	 * output stays null until run() fetches it from the socket.
	 */
	public SpacialChannelHandler(RequestDispatcher dispatcher, InputStream socketInput, Socket socket, AudioStateListener listener) {
		this.input = socketInput;
		this.socket = socket;
		this.dispatcher = dispatcher;
		this.clientAddress = socket.getInetAddress().getHostAddress();
		LogBridge.logInfo(TAG, "---> " + socket.getInetAddress().getHostAddress());
		this.stateListener = listener;
	}

	@Override
	public void stop() {
		// Synchronized because stop() can be reached at the same time from the read thread's
		// finally block, the encoder-exit callback and the dispatcher's stopAll.
		synchronized (this) {
			LogBridge.logInfo(TAG, "space channel close");
			try {
				// The listener is cleared after it is notified, so repeated stop() calls report
				// the exit only once.
				if (stateListener != null) {
					stateListener.onAudioEncoderExit();
					stateListener = null;
				}
				if (channel != null) {
					channel.stopTask();
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						LogBridge.logWarning(TAG, e);
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						LogBridge.logWarning(TAG, e);
					}
				}
				if (dispatcher != null) {
					dispatcher.unregister(this);
				}
			} catch (Exception e) {
				LogBridge.logWarning(TAG, e);
			}
		}
	}

	public void startChannelTask() throws Exception {
		// Needs output already set by run(). A null channel becomes an exception, which run()
		// treats as the end of the connection.
		channel = ChannelInteractiveFactory.loadChannelInteractive();
		if (channel != null) {
			channel.setChannel(output);
			channel.setStateListener(audioListener);
			channel.startTask();
		} else {
			throw new Exception("load audio failed");
		}
	}

	@Override
	public void run() {
		ProtocolCipher cipher = new ProtocolCipher("");
		try {
			output = socket.getOutputStream();
			
			byte[] header = new byte[5];
			byte[] body = null;
			int len = 0;
			int bodylen = 0;
			int msgType = 0;
			int readed = 0;
			// len 0 means a header is awaited. When len is above 0, the body array is sized from
			// the length field and filling starts at offset 5, so a length of 20 reads 15 more
			// bytes.
			while (!socket.isClosed()) {
				if (len == 0) {
					LogBridge.logInfo(TAG, "--- start listen ---");
					// A short read is continued until all 5 header bytes have arrived.
					readed = 0;
					while (readed < 5) {
						int n = input.read(header, readed, 5 - readed);
						if (n <= 0) {
							break;
						}
						readed += n;
					}
					if (readed < 5) {// 连接关闭了
						break;
					}
				}
				// A length of zero, or one above 2097152, ends the loop, and the finally block
				// closes the connection.
				if (len == 0 && readed == 5) {
					byte[] bodylenBtyes = new byte[4];
					System.arraycopy(header, 0, bodylenBtyes, 0, 4);
					bodylen = HapplayUtils.bytesToInt(bodylenBtyes);
					LogBridge.logInfo(TAG, "spacial msg length " + bodylen);
					if (bodylen == 0) {
						break;
					}

					if (bodylen > 2097152) {// 消息体最大 2MB
						break;
					}

					msgType = header[4];
					body = new byte[bodylen];
					LogBridge.logDebug(TAG, "header: " + body.length + "  len " + 5);
					len = 5;
					continue;
				} else if (len > 0) {
					// Reads only bytes already buffered, capped at the space left in body, so
					// bytes of the next frame stay in the stream.
					int avail = input.available();
					byte[] temp = new byte[avail];
					if (avail > body.length - len) {
						temp = new byte[body.length - len];
					}
					input.read(temp, 0, temp.length);
					System.arraycopy(temp, 0, body, len, temp.length);
					len += temp.length;
					if (body != null) {
						LogBridge.logDebug(TAG, "body: " + body.length + "  len " + len);
					}
				}

				// 头部未读满时重新读取
				if (len > 0 && len == body.length) {// 读取完了
					if (msgType == 1) {
						try {
							byte[] result = cipher.createHandshake(body, (byte) msgType);
							if (result != null) {
								output.write(result);
								output.flush();
							} else {// 回报失败
								break;
							}
						} catch (Exception e) {
							LogBridge.logWarning(TAG, e);
							break;
						}
					} else if (msgType == 2) {
						try {
							byte[] result = cipher.createSwitchProtocol(body, (byte) msgType);
							if (result != null) {
								output.write(result);
								output.flush();
							} else {// 回报失败
								break;
							}
							// Started only after the reply is flushed, so the peer receives the
							// switch reply before the channel writes to the same stream.
							startChannelTask();// 回复后启动音频通道任务
						} catch (Exception e) {
							LogBridge.logWarning(TAG, e);
							break;
						}
					} else {
						try {
							stop();
						} catch (Exception e) {
							LogBridge.logWarning(TAG, e);
							break;
						}
					}
					// Resetting len sends the loop back to reading the next header.
					body = null;
					len = 0;
				}
			}
		} catch (Exception e) {
			LogBridge.logWarning(TAG, e);
		} finally {
			// Runs on every exit path, including short header reads and each break.
			stop();
		}
	}
}
