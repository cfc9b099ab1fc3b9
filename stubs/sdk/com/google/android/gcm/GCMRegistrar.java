// Stand-in for the GCM client library (not served): no push registration happens here, so the
// registration id is "" until one is stored under "regId" in the GCM preferences.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
	}
}
