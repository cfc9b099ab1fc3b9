package com.zentefen.ToolBox;

import java.io.IOException;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;
import naga.packetreader.RawPacketReader;

/**
 * One TCP connection at a time over naga; raw bytes reach the delegate as they arrive. The owner's
 * thread loops on selectBlocking, which runs the callbacks.
 */
public class GameSocket implements SocketObserver {
	private final GameSocketDelegate mDelegate;
	private final NIOService mService;
	/**
	 * Volatile so that a thread other than the select loop sees the latest socket.
	 */
	private volatile NIOSocket mSocket;
	private volatile NIOSocket mDisconnectSocket;

	public GameSocket(GameSocketDelegate delegate, int bufferSize) {
		mDelegate = delegate;
		try {
			// A failure to open the selector becomes an unchecked exception, so the constructor
			// declares none.
			mService = new NIOService(bufferSize);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Connection and read time-outs are left to the owner's timers. */
	public void connect(String host, int port, int connectTimeout, int readTimeout) {
		try {
			NIOSocket socket = mService.openSocket(host, port);
			socket.setPacketReader(RawPacketReader.INSTANCE);
			mSocket = socket;
			socket.listen(this);
			// Wakes a select already blocked in selectBlocking, so the new socket is picked up
			// without waiting out the 100 ms.
			mService.wakeup();
		} catch (IOException e) {
			// A failure to open is reported as a broken connection with a null socket.
			mDelegate.connectionBroken(null, e);
		}
	}

	/** Closes the current socket, which is kept for getDisconnectSocket. */
	public void disconnect() {
		NIOSocket socket = mSocket;
		if (socket != null) {
			mDisconnectSocket = socket;
			// Cleared before close, so isConnected and writeData stop using this socket at once.
			mSocket = null;
			socket.close();
			// Lets the blocked select notice the close.
			mService.wakeup();
		}
	}

	public boolean isConnected() {
		NIOSocket socket = mSocket;
		return socket != null && socket.isOpen();
	}

	public void writeData(byte[] data) {
		NIOSocket socket = mSocket;
		// Writes made while disconnected are dropped silently.
		if (socket != null) {
			socket.write(data);
			mService.wakeup();
		}
	}

	public void selectBlocking() throws IOException {
		// Waits at most 100 ms, so the owner's loop regains control at least that often even with
		// no traffic.
		mService.selectBlocking(100);
	}

	public NIOSocket getSocket() {
		return mSocket;
	}

	public NIOSocket getDisconnectSocket() {
		return mDisconnectSocket;
	}

	@Override
	public void connectionOpened(NIOSocket nioSocket) {
		mDelegate.connectionOpened(nioSocket);
	}

	@Override
	public void connectionBroken(NIOSocket nioSocket, Exception exception) {
		mDelegate.connectionBroken(nioSocket, exception);
	}

	@Override
	public void packetReceived(NIOSocket nioSocket, byte[] packet) {
		mDelegate.packetReceived(nioSocket, packet);
	}

	@Override
	public void packetSent(NIOSocket nioSocket, Object tag) {
		mDelegate.packetSent(nioSocket, tag);
	}
}
