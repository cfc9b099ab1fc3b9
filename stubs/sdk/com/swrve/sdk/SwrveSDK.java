// Stand-in for the Swrve SDK (not served): set-up and in-app purchases go to the Android log
// under the tag SwrveSDK instead of Swrve's servers.
package com.swrve.sdk;

import android.app.Application;
import android.util.Log;

public class SwrveSDK {
	private static final String TAG = "SwrveSDK";

	public static void createInstance(Application application, int appId, String apiKey) {
		Log.i(TAG, "createInstance " + appId + " " + apiKey);
	}

	public static void iap(int quantity, String productId, double productPrice, String currency) {
		Log.i(TAG, "iap " + quantity + " " + productId + " " + productPrice + " " + currency);
	}
}
