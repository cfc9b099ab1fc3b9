/*
 * Parses one purchase's JSON into order ID, SKU and token, and keeps the raw JSON and the
 * signature as given. SKU and token stay settable, so an empty purchase can be filled in later.
 */
package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it; an empty JSON text gives an empty purchase
 * whose SKU and token are set afterwards.
 */
public class ZenteFenPurchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private String mOrderId;
	private String mSku;
	private String mToken;

	public ZenteFenPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// An empty string becomes "{}" so JSONObject does not throw; every optString below then
		// yields "", which gives an empty purchase.
		JSONObject o = new JSONObject(jsonPurchaseInfo.length() == 0 ? "{}" : jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		// Takes the "token" key first and falls back to "purchaseToken"; if neither is present the
		// token is "".
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public void setSku(String sku) {
		mSku = sku;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
