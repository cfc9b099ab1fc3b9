package com.zentefen.purchaseV3;

/**
 * The outcome of a billing operation: a response code (0 is success; the service's codes are
 * positive, the helper's own are negative) and a message.
 */
public class ZenteFenIabResult {
	private final int mResponse;
	private final String mMessage;

	public ZenteFenIabResult(int response, String message) {
		mResponse = response;
		// A null or blank message is replaced by the code's description alone; otherwise the
		// description is appended, e.g. "Oops (response: <description>)".
		mMessage = (message == null || message.trim().length() == 0)
				? ZenteFenIabHelper.getResponseDesc(response)
				: message + " (response: " + ZenteFenIabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		// Only this one code counts as success; every other code, positive or negative, is a
		// failure.
		return mResponse == ZenteFenIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
