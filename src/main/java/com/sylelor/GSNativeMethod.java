package com.sylelor;

public class GSNativeMethod {
	/**
	 * Implemented in native code. Calling it before the native library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native String getNativeLocalizedString(String text);

	/** The engine's text for the given one, or the fallback when the engine gives none. */
	public static String getSafeNativeLocalizedString(String text, String fallback) {
		String localized = getNativeLocalizedString(text);
		// Both null and "" fall back, so the result is empty only when the fallback is.
		return (localized == null || localized.length() == 0) ? fallback : localized;
	}
}
