// Stand-in for Facebook SDK 3's Session (not served). Sign-in is not rebuilt: the session holds
// the access token and expiry that a run gives it, as a signed-in player's session would.
package com.facebook;

import android.content.Context;

import java.util.Date;

public class Session {
	private static Session sActiveSession;
	private String mAccessToken;
	private Date mExpirationDate = new Date(0);

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public void setAccessToken(String accessToken, Date expirationDate) {
		mAccessToken = accessToken;
		mExpirationDate = expirationDate;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public Date getExpirationDate() {
		return mExpirationDate;
	}
}
