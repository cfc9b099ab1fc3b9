// Stand-in for PayPal MECL's listener (not served).
package com.paypal.android.MECL;

public interface PayPalListener {
	void couldNotFetchDeviceReferenceToken();

	void receivedDeviceReferenceToken(String token);
}
