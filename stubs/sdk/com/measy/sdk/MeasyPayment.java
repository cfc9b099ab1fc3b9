// Stand-in for the MEASY carrier-billing service (not served): a billing service that is not
// rebuilt. It answers unpaid, with an error text, unless a test's own call to setPaysForTest says
// it pays.
package com.measy.sdk;

import android.content.Context;

public class MeasyPayment {
	public interface Callback {
		void onResult(boolean paid, String errorMessage);
	}

	private static boolean sPays = false;

	public static void setPaysForTest(boolean pays) {
		sPays = pays;
	}

	public static void pay(Context context, String account, String serviceCode, String trxNo, String productName,
			String appKey, int production, double price, Callback callback) {
		if (sPays) {
			callback.onResult(true, null);
		} else {
			callback.onResult(false, "carrier billing unavailable");
		}
	}
}
