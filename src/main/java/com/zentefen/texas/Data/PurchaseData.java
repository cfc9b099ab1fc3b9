/*
 * Declares one static native method that maps a SKU string to a string.
 */
package com.zentefen.texas.Data;

public class PurchaseData {
	public static native String getItemNameBySku(String strSku);
}
