// Stand-in for Google Play's in-app billing service v3 (Robolectric host only), installed only by a
// test's or a run's own call. It answers unpaid — a buy ends as cancelled by the user and no
// purchases are held — unless that call tells it to pay.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private final Application app;
	private final boolean pays;
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private Intent lastBuyResult;

	private PlayBillingStandIn(Application app, boolean pays) {
		this.app = app;
		this.pays = pays;
	}

	public static PlayBillingStandIn install(Application app, boolean pays) {
		PlayBillingStandIn service = new PlayBillingStandIn(app, pays);
		bind(app, "com.android.vending.billing.InAppBillingService.BIND", service);
		return service;
	}

	static void bind(Application app, String action, android.os.IBinder service) {
		Intent intent = new Intent(action).setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = action;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", action), service);
	}

	/** Holds a purchase of the SKU, as a bought but unconsumed one; only when paying. */
	public synchronized String[] own(String sku, String payload) {
		if (!pays)
			return null;
		int n = owned.size() + 1;
		try {
			String json = new JSONObject().put("orderId", "GPA." + n).put("packageName", app.getPackageName()).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", payload)
					.put("purchaseToken", "token-" + sku + "-" + n).toString();
			String[] purchase = { json, "signature-" + n, "token-" + sku + "-" + n };
			owned.put(purchase[2], purchase);
			return purchase;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the buy page hands back for the last paid buy. */
	public synchronized Intent lastBuyResult() {
		return lastBuyResult;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always answers 0, whatever the version or type, while the real service answers 3 when
		// billing is unavailable.
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		// Every SKU asked for gets the same fixed price, while the real service leaves out SKUs it
		// does not know.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			details.add(String.format("{\"productId\":\"%s\",\"type\":\"inapp\",\"price\":\"NT$30\",\"price_amount_micros\":30000000,"
					+ "\"price_currency_code\":\"TWD\"}", sku));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		// Holds the purchase as soon as the buy intent is asked for, and buys an owned SKU again,
		// while the real service answers 7 for a SKU already owned.
		String[] purchase = own(sku, developerPayload);
		if (purchase == null) {
			answer.putInt("RESPONSE_CODE", 1);
			return answer;
		}
		lastBuyResult = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0])
				.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		// Gives no INAPP_PURCHASE_ITEM_LIST and no continuation token, unlike the real service.
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
