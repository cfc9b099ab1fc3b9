/*
 * Declares only static native methods, implemented in native code through JNI. Java uses them to
 * pass key/value data, session keys, notification messages, a money amount and phone, date and
 * country strings, and to read account, login flag and session key values.
 */
package com.zentefen.texas.Data;

public class ProfileData {
	public static native void processKeyValue(int iKey, String sValue);
	public static native String getAccount();
	public static native int getLoginFlag();
	public static native void postNotificationMessage(String message);
	public static native void postNotificationMessageWithValue(String message, String value);
	public static native void setTMoney(long n);
	public static native String getSessionKey();
	public static native String getFaceBookOldSessionKey();
	public static native void setSessionKey(String session_key_str);
	public static native void goQuickPlay();
	public static native void getVerifySMS(String strPhoneNumber);
	public static native void datePickerChange(String strDate);
	public static native void countryChange(String strCountry);
}
