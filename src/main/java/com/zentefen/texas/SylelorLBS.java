/*
 * Answers the engine's location questions: whether GPS or network location is enabled, and
 * latitude and longitude from the newest last-known fix among the enabled providers, or 0 when no
 * provider has a fix.
 */
package com.zentefen.texas;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's location for the engine, from the enabled providers' last known locations.
 */
public class SylelorLBS {
	private final LocationManager mLocationManager;

	public SylelorLBS(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean getLocationServicesEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Keeps the fix with the latest getTime(). For example, GPS at 1000 ms and network at 5000 ms
	 * gives the network fix. No new fix is requested.
	 */
	private Location getLastLocation() {
		Location best = null;
		for (String provider : mLocationManager.getProviders(true)) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	public double getLatitude() {
		Location location = getLastLocation();
		// 0 stands for "no fix" and can't be told apart from a real reading of 0 degrees.
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		Location location = getLastLocation();
		return location == null ? 0 : location.getLongitude();
	}
}
