// Stand-in for Facebook SDK 3's internal Utility (not served): the helpers the like button calls.
package com.facebook.internal;

public final class Utility {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String coerceValueIfNullOrEmpty(String s, String valueIfNullOrEmpty) {
		return isNullOrEmpty(s) ? valueIfNullOrEmpty : s;
	}

	public static <T> boolean areObjectsEqual(T a, T b) {
		return a == null ? b == null : a.equals(b);
	}
}
