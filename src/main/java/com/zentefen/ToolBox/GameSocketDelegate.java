package com.zentefen.ToolBox;

import naga.NIOSocket;

/** What GameSocket tells its owner; every call comes on the socket's select thread. */
public interface GameSocketDelegate {
	void connectionOpened(NIOSocket nioSocket);

	/**
	 * nioSocket is null when connect itself failed to open the socket.
	 */
	void connectionBroken(NIOSocket nioSocket, Exception exception);

	void packetReceived(NIOSocket nioSocket, byte[] bytes);

	void packetSent(NIOSocket nioSocket, Object tag);
}
