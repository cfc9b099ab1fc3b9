package com.zentefen.ToolBox;

import android.util.Log;

public class DebugLog {
	/** Reports a message to the Android log, with the app's package and version. */
	public static void sendDebugLog(String packageName, String versionName, String message) {
		// Logged at warning level under the tag "DebugLog".
		Log.w("DebugLog", String.format("%s %s: %s", packageName, versionName, message));
	}
}
