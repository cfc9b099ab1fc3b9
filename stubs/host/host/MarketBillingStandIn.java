// Stand-in for Google Play's market billing service v2 (Robolectric host only), installed only by a
// test's or a run's own call. It answers unpaid (the request's response code is
// RESULT_USER_CANCELED) unless that call tells it to pay; then the purchase is notified and its
// state is broadcast with signed data and a signature, as the market does.
package host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
	private final Application app;
	private final boolean pays;
	private final Handler main = new Handler(Looper.getMainLooper());
	private long requestId = 0;
	private String itemId, payload;

	private MarketBillingStandIn(Application app, boolean pays) {
		this.app = app;
		this.pays = pays;
	}

	public static MarketBillingStandIn install(Application app, boolean pays) {
		MarketBillingStandIn service = new MarketBillingStandIn(app, pays);
		PlayBillingStandIn.bind(app, "com.android.vending.billing.MarketBillingService.BIND", service);
		return service;
	}

	private void broadcast(Intent intent) {
		main.post(() -> app.sendBroadcast(intent.setPackage(app.getPackageName())));
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putLong("REQUEST_ID", ++requestId);
		String method = request.getString("BILLING_REQUEST");
		if ("REQUEST_PURCHASE".equals(method)) {
			itemId = request.getString("ITEM_ID");
			payload = request.getString("DEVELOPER_PAYLOAD");
			answer.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(app, 0, new Intent("com.android.vending.billing.BUY"), PendingIntent.FLAG_IMMUTABLE));
			broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", pays ? 0 : 1));
			if (pays)
				broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "notify-" + requestId));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			try {
				JSONObject order = new JSONObject().put("notificationId", request.getStringArray("NOTIFY_IDS")[0]).put("orderId", "order-" + requestId)
						.put("packageName", app.getPackageName()).put("productId", itemId).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("developerPayload", payload);
				// The signature below is a fixed text, unlike the market, which signs the signed
				// data with the app's key.
				String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", new JSONArray().put(order)).toString();
				broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
						.putExtra("inapp_signature", "market-signature"));
			} catch (JSONException e) {
				answer.putInt("RESPONSE_CODE", 6);
			}
		}
		return answer;
	}
}
