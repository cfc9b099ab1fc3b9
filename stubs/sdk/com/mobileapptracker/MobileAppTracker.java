// Stand-in for MobileAppTracker (not served): measured actions go to the Android log under the tag
// MobileAppTracker instead of the tracker's servers.
package com.mobileapptracker;

import android.util.Log;

import java.util.List;

public class MobileAppTracker {
	private static final MobileAppTracker sInstance = new MobileAppTracker();

	public static MobileAppTracker getInstance() {
		return sInstance;
	}

	public void measureAction(String eventName, List<MATEventItem> eventItems, double revenue, String currency,
			String refId, String inAppPurchaseData, String inAppSignature) {
		StringBuilder items = new StringBuilder();
		for (MATEventItem item : eventItems) {
			items.append(item.item).append('x').append(item.quantity).append(' ');
		}
		Log.i("MobileAppTracker", eventName + " " + items + revenue + " " + currency + " " + refId);
	}
}
