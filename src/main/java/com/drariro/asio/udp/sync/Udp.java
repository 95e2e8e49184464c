/*
 * Wraps one DatagramSocket, either unicast on an ephemeral port or multicast joined to a group,
 * and hands each incoming datagram to a UdpListener. start() opens the socket and a Receiver
 * thread that loops on receive. send() starts one Sender thread per datagram. stop() leaves the
 * group and closes the socket, which ends the receive loop, then waits for that thread. start()
 * must come before send() or getLocalPort(), and after stop() the object can be started again.
 */
package com.drariro.asio.udp.sync;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Udp {
	private static final String	TAG = "Udp";

	/**
	 * A datagram longer than this is cut to 2048 bytes by receive, and the rest is discarded.
	 */
	private static final int 	UDP_BUF_MAX_LEN = 2048;

	/**
	 * group stays null and port stays 0, so send(byte[]) fails its checks and returns false; use
	 * the address overload instead.
	 */
	public Udp(UdpListener listener) {
		this.listener = listener;

		enableMulticast = false;

		socket = null;
	}

	/**
	 * If the group name does not resolve, group stays null and send(byte[]) returns false.
	 */
	public Udp(String group, int port, UdpListener listener) {
		this.listener = listener;

		this.port = port;
		enableMulticast = true;

		try {
			this.group = InetAddress.getByName(group);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		socket = null;
	}

	/**
	 * true means only that a sender thread was started, not that the datagram went out; send
	 * errors are printed on that thread.
	 */
	private boolean send(byte[] data, InetAddress address, int port) {
		Sender sender = Sender.create(socket, data, address, port);
		if (sender != null) {
			return true;
		} else {
			return false;
		}
	}
	//---------------------------------------------------------------------------------------------
	//
	//	Override .
	//
	@Override
	protected void finalize() throws Throwable {
		this.stop();
		super.finalize();
	}
	public int getLocalPort() {
		return socket.getLocalPort();
	}
	public boolean isStarted() {
		if (null == socket) return false;
		if (socket.isClosed()) return false;

		return true;
	}

	public boolean send(byte[] data) {
		return send(data, group, port);
	}
	/**
	 * Name resolution runs on the caller's thread and may block; an unresolvable name returns
	 * false.
	 */
	public boolean send(byte[] data, String addr, int port) {
		InetAddress address = null;

		try {
			address = InetAddress.getByName(addr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}

		return send(data, address, port);
	}
	/**
	 * A repeat call while a socket exists is ignored.
	 */
	public void start() {
		if (socket != null) {
			return;
		}

		if (enableMulticast) {
			// Create multi-cast socket.
			try {
				MulticastSocket mSocket = new MulticastSocket(port);
				mSocket.joinGroup(group);
				// Passing false asks that loopback stay enabled, so datagrams this host sends to
				// the group can come back to it.
				mSocket.setLoopbackMode(false);
				
				socket = mSocket;
			} catch (IOException e) {
				e.printStackTrace();
				// Returns before a Receiver is made, so socket stays null and isStarted() stays
				// false.
				return;
			}
		} else {
			// Create normal socket.
			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				// socket stays null here but a Receiver is still made; its first receive throws
				// NullPointerException, which ends its loop.
				e.printStackTrace();
			}
		}

		receiver = new Receiver(socket);
	}

	/**
	 * Closing the socket makes the blocked receive throw, so the receive loop breaks and join can
	 * return. Nulling socket afterwards lets start() run again.
	 */
	public void stop() {
		if (socket == null) {
			return;
		}

		if (enableMulticast) {
			try {
				((MulticastSocket)socket).leaveGroup(group);
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		socket.close();

		// Join is skipped when stop() is called from the listener on the receiver thread, because
		// a thread cannot wait for itself.
		receiver.join();

		socket = null;
	}
	//---------------------------------------------------------------------------------------------
	//
	//	Private .
	//
	private boolean			enableMulticast;

	private InetAddress		group = null;
	private int				port = 0;
	private DatagramSocket	socket = null;

	private UdpListener		listener = null;

	private Receiver		receiver = null;
	//---------------------------------------------------------------------------------------------
	//
	//	Class .
	//
	private class Receiver implements Runnable {
		public Receiver(DatagramSocket socket) {
			this.socket = socket;

			thread = new Thread(this);
			thread.start();
		}
		private Thread			thread = null;
		/**
		 * Keeps its own socket reference, so the loop is unaffected when stop() later nulls the
		 * outer field.
		 */
		DatagramSocket			socket = null;

		public void join() {
			if (thread == Thread.currentThread()) {
				return;
			}
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			// One buffer serves every datagram, so the listener must use or copy the bytes before
			// returning. After a 100-byte datagram, only the first 100 bytes are valid.
			byte[] recvBuf = new byte[UDP_BUF_MAX_LEN];
			while (true) {
				DatagramPacket packet = null;

				try {
					packet = new DatagramPacket(recvBuf, recvBuf.length);
				} catch (Exception e) {
					break;
				}

				try {
					socket.receive(packet);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} catch (NullPointerException e) {
					e.printStackTrace();
					break;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					break;
				}

				// The listener runs on the receiver thread, and the next receive waits until it
				// returns.
				listener.didRecvBytes(Udp.this, packet.getData(), packet.getLength(),
						packet.getAddress().getHostAddress(), packet.getPort());
			}
		}
	}
	private static class Sender implements Runnable {
		private Sender() {}
		private Thread			thread = null;

		DatagramSocket			socket = null;
		byte[] 					data = null;
		InetAddress				address = null;
		int 					port = 0;

		/**
		 * Returns null without starting a thread if the socket is null or closed, data or address
		 * is null, or port is 0.
		 */
		public 	static Sender create(DatagramSocket socket, byte[] data, InetAddress address, int port) {
			if (null == socket) {
				return null;
			}
			if (socket.isClosed()) {
				return null;
			}
			if (null == data) {
				return null;
			}
			if (null == address) {
				return null;
			}
			if (0 == port) {
				return null;
			}

			Sender sender = new Sender();

			sender.socket = socket;
			sender.data = data;
			sender.address = address;
			sender.port = port;

			sender.thread = new Thread(sender);
			sender.thread.start();

			return sender;
		}

		@Override
		public void run() {
			// Each datagram gets its own thread, so datagrams from back-to-back calls may leave in
			// any order.
			DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
			try {
				socket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}
}
