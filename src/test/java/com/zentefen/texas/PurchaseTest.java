/*
 * Tests the purchase web page: the JSON commands the page sends through its JavaScript interface,
 * buying through Google Play billing v3 or v2 via the installed PlayBillingStandIn or
 * MarketBillingStandIn, and MeasyPayment. start() clears the Engine log, launches the activity,
 * lets the billing threads answer, then shows the purchase view. js() delivers a command by
 * invoking runOnAndroidJavaScript on the "zentefen" interface and settles again. Billing helpers
 * are installed before start() in every test that uses them; results are read from dialogs, stored
 * purchase data, Engine calls and log tags.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.measy.sdk.MeasyPayment;

import host.Engine;
import host.GameHost;
import host.MarketBillingStandIn;
import host.PlayBillingStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;

/** The purchase page: its JavaScript commands, Google Play billing v3 and v2, and MEASY. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private GameActivity activity;
	private WebView bill;

	private void start() {
		// Cleared before launch rather than after, so calls made during startup, such as the
		// report of an old purchase, stay visible to the waits.
		Engine.clear();
		activity = GameHost.startFromLauncher();
		settle();
		// Zero margins and a show message give the purchase page a WebView to take commands.
		GameInstance.postMessage(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS.ordinal(), 0, 0, new float[4]);
		GameInstance.postMessage(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY.ordinal(), 0, 0, null);
		GameHost.idle();
		bill = GameActivityTest.webViewOf(GameActivity.mPurchaseLayout);
	}

	@After
	public void tearDown() {
		// Resets the payment switch so the next test starts unpaid.
		MeasyPayment.setPaysForTest(false);
	}

	/** Runs the main looper while the billing threads answer. */
	private static void settle() {
		// Fifteen rounds of an idle plus a 40 ms sleep, roughly 0.6 s, give work on other threads
		// time to post back to the main looper.
		for (int i = 0; i < 15; ++i) {
			GameHost.idle();
			try { Thread.sleep(40); } catch (InterruptedException e) { }
		}
	}

	/** The page calls window.zentefen.runOnAndroidJavaScript. */
	private void js(String json) throws Exception {
		Object page = shadowOf(bill).getJavascriptInterface("zentefen");
		// Looked up by reflection and made accessible so the call works whatever the method's
		// visibility.
		Method run = page.getClass().getDeclaredMethod("runOnAndroidJavaScript", String.class);
		run.setAccessible(true);
		run.invoke(page, json);
		settle();
	}

	private String lastDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown in this test.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * A v3-style buy of chips_100 with payload pay-1 and placeholder return and fail addresses.
	 */
	private static final String BUY = "{\"cmd\":\"android_payment\",\"ret_url\":\"r\",\"fail_url\":\"f\",\"productId\":\"chips_100\",\"payload\":\"pay-1\"}";

	@Test
	public void javaScriptCommandsReachTheirEnds() throws Exception {
		start();
		js("{\"cmd\":\"browser\",\"url\":\"http://pay.example/go?x=1\"}");
		// The browser command loads the given URL with PSKEY and rand parameters appended after an
		// '&'.
		assertTrue(shadowOf(bill).getLastLoadedUrl().startsWith("http://pay.example/go?x=1&PSKEY=&rand="));
		// " 500 " is trimmed to 500 and reaches the engine as the money value, followed by the
		// success notification and a socket log line.
		js("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 500 \"}");
		Engine.waitFor("ProfileData.setTMoney(500)", 2000);
		Engine.waitFor("ProfileData.postNotificationMessage(NotifyPurchaseSuccess)", 2000);
		Engine.waitFor("logSendSocketString(login_info_update afterbill 12)", 2000);
		js("{\"cmd\":\"set_gmoney\",\"gmoney\":\"lots\"}");
		// A value that is not a number only writes a DebugLog entry; entry 0 is read, so nothing
		// may log under that tag before it.
		assertTrue(ShadowLog.getLogsForTag("DebugLog").get(0).msg.contains("setmoney = lots"));
		js("{\"cmd\":\"smsapp\",\"body\":\"BUY\",\"phone\":\"5566\"}");
		// The smsapp command starts an smsto: intent to the given number, with the body in
		// sms_body.
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("smsto:5566", sms.getDataString());
		assertEquals("BUY", sms.getStringExtra("sms_body"));
		GameInstance.getSharedInstance().savePurchaseData("stored");
		js("{\"cmd\":\"del_purchase\"}");
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());
		js("{\"cmd\":\"request_drt\",\"return\":\"http://pay.example/drt?\"}");
		// The drt page loads after a delay, so the looper clock is moved forward 600 ms before
		// checking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(shadowOf(bill).getLastLoadedUrl().startsWith("http://pay.example/drt?drt=&go2Android=com.pelnedor.android.aeriapoker&PSKEY="));
		js("{\"cmd\":\"go_play\"}");
		Engine.waitFor("GameInstance.setNeedRefreshLobby(2)", 2000);
		Engine.waitFor("ProfileData.goQuickPlay", 2000);

		// A URL starting with the package name and "/cb/" is intercepted, and the page goes back
		// to the site's main address.
		shadowOf(bill).getWebViewClient().shouldOverrideUrlLoading(bill, "com.pelnedor.android.aeriapoker/cb/done.php?ok=1");
		assertTrue(shadowOf(bill).getLastLoadedUrl().startsWith("http://www.poker-host.example/"));
	}

	@Test
	public void popUpAndTeachWindowsOpenAndTheBackKeyClosesThem() {
		start();
		int children = GameActivity.mPurchaseLayout.getChildCount();
		// onCreateWindow needs a Message carrying a WebViewTransport; the pop-up adds one child to
		// the layout, and Back removes it again.
		Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, bill.new WebViewTransport());
		shadowOf(bill).getWebChromeClient().onCreateWindow(bill, false, true, resultMsg);
		assertEquals(children + 1, GameActivity.mPurchaseLayout.getChildCount());
		bill.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		GameHost.idle();
		assertEquals(children, GameActivity.mPurchaseLayout.getChildCount());

		GameInstance.postMessage(GameInstance.ZenteFenMessages.PURCHASE_OPEN_TEACHWINDOW.ordinal(), 0, 0, null);
		GameHost.idle();
		assertEquals(children + 1, GameActivity.mPurchaseLayout.getChildCount());
		// The teach window is a container wrapping its WebView, so its first child is unwrapped
		// before searching.
		WebView teach = GameActivityTest.webViewOf((android.view.ViewGroup) ((android.view.ViewGroup) GameActivity.mPurchaseLayout
				.getChildAt(children)).getChildAt(0));
		assertTrue(shadowOf(teach).getLastLoadedUrl().startsWith("http://www.help-host.example/app/bill_explanation/help_index.php?game=19"));
		bill.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		GameHost.idle();
		assertEquals(children, GameActivity.mPurchaseLayout.getChildCount());
	}

	@Test
	public void withoutAnyBillingServiceNothingIsBought() throws Exception {
		start();
		js(BUY);
		// With no billing service bound, a buy shows no dialog and stores nothing.
		assertNull(lastDialog());
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());
	}

	@Test
	public void unpaidV3BuyIsCancelledAndAStoredPurchaseBlocksTheNext() throws Exception {
		// false makes the billing helper refuse payment, which ends in the cancel dialog.
		PlayBillingStandIn.install(RuntimeEnvironment.getApplication(), false);
		start();
		js(BUY);
		assertEquals(activity.getString(com.pelnedor.android.aeriapoker.R.string.zentefen_purchase_google_cancel), lastDialog());
		GameInstance.getSharedInstance().savePurchaseData("signedData=old");
		// Stored purchase data blocks a new buy with the unfinished-purchase dialog.
		js(BUY);
		assertEquals(activity.getString(com.pelnedor.android.aeriapoker.R.string.zentefen_purchase_has_unfinished), lastDialog());
	}

	@Test
	public void paidV3BuyIsStoredMeasuredAndConsumed() throws Exception {
		PlayBillingStandIn play = PlayBillingStandIn.install(RuntimeEnvironment.getApplication(), true);
		// own returns the purchase fields; index 2 is the token used by the consume command below.
		String[] old = play.own("chips_50", "old");
		start();
		// Launching with an owned purchase reports it to the engine together with the data needed
		// to consume it.
		Engine.waitFor("NotifyHaveOldPurchase, iapp_bill_consume [[\"{\\\"orderId\\\":\\\"GPA.1\\\"", 2000);

		// Both product ids are answered with the currency and price the helper gives every
		// product.
		GameInstance.postMessage(GameInstance.ZenteFenMessages.PURCHASE_SKUDETAIL_REQUEST.ordinal(), 0, 0, new String[] { "chips_100", "chips_500" });
		settle();
		Engine.waitFor("NotifySkuDetailFinish, chips_100/TWD/30000000/NT$30 chips_500/TWD/30000000/NT$30)", 2000);

		js(BUY);
		// Delivers the buy result the helper recorded as a RESULT_OK activity result, as the store
		// screen would.
		shadowOf(activity).callOnActivityResult(53551106, Activity.RESULT_OK, play.lastBuyResult());
		settle();
		Engine.waitFor("NotifyPurchaseFinish, iapp_bill_consume", 2000);
		Engine.waitFor("NotifyPurchaseOrderId, GPA.2", 2000);
		// The stored data is the URL-encoded signed purchase JSON for order GPA.2.
		assertTrue(GameInstance.getSharedInstance().loadPurchaseData().startsWith("signedData=%7B%22orderId%22%3A%22GPA.2"));
		assertTrue(ShadowLog.getLogsForTag("MobileAppTracker").get(0).msg.startsWith("purchase chips_100x1 30.0 TWD GPA.2"));

		js("{\"cmd\":\"consume_purchase\",\"token\":\"" + old[2] + "\",\"productId\":\"chips_50\"}");
		Engine.waitFor("ProfileData.postNotificationMessage(NotifyConsumeFinish)", 2000);
		Engine.clear();
		// Consume requests arrive as a JSON array of [token, productId] pairs; finishing the
		// consume also clears the stored purchase data.
		GameInstance.postMessage(GameInstance.ZenteFenMessages.PURCHASE_TRY_TO_CONSUME.ordinal(), 0, 0, "[[\"token-chips_100-2\", \"chips_100\"]]");
		settle();
		Engine.waitFor("ProfileData.postNotificationMessage(NotifyConsumeFinish)", 2000);
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());
		assertEquals("iap 1 chips_100 30.0 TWD", ShadowLog.getLogsForTag("SwrveSDK").get(1).msg);
	}

	@Test
	public void twoOldPurchasesAreConsumedTogetherAndBothReported() throws Exception {
		PlayBillingStandIn play = PlayBillingStandIn.install(RuntimeEnvironment.getApplication(), true);
		String[] first = play.own("chips_50", "a"), second = play.own("chips_100", "b");
		// Clears the shared inventory so this launch does not start from one left by an earlier
		// test.
		PurchaseLayout.mZenteFenInventory = null;
		start();
		Engine.clear();
		GameInstance.postMessage(GameInstance.ZenteFenMessages.PURCHASE_TRY_TO_CONSUME.ordinal(), 0, 0,
				"[[\"" + first[2] + "\", \"chips_50\"], [\"" + second[2] + "\", \"chips_100\"]]");
		settle();
		// Both pairs are consumed and reported; a Set is compared because the order of the log
		// lines is not fixed.
		assertEquals(2, Engine.count("NotifyConsumeFinish"));
		assertEquals(java.util.Set.of("iap 1 chips_50 30.0 TWD", "iap 1 chips_100 30.0 TWD"), ShadowLog.getLogsForTag("SwrveSDK").stream()
				.map(l -> l.msg).filter(m -> m.startsWith("iap")).collect(java.util.stream.Collectors.toSet()));
	}

	@Test
	public void v2BuysWhenV3IsUnavailable() throws Exception {
		// With only v2 installed and unpaid, the buy ends in the same cancel dialog that v3 shows.
		MarketBillingStandIn.install(RuntimeEnvironment.getApplication(), false);
		start();
		js(BUY);
		assertEquals(activity.getString(com.pelnedor.android.aeriapoker.R.string.zentefen_purchase_google_cancel), lastDialog());
	}

	@Test
	public void paidV2PurchaseIsStoredForThePayloadAddress() throws Exception {
		MarketBillingStandIn.install(RuntimeEnvironment.getApplication(), true);
		start();
		// A payload made of "19G" followed by a URL makes the stored data that URL with the
		// URL-encoded signedData and the signature appended, and no dialog appears.
		js("{\"cmd\":\"android_payment\",\"ret_url\":\"r\",\"fail_url\":\"f\",\"productId\":\"chips_100\",\"payload\":\"19Ghttp://pay.example/ok\"}");
		String stored = GameInstance.getSharedInstance().loadPurchaseData();
		assertNotNull(stored);
		assertTrue(stored, stored.startsWith("http://pay.example/ok?signedData=%7B%22nonce%22"));
		assertTrue(stored.endsWith("&signature=market-signature"));
		assertNull(lastDialog());
	}

	@Test
	public void measyPaymentLoadsTheReturnAddressWithItsOutcome() throws Exception {
		start();
		String pay = "{\"cmd\":\"measy_payment\",\"trxNo\":\"T1\",\"productName\":\"chips\",\"return_url\":\"http://pay.example/measy?t=1\","
				+ "\"appKey\":\"k\",\"production\":0,\"price\":\"30\"}";
		js(pay);
		// An unpaid result loads the return address with an err_msg parameter appended; a paid one
		// loads it unchanged.
		assertTrue(shadowOf(bill).getLastLoadedUrl().startsWith("http://pay.example/measy?t=1&err_msg="));
		MeasyPayment.setPaysForTest(true);
		js(pay);
		assertEquals("http://pay.example/measy?t=1", shadowOf(bill).getLastLoadedUrl());
	}
}
