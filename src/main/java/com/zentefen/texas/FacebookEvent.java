/*
 * A static bridge to the Facebook App Events logger. setAppEventsLogger must run first to create
 * the shared logger. After that, logEvent maps three fixed names to the SDK's standard event
 * constants and passes any other name through. logPurchase reports an amount and currency, and
 * logInitiatedCheckout reads its fields from a positional string array.
 */
package com.zentefen.texas;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookEvent {
	/**
	 * Shared by every method and null until setAppEventsLogger runs; logEvent and logPurchase do
	 * nothing while it is null.
	 */
	static AppEventsLogger appEventsLogger = null;
	
	public static void logEvent(String evtName) {
		if (appEventsLogger != null) {
			if (evtName.equals( "FBAppEventNameCompletedRegistration" )) {
				appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
			} else if (evtName.equals( "FBAppEventNameInitiatedCheckout" )) {
				appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);
			} else if (evtName.equals( "FBAppEventNamePurchased" )) {
				appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED);
			} else {
				appEventsLogger.logEvent(evtName);
			}
		}
	}
	
	public static void logInitiatedCheckout(Object data) {
		// The data must be a String[] of at least 11 entries. Index 2 is the content type, 4 the
		// item ID, 9 the currency code, and 10 a price string that Double.parseDouble must accept.
		// Shorter arrays log nothing.
		String[] dataArray = (String[])data;
		if (dataArray.length > 10) {
			String type = dataArray[2];
			String itemID = dataArray[4];
			String priceCurrency = dataArray[9];
			double price = Double.parseDouble(dataArray[10]);
			
			Bundle params = new Bundle();
			params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, type);
			params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemID);
			params.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
			params.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "1");
			params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, priceCurrency);
			appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, price, params);
		}
	}
	
	public static void logPurchase(String amount, String currency) {
		if (appEventsLogger != null && !currency.equals("")) {
			// The amount goes through Double and then BigDecimal, so "4.99" is logged as 4.99. The
			// currency must be a code that Currency.getInstance recognises, and an empty currency
			// skips logging.
			appEventsLogger.logPurchase(BigDecimal.valueOf(Double.valueOf(amount)), Currency.getInstance(currency));
		}
	}
	
	public static void setAppEventsLogger(Context context) {
		appEventsLogger = AppEventsLogger.newLogger(context);
	}
}
