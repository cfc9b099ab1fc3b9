package com.zentefen.ToolBox;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 with two alphabets: the standard one, and under map type true the URL-safe one
 * ('-' and '_' for '+' and '/'), which GameInstance uses for every stored value.
 */
public class Base64Coder {
	/**
	 * Global state: changing it switches the alphabet for every caller, including decoding values
	 * that were encoded earlier.
	 */
	private static boolean sMapType = false;

	public static void setMapType(boolean mapType) {
		sMapType = mapType;
	}

	public static String encodeString(String s) {
		// UTF-8 is used both ways, so non-ASCII text round-trips through encodeString and
		// decodeString.
		return new String(encode(s.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decodeString(String s) {
		return new String(decode(s), StandardCharsets.UTF_8);
	}

	public static char[] encode(byte[] in) {
		// Both encoders pad with '=', e.g. "a" becomes "YQ==".
		Base64.Encoder encoder = sMapType ? Base64.getUrlEncoder() : Base64.getEncoder();
		return encoder.encodeToString(in).toCharArray();
	}

	public static byte[] decode(String s) {
		Base64.Decoder decoder = sMapType ? Base64.getUrlDecoder() : Base64.getDecoder();
		// Throws IllegalArgumentException on a character outside the chosen alphabet, e.g. '+'
		// while map type is true.
		return decoder.decode(s);
	}
}
