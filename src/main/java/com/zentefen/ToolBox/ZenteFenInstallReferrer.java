package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps the referrer it is given.
 */
public class ZenteFenInstallReferrer extends BroadcastReceiver {
	private static final String SP_NAME = "ZenteFenInstallReferrer";
	private static final String SP_KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			// commit writes synchronously, so the value is stored before onReceive returns. A
			// later referrer overwrites the earlier one.
			context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(SP_KEY_REFERRER, referrer).commit();
		}
	}

	/** The kept referrer's key=value pairs, each key and value URL-decoded. */
	public static HashMap<String, String> getInstallReferrerValues(Context context) {
		HashMap<String, String> values = new HashMap<String, String>();
		// With no stored referrer the map comes back empty.
		String referrer = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(SP_KEY_REFERRER, "");
		for (String pair : referrer.split("&")) {
			int index = pair.indexOf('=');
			// Pairs with no '=' or with an empty key are skipped; "a=" keeps key a with value "".
			if (index <= 0)
				continue;
			// A pair that fails to decode is dropped. A repeated key keeps its last value.
			try {
				values.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			} catch (Exception e) {
			}
		}
		return values;
	}
}
