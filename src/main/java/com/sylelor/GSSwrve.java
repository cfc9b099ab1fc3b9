package com.sylelor;

import android.app.Application;

import com.swrve.sdk.SwrveSDK;

public class GSSwrve {
	private static final int SWRVE_APP_ID = 0;
	private static final String SWRVE_API_KEY = "YOUR_SWRVE_API_KEY";
	private static final int SWRVE_SANDBOX_APP_ID = 1;
	private static final String SWRVE_SANDBOX_API_KEY = "YOUR_SWRVE_SANDBOX_API_KEY";

	public static void onSetup(Application application) {
		// GSBuildConfig.IS_SWRVE_SANDBOX picks the sandbox app id and key over the live ones.
		if (GSBuildConfig.IS_SWRVE_SANDBOX)
			SwrveSDK.createInstance(application, SWRVE_SANDBOX_APP_ID, SWRVE_SANDBOX_API_KEY);
		else
			SwrveSDK.createInstance(application, SWRVE_APP_ID, SWRVE_API_KEY);
	}

	public static void trackIAP(String sku, double revenue, String currency) {
		// Each call is recorded as a quantity of one.
		SwrveSDK.iap(1, sku, revenue, currency);
	}
}
