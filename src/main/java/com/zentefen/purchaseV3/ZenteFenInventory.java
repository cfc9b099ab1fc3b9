/*
 * Holds one query's results in two maps keyed by SKU, one of product details and one of owned
 * purchases; the maps are package-private, so classes in the same package can fill them.
 */
package com.zentefen.purchaseV3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The products' details and the owned purchases that one query found. */
public class ZenteFenInventory {
	final Map<String, ZenteFenSkuDetails> mSkuMap = new HashMap<String, ZenteFenSkuDetails>();
	final Map<String, ZenteFenPurchase> mPurchaseMap = new HashMap<String, ZenteFenPurchase>();

	public ZenteFenSkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	/**
	 * Copies the values into a new list, so changing the list leaves the map alone; the order
	 * follows the HashMap, not the order of purchase.
	 */
	public List<ZenteFenPurchase> getAllPurchases() {
		return new ArrayList<ZenteFenPurchase>(mPurchaseMap.values());
	}
}
