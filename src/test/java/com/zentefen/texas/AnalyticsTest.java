/*
 * Checks that the game's analytics calls reach the third-party SDKs. Adjust events are caught by
 * swapping in a package handler that records packages. Facebook app events and AppsFlyer calls are
 * read back from Robolectric's log under each SDK's tag. The like button's toggle is checked
 * through the engine calls it makes. Each test starts the game from the launcher first.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ResponseData;
import com.adjust.sdk.SessionParameters;
import com.sylelor.GSAppsFlyer;
import com.sylelor.GSFacebookLikeButton;

import host.Engine;
import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Adjust, Facebook events and like button, and AppsFlyer, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * Collects the log messages for one tag, in the order they were logged.
	 */
	private static List<String> messages(String tag) {
		List<String> list = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			list.add(item.msg);
		return list;
	}

	/** Keeps the packages that the started Adjust SDK would send. */
	private static final class Packages implements IPackageHandler {
		/**
		 * Holds the packages Adjust queued, guarded by this object's monitor, since addPackage and
		 * events are both synchronized.
		 */
		final List<ActivityPackage> added = new ArrayList<>();
		/**
		 * The other handler methods do nothing, so no package is ever sent.
		 */
		public void init(IActivityHandler a, Context c, boolean s) { }
		/**
		 * notifyAll wakes a waiting events() call when a package arrives.
		 */
		public synchronized void addPackage(ActivityPackage p) { added.add(p); notifyAll(); }
		public void sendFirstPackage() { }
		public void sendNextPackage(ResponseData r) { }
		public void closeFirstPackage(ResponseData r, ActivityPackage p) { }
		public void pauseSending() { }
		public void resumeSending() { }
		public void updatePackages(SessionParameters s) { }
		public void teardown(boolean d) { }

		synchronized List<ActivityPackage> events(int count) throws InterruptedException {
			List<ActivityPackage> events = new ArrayList<>();
			// Checks, then waits up to 200 ms, at most 50 times (about 10 s), and stops early once
			// count events exist. wait releases the lock so addPackage can add packages; on
			// timeout the events found so far are returned.
			for (int tries = 0; tries < 50; ++tries, wait(200)) {
				events.clear();
				for (ActivityPackage p : added)
					if (p.getActivityKind() == ActivityKind.EVENT)
						events.add(p);
				if (events.size() >= count)
					break;
			}
			return events;
		}
	}

	@Test
	public void adjustEventsReachTheStartedSdk() throws Exception {
		Packages packages = new Packages();
		// Adjust must use the recording handler before the activity starts it.
		AdjustFactory.setPackageHandler(packages);
		// Clears Adjust's static default instance by reflection, so onCreate builds a new one that
		// uses the recording handler.
		Field instance = Adjust.class.getDeclaredField("defaultInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		try {
			GameHost.startFromLauncher();
			AdjustInterface.trackEvent("abc123");
			AdjustInterface.trackEvent("def456", "table", "7");
			AdjustInterface.trackRevenue("ghi789", 1.5, "EUR");
			List<ActivityPackage> events = packages.events(3);
			assertEquals(3, events.size());
			assertEquals("abc123", events.get(0).getParameters().get("event_token"));
			assertTrue(events.get(1).getParameters().get("callback_params").contains("\"table\":\"7\""));
			assertEquals("EUR", events.get(2).getParameters().get("currency"));
		} finally {
			// Clears the handler set in the factory so later tests are not affected.
			AdjustFactory.setPackageHandler(null);
		}
	}

	@Test
	public void facebookEventsAreMappedAndIncompleteOnesDropped() {
		GameHost.startFromLauncher();
		FacebookEvent.logEvent("FBAppEventNameCompletedRegistration");
		FacebookEvent.logEvent("FBAppEventNameInitiatedCheckout");
		FacebookEvent.logEvent("FBAppEventNamePurchased");
		FacebookEvent.logEvent("OpenedShop");
		// Per the assertions below, the amount comes from index 10 (30 becomes 30.0) and the
		// content ID from index 4; the two-element array logs nothing.
		FacebookEvent.logInitiatedCheckout(new String[] { "0", "1", "chips", "3", "item9", "5", "6", "7", "8", "TWD", "30" });
		FacebookEvent.logInitiatedCheckout(new String[] { "0", "1" });
		// An empty currency logs nothing, so eight calls produce six log lines.
		FacebookEvent.logPurchase("1.5", "USD");
		FacebookEvent.logPurchase("1.5", "");
		List<String> logged = messages("AppEventsLogger");
		assertEquals(6, logged.size());
		assertEquals("fb_mobile_complete_registration", logged.get(0));
		assertEquals("fb_mobile_initiated_checkout", logged.get(1));
		assertEquals("fb_mobile_purchase", logged.get(2));
		assertEquals("OpenedShop", logged.get(3));
		assertTrue(logged.get(4).startsWith("fb_mobile_initiated_checkout 30.0 "));
		assertTrue(logged.get(4).contains("fb_content_id=item9"));
		assertEquals("fb_mobile_purchase 1.5 USD", logged.get(5));
	}

	@Test
	public void appsFlyerCallsReachTheSdk() throws Exception {
		GameHost.startFromLauncher();
		Native.call(GSAppsFlyer.class, "start", "devkey");
		Native.call(GSAppsFlyer.class, "setCustomUserID", "player7");
		Native.call(GSAppsFlyer.class, "logEvent", "win", new String[] { "chips" }, new String[] { "100" });
		Native.call(GSAppsFlyer.class, "applicationDidEnterBackground");
		Native.call(GSAppsFlyer.class, "applicationWillEnterForeground");
		// Starting logs both the key and sendTracking; going to the background and back maps to
		// pause and resume.
		assertEquals(List.of("setAppsFlyerKey devkey", "sendTracking", "setCustomerUserId player7", "trackEvent win {chips=100}",
				"onActivityPause", "onActivityResume"), messages("AppsFlyerLib"));
	}

	@Test
	public void likeButtonToggleReportsTheLikedState() throws Exception {
		GameHost.startFromLauncher();
		Engine.clear();
		// Each toggle flips the liked state, which is reported to the engine as 1 and then 0.
		Native.call(GSFacebookLikeButton.class, "facebookLikeButtonToggle_");
		GameHost.idle();
		Engine.waitFor("NotifyIsFacebookLiked, 1", 2000);
		Engine.clear();
		Native.call(GSFacebookLikeButton.class, "facebookLikeButtonToggle_");
		GameHost.idle();
		Engine.waitFor("NotifyIsFacebookLiked, 0", 2000);
	}
}
