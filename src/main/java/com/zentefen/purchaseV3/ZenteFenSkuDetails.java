/*
 * Reads one product's JSON into SKU, display price, micro-unit amount and currency code, and keeps
 * each as a string.
 */
package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/** One product's details as the billing service reports them. */
public class ZenteFenSkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mAmountMicro;
	private final String mCurrency;

	public ZenteFenSkuDetails(String jsonSkuDetails) throws JSONException {
		// Unlike ZenteFenPurchase, empty text is not turned into "{}", so it makes JSONObject
		// throw JSONException; a missing key only yields "".
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mAmountMicro = o.optString("price_amount_micros");
		mCurrency = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getAmountMicro() {
		return mAmountMicro;
	}

	public String getCurrency() {
		return mCurrency;
	}
}
