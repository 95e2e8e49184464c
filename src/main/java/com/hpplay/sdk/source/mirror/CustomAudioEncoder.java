/*
 * Turns raw PCM pushed through updatePCMData into AAC and sends it as RTP over UDP from a
 * dedicated thread. The producer copies each chunk into a bounded queue; run() takes chunks,
 * resamples them to 44100 Hz through SpxResample when the input rate differs, and copies mono
 * input into two channels. It stages the result in a circular byte buffer and encodes 1920-byte
 * slices with the FDK encoder, each of which becomes one RTP packet. The object's monitor guards
 * the format fields, the resampler and the carry-over bytes, and stopEncoding must be called to
 * end the loop, which then releases the socket and encoder.
 */
package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.os.Process;

import com.hpplay.audioread.audioencode;
import com.hpplay.sdk.source.api.AudioStateListener;
import com.hpplay.sdk.source.api.ISpacailChannelInteractive;
import com.hpplay.sdk.source.util.LogBridge;
import com.hpplay.spxresample.SpxResample;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CustomAudioEncoder extends Thread implements ISpacailChannelInteractive {
    private static final String TAG = "CustomAudioEncoder";
    private FileOutputStream fos = null;
    private AudioStateListener stateListener;
    private RandomAccessFile inFile = null;
    private RandomAccessFile inInterFile = null;
    private int bufferSize = 1024 * 16;
    private int port = 0;
    private String host;
    private boolean stopped = false;
    /**
     * RTP timestamp; sendPacket adds 480 before each send, so the first packet carries 0x1E0 + 480
     * = 960, and int overflow simply wraps the four header bytes.
     */
    private int timestamp = 0x1E0;
    /**
     * RTP sequence number, pre-incremented per packet; short overflow wraps it from 32767 to
     * -32768, which still writes the right 16 bits.
     */
    private short sequence = 0;
    /**
     * Absolute byte counters into recInputBuffer; offsets are taken modulo its length, and
     * writePos - readPos is the number of unsent bytes.
     */
    private int readPos = 0, writePos = 0;
    /**
     * Circular staging buffer of 16384 * 60 = 983040 bytes between conversion and encoding.
     */
    private byte[] recInputBuffer = new byte[bufferSize * 60]; //缓存数组
    /**
     * Bytes that did not fit into the current resample frame, carried into the next loop pass;
     * cleared on stop and on reconfigure.
     */
    private byte[] resampleTempByte = null;
    private DatagramSocket socket;
    /**
     * Capacity 64, so updatePCMData blocks in put() when the encoder thread falls 64 chunks
     * behind.
     */
    private LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>(64);
    private BlockingQueue<byte[]> bufferQueue = new LinkedBlockingQueue<byte[]>(10);
    private int bufferCount = 0;
    private InetAddress address;
    private Context appContext;
    private int channels = 0;
    private int samplerate = 0;
    private int samplebit;
    private byte[] tempByte = new byte[bufferSize];

    /**
     * Bytes fed to the resampler per call: 2560 bytes, read as 1280 little-endian 16-bit samples;
     * configure sets it to 0 when no resampling is needed.
     */
    private int frameSizeRate1 = 2560;

    public CustomAudioEncoder(Context context) {
        super.setName(TAG);
        this.appContext = context;
    }

    //发送rtp裸流
    private void sendPacket(byte[] data, DatagramSocket sock, InetAddress addr, int datalen) {
        if (sock == null || addr == null) {
            return;
        }
        // 128 sets RTP version 2 with no padding, no extension and zero CSRCs; 0x60 gives marker 0
        // and payload type 96.
        data[0] = (byte) 128;
        //ccrc为0 consys为0, 12字节
        data[1] = (byte) 0x60;  //96  音频

        try {
            //2个字节 序列号sequence 累加
            sequence = (++sequence);
            // Sequence and timestamp are written big-endian, as the RTP header requires.
            data[2] = (byte) (sequence >> 8);
            data[3] = (byte) (sequence);

            //4个字节 时间戳timestamp
            timestamp = timestamp + 480;
            data[4] = (byte) (timestamp >> 24);
            data[5] = (byte) (timestamp >> 16);
            data[6] = (byte) (timestamp >> 8);
            data[7] = (byte) (timestamp);
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
            return;
        }
        //ssrc
        data[8] = 0x00;
        data[9] = 0x00;
        data[10] = 0x00;
        data[11] = 0x00;
        //         发送失败不停止
        try {
            // The caller places the payload at offset 12, so the datagram covers the 12-byte
            // header plus datalen; a send failure is only logged and the next packet still goes
            // out.
            int rtpPacketLength = datalen + 12;
            DatagramPacket packet = new DatagramPacket(data, rtpPacketLength, addr, port);
            sock.send(packet);
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
    }

    /**
     * 把每个16位采样复制成两份（单声道转立体声）<br>
     * 例如：输入AABBCC<br>
     * 输出AAAABBBBCCCC
     *
     * @param tempData SpxResample重采样后生成的byte数据
     * @return 声道处理后的音频数据
     */
    public static byte[] swapChannels(byte[] tempData, int fs) {

        // Writes each 2-byte sample twice, so input bytes A B C D become A B A B C D C D; fs is a
        // byte count that should be even and within tempData, because the even step reads
        // tempData[i + 1].
        byte[] arryMirror = new byte[fs * 2];

        for (int i = 0; i < fs; i++) {
            if (i % 2 == 0) {
                arryMirror[i * 2] = tempData[i];
                arryMirror[i * 2 + 1] = tempData[i + 1];
            } else {
                arryMirror[i * 2] = tempData[i - 1];
                arryMirror[i * 2 + 1] = tempData[i];
            }
        }
        return arryMirror;
    }

    /** 追加复制1倍声道数据 */
    public static byte[] duplicateChannels(byte[] input, int fs) {
        // Writes each single byte twice, so A B becomes A A B B.
        byte[] arryMirror = new byte[fs * 2];

        for (int i = 0; i < fs; i++) {
            arryMirror[i * 2] = input[i];
            arryMirror[i * 2 + 1] = input[i];
        }
        return arryMirror;
    }

    static byte[] shortsToBytes(short[] data) {
        // Packs samples little-endian, the same order bytesToShorts reads, so the two round-trip.
        byte[] bytes = new byte[data.length * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data);
        return bytes;
    }


    static short[] bytesToShorts(byte[] bytes) {
        // An odd trailing byte is dropped by the integer division.
        short[] data = new short[bytes.length / 2];

        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);

        return data;
    }

    private void writeDump(byte[] data, int len) {
        if (fos != null) {
            try {
                fos.write(data, 0, len);
                fos.flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sets the flag and tears down resampler state under the lock so no frame is half-processed.
     * The interrupt then wakes run() if it is blocked in queue.take(); the resulting exception is
     * caught in the loop, which sees stopped and exits.
     */
    public void stopEncoding() {
        LogBridge.logInfo(TAG, " set audio thread stop status");
        synchronized (this) {
            stopped = true;
            try {
                // If ssr is still null because no PCM ever arrived, the exception is caught and
                // logged.
                ssr.destroy();

            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            queue.clear();
            resampleTempByte = null;
        }
        interrupt();
    }


    private SpxResample ssr;
    private audioencode fdk;

    /**
     * Runs at the end of run(); nulling the buffers means the instance cannot be restarted.
     */
    public void release() {
        synchronized (this) {
            if (stateListener != null) {
                stateListener.onAudioEncoderExit();
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (fdk != null) {
                fdk.CloseFdkEncoder();
                fdk = null;
            }
            recInputBuffer = null;
            tempByte = null;
            LogBridge.logInfo(TAG, "audio thread exit...");
        }
    }

    @Override
    public void run() {
        LogBridge.logInfo(TAG, " AudioRecorder run");
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }

        // The encoder is set up for 44100 Hz, which is why every other input rate goes through the
        // resampler first.
        fdk = audioencode.getInstance();
        fdk.InitFdkEncoder(192000, sampleRate);
        try {
            address = InetAddress.getByName(host);
            socket = new DatagramSocket();
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
        // Encoded frames must fit 2048 bytes; they are then copied after the 12-byte header in the
        // 16 KB packet buffer.
        byte[] fdkBuffer = new byte[2048]; // AAC Buffer
        byte[] rtpAudioPacketBuffer = new byte[bufferSize]; // RTP Packet Buffer (16KB)

        int[] encodedSize = {0};

        int length = 0;//FDK AAC 编码状态
        LogBridge.logInfo(TAG, " start record");

        if (stateListener != null) {
            stateListener.onStartEncoder();
        }
        // Sized from frameSizeRate1 when the thread starts; later configure calls do not
        // reallocate it.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(frameSizeRate1);

        short[] resample_out = new short[10240];

        while (!stopped) {
            try {
                LogBridge.logInfo(TAG, "update");
                byte[] buf = {};
                // 只有新数据时候才会进到同步队列
                if (resampleTempByte == null || resampleTempByte.length < frameSizeRate1) {
                    // Blocks only when the carry-over cannot fill a whole resample frame by
                    // itself; otherwise buf stays empty and the carry alone is processed.
                    buf = queue.take();
                }

                // The lock spans the whole conversion and send so updatePCMData cannot change the
                // format or resampler in the middle of a frame.
                synchronized (this) {
                if (stopped) {
                    break;
                }
                int inputFramesize;
                // 44100 Hz input already matches the encoder and is used as-is.
                if (samplerate == 44100) {
                    if (tempByte.length < buf.length) {
                        tempByte = new byte[buf.length];
                    }
                    System.arraycopy(buf, 0, tempByte, 0, buf.length);
                    inputFramesize = buf.length;
                } else {
                    // Prepends leftover bytes from the previous pass so no samples are lost
                    // between frames.
                    byte[] resampleTempByte1 = buf;

                    if (resampleTempByte != null) {
                        resampleTempByte1 = new byte[resampleTempByte.length + buf.length];
                        System.arraycopy(resampleTempByte, 0, resampleTempByte1, 0, resampleTempByte.length);
                        System.arraycopy(buf, 0, resampleTempByte1, resampleTempByte.length, buf.length);
                        resampleTempByte = null;
                    }

                    // Example with 1000-byte chunks: 2560 - 1000 leaves 1560, then 560 remain; on
                    // the third chunk 560 bytes fill the frame and 440 are carried. A chunk
                    // smaller than the remaining space just accumulates, and continue leaves the
                    // lock and takes the next chunk.
                    if (byteBuffer.remaining() > resampleTempByte1.length) {
                        byteBuffer.put(resampleTempByte1, 0, resampleTempByte1.length);
                        continue;
                    } else if (byteBuffer.remaining() < resampleTempByte1.length) {
                        // Keeps the bytes past the frame end before the buffer is filled, since
                        // remaining() drops to zero afterwards.
                        resampleTempByte = new byte[resampleTempByte1.length - byteBuffer.remaining()];
                        System.arraycopy(resampleTempByte1, byteBuffer.remaining(), resampleTempByte, 0, resampleTempByte.length);
                        byteBuffer.put(resampleTempByte1, 0, byteBuffer.remaining());
                    } else {
                        byteBuffer.put(resampleTempByte1, 0, byteBuffer.remaining());
                    }
                    // The buffer is now full; rewind reads the frame from the start, and clear()
                    // below readies it for the next frame.
                    byteBuffer.rewind();
                    byte[] resample_in_byte = new byte[frameSizeRate1];
                    byteBuffer.get(resample_in_byte, 0, frameSizeRate1);

                    short[] resample_in = bytesToShorts(resample_in_byte);
                    // Only the first fs samples of resample_out are valid; they are copied out and
                    // turned back into bytes.
                    int fs = ssr.resample(1, resample_in, resample_in.length, resample_out, resample_out.length);

                    short[] test = new short[fs];
                    System.arraycopy(resample_out, 0, test, 0, fs);
                    tempByte = shortsToBytes(test);
                    LogBridge.logInfo(TAG, "---------  >>>>>>>> " + tempByte.length);
                    byteBuffer.clear();
                    inputFramesize = tempByte.length;
                }

                // Mono input is doubled in size so the staging and encoding stages receive two
                // channels; the samplebit value picks a 2-byte or a 1-byte copy.
                if (channels == 1) {
                    if ((samplebit == 2)) {
                        tempByte = swapChannels(tempByte, inputFramesize);
                    } else if (samplebit == 3) {
                        tempByte = duplicateChannels(tempByte, inputFramesize);
                    }
                    inputFramesize = tempByte.length;
                }

                if (inputFramesize > 0) {

                    int srcPos = 0;
                    int dstPos = writePos;
                    // length1 is the space left before the array end. Example: writePos % 983040 =
                    // 982000 and 3840 new bytes give length1 = 1040, so 1040 bytes go to the end
                    // and the other 2800 go to offset 0.
                    int length1 = (bufferSize * 60) - (writePos % (bufferSize * 60));
                    try {
                        if (inputFramesize > length1)//可以考虑用循环写
                        {
                            try {
                                System.arraycopy(tempByte, srcPos, recInputBuffer, dstPos % (bufferSize * 60), length1);
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }

                            try {
                                System.arraycopy(tempByte, length1, recInputBuffer, srcPos, inputFramesize - length1);
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }
                        } else {
                            try {
                                System.arraycopy(tempByte, srcPos, recInputBuffer, dstPos % (bufferSize * 60), inputFramesize);
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }
                        }
                        // Once readPos passes 1600 * 60 * 1024 bytes, both counters restart at 0
                        // to keep them far below int overflow; any bytes not yet sent are
                        // discarded.
                        if (readPos > 1600 * 0x3C * 1024) {
                            readPos = srcPos;
                            writePos = srcPos;
                        }
                        writePos += inputFramesize;
                        // Each encode call takes 1920 bytes; with 16-bit stereo that is 480
                        // frames, matching the 480 timestamp step in sendPacket.
                        int sendLen = 1920;
                        while (!stopped) {
                            int available = writePos - readPos;

                            // Strictly more than one slice must be buffered; exactly 1920 bytes
                            // waits for the next frame.
                            if (available <= sendLen) {
                                break; // 没有足够数据就退出
                            }
                            if (tempByte.length < sendLen) {
                                tempByte = new byte[sendLen];
                            }
                            try {
                                System.arraycopy(recInputBuffer, readPos % (bufferSize * 60)//把自增的长度取余，算出偏移量
                                        , tempByte, 0, sendLen);
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }
                            // readPos moves on before encoding, so a slice that fails to encode is
                            // not retried.
                            readPos = readPos + sendLen;
                            encodedSize[0] = 0;
                            // 编码异常时沿用上一次的编码状态
                            try {
                                // A return of 0 means success with the output length in
                                // encodedSize[0]; if the call throws, length keeps its previous
                                // value.
                                length = fdk.FdkEncodeAudio(fdkBuffer, encodedSize, tempByte, sendLen);
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }

                            if (length == 0) {
                                try {
                                    System.arraycopy(fdkBuffer, 0, rtpAudioPacketBuffer, 12, encodedSize[0]);
                                } catch (Exception e) {
                                    LogBridge.logWarning(TAG, e);
                                }

                                // A successful call that outputs no bytes sends nothing, so the
                                // sequence and timestamp are not advanced.
                                if (encodedSize[0] > 0) {
                                    sendPacket(rtpAudioPacketBuffer, socket, address, encodedSize[0]);
                                }
                            } else {
                                LogBridge.logError(TAG, "Audio Frame Encode Failed");
                                // Stops this round of sending; the remaining buffered bytes are
                                // tried on the next frame.
                                break;
                            }
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                    }
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LogBridge.logWarning(TAG, e);
                    }
                }
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
        // Reached only after stopped is set, so cleanup happens on the encoder thread itself.
        release();
        LogBridge.logInfo(TAG, "audio thread exit...");
    }

    @Override
    public void setServerInfo(String host, int port) {
        this.port = port;
        this.host = host;
    }

    @Override
    public void startTask() {
        // Call setServerInfo first; run() resolves host once and never re-reads host or port.
        start();
    }

    @Override
    public void stopTask() {
        stopEncoding();
    }

    @Override
    public void setStateListener(AudioStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setChannel(OutputStream channel) {

    }

    @Override
    public void updatePCMData(int samplerate, int channels, int samplebit, byte[] data, int offset, int len) {
        // Null or empty chunks are ignored, and the data is copied because the caller may reuse
        // its array.
        if (data != null && len > 0) {

            synchronized (this) {
                // Reconfiguring only on a format change avoids clearing the queue and rebuilding
                // the resampler for every chunk.
                if (this.channels != channels || samplerate != this.samplerate || samplebit != this.samplebit) {
                    this.channels = channels;
                    this.samplerate = samplerate;
                    this.samplebit = samplebit;
                    configure(samplerate, channels, samplebit);
                }
            }

            LogBridge.logInfo(TAG, "updatePCMData " + samplerate + "   " + channels + "  " + data.length);
            // The put is outside the lock, so a full queue blocks only the producer and never
            // holds up the encoder thread.
            try {
                byte[] mPacketAudioByteArrayExt = new byte[len];
                System.arraycopy(data, offset, mPacketAudioByteArrayExt, 0, len);
                queue.put(mPacketAudioByteArrayExt);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }

        }
    }

    /**
     * Drops queued and carried bytes from the old format, then prepares the resampler; for rates
     * other than 48000, 16000 and 44100, frameSizeRate1 keeps its previous value.
     */
    public synchronized void configure(int samplerate, int channels, int samplebit) {
        queue.clear();
        resampleTempByte = null;
        this.channels = channels;
        this.samplerate = samplerate;
        this.samplebit = samplebit;
        if (ssr == null) {
            ssr = new SpxResample();
        }
        if (samplerate == 48000) {
            frameSizeRate1 = 2560;
        } else if (samplerate == 16000) {
            frameSizeRate1 = 2560;
        } else if (samplerate == sampleRate) {
            frameSizeRate1 = 0;
        }

        if (frameSizeRate1 != 0) {
            try {
                // Converts from the input rate to 44100 for the given channel count; skipped when
                // the input is already 44100.
                int init = ssr.init(channels, samplerate, sampleRate, 1);
                LogBridge.logInfo(TAG, "-------init code --- " + init);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    private static final int channelsMono = 1;
    private static final int channelsStereo = 2;

    public static final int sampleRate = 44100;

    @Override
    public void audioPause() {

    }

    @Override
    public void audioResume() {

    }

    @Override
    public void audioMute(boolean aBoolean) {

    }

}
