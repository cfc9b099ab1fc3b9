// Stand-in for the AppsFlyer SDK (not served): each call goes to the Android log under the tag
// AppsFlyerLib instead of AppsFlyer's servers.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";

	public static void setAppsFlyerKey(String key) {
		Log.i(TAG, "setAppsFlyerKey " + key);
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "sendTracking");
	}

	public static void setCustomerUserId(String id) {
		Log.i(TAG, "setCustomerUserId " + id);
	}

	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
	}

	public static void onActivityPause(Activity activity) {
		Log.i(TAG, "onActivityPause");
	}

	public static void onActivityResume(Activity activity) {
		Log.i(TAG, "onActivityResume");
	}
}
