// Stand-in for PayPal MECL (not served): a payment service that is not rebuilt, so it never has a
// device reference token to give.
package com.paypal.android.MECL;

import android.content.Context;

public class PayPal {
	private static final PayPal sInstance = new PayPal();
	private String mLanguage;

	public static PayPal fetchDeviceReferenceTokenWithAppID(Context context, String appId, int server, PayPalListener listener) {
		listener.couldNotFetchDeviceReferenceToken();
		return sInstance;
	}

	public static PayPal getInstance() {
		return sInstance;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}
}
