/*
 * Blocking-style TCP client built on a non-blocking SocketChannel. connect starts the connection,
 * polls finishConnect until a timeout, then registers the channel with a Selector for reads. recv
 * waits on that selector and returns at most one buffer of bytes per call, while send repeats
 * writes until the whole array is out. The channel and selector are shared state, so connect must
 * succeed before recv or send do anything, and disconnect closes both. Errors are printed and
 * returned as false, null or 0.
 */
package com.drariro.asio.tcp.sync;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class TcpClient {
    private static final String TAG = "TcpClient";

    private SocketChannel mChannel = null;
    private String mIp = null;
    private int mPort = 0;
    private Selector mSelector = null;

    /**
     * Size of the buffer recv allocates on each call, so one call returns at most this many bytes
     * and the rest stays queued for later calls.
     */
    private final static int REQUEST_BUFFER = 4096;
    private final static int SLEEP_INTERVAL = 200; // millisecond

    public TcpClient() {
    }

    /**
     * Refuses only while the current channel is connected; otherwise any earlier channel is
     * replaced by a new one. timeout is in milliseconds but is counted in SLEEP_INTERVAL steps
     * rather than measured by a clock.
     */
    public boolean connect(String ip, int port, int timeout) {
        if(null != mChannel) {
            if(mChannel.isConnected()) {
                return false;
            }
        }

        try {
            mChannel = SocketChannel.open();
            // 设置通道为非阻塞模式
            mChannel.configureBlocking(false);
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        mIp = ip;
        mPort = port;

        int timer = 0;

        try {
            // 连接服务器
            mChannel.connect(new InetSocketAddress(mIp, mPort));
            // With timeout 1000, timer reaches 200, 400, 600, 800 and 1000 with a sleep after
            // each, and the sixth unfinished check hits 1200 and gives up after about one second.
            while(!mChannel.finishConnect()) {
                timer += SLEEP_INTERVAL;
                if(timer > timeout) {
                    // On timeout the channel is closed unconnected, and isConnected() then
                    // reports false.
                    closeChannel();
                    return false;
                }
                Thread.sleep(SLEEP_INTERVAL);
            }
        } catch(IOException e) {
            e.printStackTrace();
            closeChannel();
            return false;
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
            closeChannel();
            return false;
        } catch(InterruptedException e) {
            e.printStackTrace();
            closeChannel();
            return false;
        }

        try {
            // 打开读取通道，并注册到选择器上
            mSelector = Selector.open();
            mChannel.register(mSelector, SelectionKey.OP_READ);
        } catch (ClosedChannelException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Used only on failed connects; a close error is printed rather than passed on.
     */
    private void closeChannel() {
        try {
            mChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is nothing to close: no channel, or an unconnected channel with no
     * open selector. Otherwise it closes the channel and then the selector, and returns true even
     * if closing throws.
     */
    public boolean disconnect() {
        if(null == mChannel) {
            return false;
        }
        if(!mChannel.isConnected() && (null == mSelector || !mSelector.isOpen())) {
            return false;
        }
        // close channel & selector
        try {
            mChannel.close();
            mSelector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isConnected() {
        if(null == mChannel) {
            return false;
        }
        return mChannel.isConnected();
    }

    /**
     * Returns the address given to connect rather than one read from the socket, and only while
     * the channel is connected.
     */
    public String peerIp() {
        if(null == mChannel) {
            return null;
        }
        if(!mChannel.isConnected()) {
            return null;
        }
        return mIp;
    }

    public int peerPort() {
        if(null == mChannel) {
            return 0;
        }
        if(!mChannel.isConnected()) {
            return 0;
        }
        return mPort;
    }

    /**
     * Unlike peerIp, this asks the socket for the local address it is actually bound to.
     */
    public String selfIp() {
        if(null == mChannel) {
            return null;
        }
        if(!mChannel.isConnected()) {
            return null;
        }
        return mChannel.socket().getLocalAddress().getHostAddress();
    }

    /**
     * timeout goes straight to Selector.select in milliseconds, where 0 waits with no limit.
     * Returns null on timeout, on a missing channel or selector, on a read error, or when no bytes
     * were read.
     */
    public byte[] recv(int timeout) {
        if(null == mChannel) {
            return null;
        }
        if(!mChannel.isConnected()) {
            return null;
        }
        if(null == mSelector) {
            return null;
        }

        try {
            int events = mSelector.select(timeout);
            if (events <= 0) {
                return null;
            }
            Set<SelectionKey> selectedKeys = mSelector.selectedKeys();  
            Iterator<SelectionKey> keyIter = selectedKeys.iterator();  
            SelectionKey key; // 就绪键
            while (keyIter.hasNext()) {  
                key = keyIter.next();
                // Selected keys must be removed by hand, or the next select would report the same
                // key again.
                keyIter.remove();  
                // 如果是可读的，则读取数据
                if (key.isValid() && key.isReadable()) {
                    SocketChannel channel = (SocketChannel) key.channel();
                    // Example: if 6000 bytes are waiting, this call returns the first 4096 and the
                    // next recv returns the remaining 1904.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(REQUEST_BUFFER);
                    int size;
                    try {  
                        size = channel.read(buffer);  
                    } catch (IOException e) {
                        return null;
                    }
                    if (size > 0) {
                        // flip sets position 0 and limit to the bytes read, so with size 10
                        // exactly those 10 bytes are copied out.
                        buffer.flip();
                        byte[] data = new byte[size];
                        buffer.get(data, 0, size);
                        buffer.clear();
                        return data;
                    }
                    // 没有读到数据，关闭通道
                    try {
                        // A read of -1 at end of stream and a read of 0 both reach this point, so
                        // the channel is closed in either case.
                        channel.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }  
            }
        } catch (ClosedSelectorException e) {  
            e.printStackTrace();
        } catch (IOException e) {  
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns false on a missing or unconnected channel or a write error; otherwise keeps writing
     * until the running total covers the array.
     */
    public boolean send(byte[] data) {
        if(null == mChannel) {
            return false;
        }
        if(!mChannel.isConnected()) {
            return false;
        }
        ByteBuffer sendBuffer = ByteBuffer.wrap(data);
        // wrap already sets position 0 and limit to the array length, and clear keeps that range,
        // so the buffer spans the whole array.
        sendBuffer.clear();

        int size = 0;
        while (true) {
            long s = 0;
            try {
                s = mChannel.write(sendBuffer);
            } catch(NotYetConnectedException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Example: a 10000-byte array written as 8192 and then 1808 bytes ends after the
            // second write; an empty array ends at once, because 0 is not less than 0.
            size += s;
            if(size >= data.length) {
                break;
            }

            try {
                // A short pause before retrying when the socket accepted only part of the data.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return true;
            }
        }

        return true;
    }

}
