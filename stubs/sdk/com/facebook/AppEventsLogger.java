// Stand-in for Facebook SDK 3's AppEventsLogger (not served): each event goes to the Android log
// under the tag AppEventsLogger instead of Facebook's servers.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		Log.i(TAG, eventName);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		Log.i(TAG, eventName + " " + valueToSum + " " + parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Log.i(TAG, AppEventsConstants.EVENT_NAME_PURCHASED + " " + purchaseAmount + " " + currency.getCurrencyCode());
	}
}
