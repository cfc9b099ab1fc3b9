package com.zentefen.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

/**
 * What the purchase page hears of billing v2. The callbacks come on the given handler's thread;
 * the buy page that the service hands back opens over the given activity.
 */
public abstract class ZenteFenPurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public ZenteFenPurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onPurchaseStateChange(String signedData, String signature);

	public abstract void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
			ZenteFenPurchaseConsts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
			ZenteFenPurchaseConsts.ResponseCode responseCode);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// If the page cannot be started, nothing is reported to the observer.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
		}
	}

	void post(Runnable r) {
		// Runnables posted here run on the handler's looper thread.
		mHandler.post(r);
	}
}
