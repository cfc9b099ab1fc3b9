// Stand-in for the maker's variant of an async HTTP client (not served): a small replacement that
// does real HTTP GETs on a background thread.
package com.loopj_gs.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpClient {
	private int mTimeout = 10000;
	private int mMaxRetries = 0;
	private volatile boolean mIsCanceled = false;

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	public void setMaxRetries(int maxRetries) {
		mMaxRetries = maxRetries;
	}

	public void setIsCanceled(boolean isCanceled) {
		mIsCanceled = isCanceled;
	}

	public boolean getIsCanceled() {
		return mIsCanceled;
	}

	public void get(final String url, final AsyncHttpResponseHandler handler) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int statusCode = 0;
				String content = null;
				Throwable error = null;
				for (int attempt = 0; attempt <= mMaxRetries && !mIsCanceled; ++attempt) {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setConnectTimeout(mTimeout);
						connection.setReadTimeout(mTimeout);
						statusCode = connection.getResponseCode();
						InputStream is = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
						content = is == null ? "" : readAll(is);
						connection.disconnect();
						if (statusCode >= 200 && statusCode < 300) {
							// Both callbacks run on this background thread, not posted back to the
							// caller's looper as loopj's handler does.
							handler.onSuccess(statusCode, content);
							return;
						}
						error = new IOException("HTTP " + statusCode);
					} catch (IOException e) {
						error = e;
					}
				}
				handler.onFailure(statusCode, error, content);
			}
		}, "AsyncHttpClient");
		thread.setDaemon(true);
		thread.start();
	}

	private static String readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) > 0) {
			baos.write(buffer, 0, n);
		}
		is.close();
		return baos.toString("UTF-8");
	}
}
