// Stand-in for Facebook SDK 3's SessionState (not served): the states the Session stand-in takes.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENING, CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED.
	 */
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
