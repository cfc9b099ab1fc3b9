// Stand-in for Facebook SDK 3's Session (not served). Sign-in is not rebuilt: the session holds
// the access token and expiry that a run gives it, as a signed-in player's session would. Opening
// succeeds only with such a token; without one it reports that sign-in failed.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;
	private String mAccessToken;
	private Date mExpirationDate = new Date(0);
	private SessionState mState = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/** Opens the active session, or a new one when there is none or it is closed. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored; no sign-in screen ever shows, unlike the SDK.
		if (sActiveSession == null || sActiveSession.mState.isClosed())
			setActiveSession(new Session(activity));
		Session session = sActiveSession;
		session.mState = session.mAccessToken != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		callback.call(session, session.mState, null);
		return session;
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

	public boolean isOpened() {
		return mState.isOpened();
	}

	public void closeAndClearTokenInformation() {
		setAccessToken(null, new Date(0));
		mState = SessionState.CLOSED;
	}

	/** The sign-in screen's answer; sign-in is not rebuilt, so there is none to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
