package com.zentefen.ToolBox;

import android.content.Context;
import android.content.res.Configuration;

import java.net.NetworkInterface;
import java.util.Collections;

public class CodeUtility {
	/** The Wi-Fi interface's MAC address as "aa:bb:…", or null when there is none. */
	public static String getWifiMacAddress() {
		// Any exception while listing interfaces, including a null list, gives null.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only the interface named wlan0 counts, and the first match decides the result.
				if (!ni.getName().equalsIgnoreCase("wlan0"))
					continue;
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0)
					return null;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0)
						sb.append(':');
					// A negative byte still gives two digits, since %x formats a Byte as unsigned:
					// (byte) 0xAB gives "ab".
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** True on a large or extra-large screen. */
	public static boolean isPad(Context context) {
		// SCREENLAYOUT_SIZE_MASK keeps only the size bits. The sizes rise from small to xlarge, so
		// >= LARGE takes both large and xlarge.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
