package com.zentefen.purchase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the market's billing v2 broadcasts and hands them to the billing service. */
public class ZenteFenBillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ZenteFenPurchaseConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// Carries the signed JSON and its signature.
			ZenteFenPurchaseResponseHandler.purchaseResponse(intent.getStringExtra(ZenteFenPurchaseConsts.INAPP_SIGNED_DATA),
					intent.getStringExtra(ZenteFenPurchaseConsts.INAPP_SIGNATURE));
		} else if (ZenteFenPurchaseConsts.ACTION_NOTIFY.equals(action)) {
			// The notify broadcast carries only an id; the details are fetched with
			// GET_PURCHASE_INFORMATION.
			ZenteFenBillingService.getPurchaseInformation(intent.getStringExtra(ZenteFenPurchaseConsts.NOTIFICATION_ID));
		} else if (ZenteFenPurchaseConsts.ACTION_RESPONSE_CODE.equals(action)) {
			// Missing extras default to request id -1, which matches no sent request, and to
			// RESULT_ERROR.
			ZenteFenBillingService.checkResponseCode(intent.getLongExtra(ZenteFenPurchaseConsts.INAPP_REQUEST_ID, -1),
					intent.getIntExtra(ZenteFenPurchaseConsts.INAPP_RESPONSE_CODE, ZenteFenPurchaseConsts.ResponseCode.RESULT_ERROR.ordinal()));
		}
	}
}
