package com.zentefen.purchase;

import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hands the billing service's answers to the registered observer. */
public class ZenteFenPurchaseResponseHandler {
	/**
	 * Holds a single observer; register replaces any earlier one.
	 */
	private static ZenteFenPurchaseObserver sObserver;

	public static synchronized void register(ZenteFenPurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(ZenteFenPurchaseObserver observer) {
		// Only the current observer can unregister itself, so a late unregister from an old page
		// keeps the new one.
		if (sObserver == observer)
			sObserver = null;
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sObserver != null)
			sObserver.startBuyPageActivity(pendingIntent, intent);
	}

	static synchronized void responseCodeReceived(final ZenteFenBillingService.RequestPurchase request,
			final ZenteFenPurchaseConsts.ResponseCode responseCode) {
		// Captured under the lock, so the posted callback reaches the observer registered now,
		// even if it unregisters before the callback runs.
		final ZenteFenPurchaseObserver observer = sObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	/** The signed data is the market's JSON object with an "orders" array. */
	static synchronized void purchaseResponse(final String signedData, final String signature) {
		final ZenteFenPurchaseObserver observer = sObserver;
		// With no observer registered, the purchase broadcast is lost.
		if (observer == null)
			return;
		observer.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
					// Without an "orders" array there are no per-order calls, but the raw data is
					// still delivered below.
					for (int i = 0; orders != null && i < orders.length(); ++i) {
						JSONObject order = orders.getJSONObject(i);
						// Quantity is always 1. developerPayload is null when absent.
						observer.onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState.valueOf(order.optInt("purchaseState")),
								order.optString("productId"), 1, order.optLong("purchaseTime"), order.optString("developerPayload", null));
					}
				} catch (JSONException e) {
				}
				// Runs even after a JSON error, so the signed data and signature always reach the
				// observer.
				observer.onPurchaseStateChange(signedData, signature);
			}
		});
	}
}
