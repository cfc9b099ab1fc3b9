package com.sylelor;

public class GSDeviceInfo {
	/**
	 * Empty until setNotifyID is called; a null passed there is returned as is.
	 */
	private static String sNotifyID = "";

	/** Keeps the push notification id that opened the app. */
	public static void setNotifyID(String notifyID) {
		sNotifyID = notifyID;
	}

	public static String getNotifyID() {
		return sNotifyID;
	}
}
