// Stand-in for MobileAppTracker's MATEventItem (not served): one purchased item.
package com.mobileapptracker;

public class MATEventItem {
	public final String item;
	public final int quantity;
	public final double unitPrice;
	public final double revenue;
	public final String attribute1, attribute2, attribute3, attribute4, attribute5;

	public MATEventItem(String item, int quantity, double unitPrice, double revenue, String attribute1,
			String attribute2, String attribute3, String attribute4, String attribute5) {
		this.item = item;
		this.quantity = quantity;
		this.unitPrice = unitPrice;
		this.revenue = revenue;
		this.attribute1 = attribute1;
		this.attribute2 = attribute2;
		this.attribute3 = attribute3;
		this.attribute4 = attribute4;
		this.attribute5 = attribute5;
	}
}
