/*
 * Wraps AppsFlyer tracking calls: start sets the dev key and then sends tracking with the shared
 * game instance's context, and the other methods set the customer user id, log events, and forward
 * activity pause and resume. Each body catches Exception and drops it, so a tracking failure is
 * not passed on to the caller.
 */
package com.sylelor;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class GSAppsFlyer 
{
    private static void start(String devKey)
    {
    	try {
	    	AppsFlyerLib.setAppsFlyerKey(devKey);
	    	AppsFlyerLib.sendTracking(GSGameInstance.getSharedInstance().getContext());
    	} catch (Exception e) {}
    }
    
    private static void setCustomUserID(String userID)
    {
    	try {
    		AppsFlyerLib.setCustomerUserId(userID);
    	} catch (Exception e) {}
    }
    
    private static void logEvent(String eventName, String[] key, String[] value)
    {
    	try {
	    	Map<String, Object> eventsValueMap = new HashMap<String, Object>();
			// Keys and values are paired by index, so value must be at least as long as key;
			// otherwise the out-of-range read is caught and the event is not sent. A repeated key
			// keeps its last value.
			for(int i = 0; i < key.length; i++) {
				eventsValueMap.put(key[i], value[i]);
		    }
			
			AppsFlyerLib.trackEvent(GSGameInstance.getSharedInstance().getContext(), eventName, eventsValueMap);	
    	} catch (Exception e) {}
    }

    private static void applicationDidEnterBackground()
    {
    	try {
	    	AppsFlyerLib.onActivityPause(GSGameInstance.getSharedInstance().getActivity());
    	} catch (Exception e) {}
    }

    private static void applicationWillEnterForeground()
    {
    	try {
		    AppsFlyerLib.onActivityResume(GSGameInstance.getSharedInstance().getActivity());
    	} catch (Exception e) {}
    }
}
