// Stand-in for the maker's variant of an async HTTP client (not served): the response callbacks.
package com.loopj_gs.android.http;

public class AsyncHttpResponseHandler {
	/** A 2xx answer, with its body. */
	public void onSuccess(int statusCode, String content) {
	}

	/** Any other answer, or no answer, after the retries; statusCode is 0 without an answer. */
	public void onFailure(int statusCode, Throwable error, String content) {
	}
}
