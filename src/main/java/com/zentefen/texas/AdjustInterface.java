/*
 * Static helpers that each build an Adjust event from an event string and send it straight to the
 * Adjust SDK. One variant adds a single callback key/value pair, and another adds a revenue amount
 * with its currency code. No state is kept between calls.
 */
package com.zentefen.texas;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class AdjustInterface {
    public static void trackEvent(String event) {
        AdjustEvent adjustEvent = new AdjustEvent(event);
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackEvent(String event, String key, String value) {
        AdjustEvent adjustEvent = new AdjustEvent(event);
        adjustEvent.addCallbackParameter(key, value);
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackRevenue(String event, double revenue, String currency) {
        AdjustEvent adjustEvent = new AdjustEvent(event);
        adjustEvent.setRevenue(revenue, currency);
        Adjust.trackEvent(adjustEvent);
    }
}
