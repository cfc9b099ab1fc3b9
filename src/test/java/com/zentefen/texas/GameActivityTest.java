/*
 * Robolectric tests that launch GameActivity and then drive it the way the native engine does.
 * They either post numbered messages to GameInstance and idle the main looper, or call its private
 * static entry points by reflection through Native.call. Results are read back from Robolectric
 * shadows (last loaded URL, next started intent, latest dialog), from shared preferences and from
 * the Engine recorder of calls made into the engine. The layouts are read through the static
 * fields GameActivity.mWebLayout and mPurchaseLayout, so each test depends on setUp having
 * launched a fresh activity first.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.sylelor.GSDeviceInfo;

import host.Engine;
import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** GameActivity's start and messages, stored player data and the engine's queries. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * Launched again before every test; the tests use it for the files directory, system services
	 * and the shadow's record of started activities.
	 */
	private GameActivity activity;

	@Before
	public void setUp() {
		activity = GameHost.startFromLauncher();
	}

	/**
	 * Walks the children from last to first, so when a layout holds several WebViews the one added
	 * most recently, drawn on top, is returned.
	 */
	static WebView webViewOf(ViewGroup layout) {
		for (int i = layout.getChildCount() - 1; i >= 0; --i) {
			if (layout.getChildAt(i) instanceof WebView)
				return (WebView) layout.getChildAt(i);
		}
		// Only direct children are searched, which is why a WebView wrapped in a container has to
		// be unwrapped before calling this.
		return null;
	}

	/**
	 * The enum ordinal is the message code and arg2 is always 0. The idle afterwards runs the
	 * queued handler, so the caller can assert straight away; without it the message would still
	 * be waiting.
	 */
	private static void post(GameInstance.ZenteFenMessages what, int arg1, Object obj) {
		GameInstance.postMessage(what.ordinal(), arg1, 0, obj);
		GameHost.idle();
	}

	@Test
	public void entryActivityKeepsThePushIdAndOpensGameActivity() {
		// The push id travels in the "GCM_NOTIFY_ID" extra of the launch intent.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("GCM_NOTIFY_ID", "push42");
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
		// EntryActivity copies the id both into the GameInstance static and into GSDeviceInfo
		// before handing over to GameActivity.
		assertEquals("push42", GameInstance.NOTIFY_ID_STRING);
		assertEquals("push42", GSDeviceInfo.getNotifyID());
		assertEquals(GameActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		// The help pages may be written in the background, so a directory that is missing at first
		// is given time to appear.
		assertTrue(new File(activity.getFilesDir(), "html").isDirectory() || waitForHelpPages());
	}

	/**
	 * Polls up to 50 times with 100 ms sleeps, about 5 s in all. The final check runs after the
	 * loop, so a file that appears during the last sleep still counts.
	 */
	private boolean waitForHelpPages() {
		for (int i = 0; i < 50 && !new File(activity.getFilesDir(), "html/index.html").exists(); ++i)
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		return new File(activity.getFilesDir(), "html/index.html").exists();
	}

	@Test
	public void engineMessagesDriveTheWebViewAndThePurchasePage() throws Exception {
		// Before any visibility message the engine query reports the web view as hidden.
		assertFalse((Boolean) Native.call(GameInstance.class, "getWebViewIsShowing_"));
		// With arg1 set to 1, the refresh message loads the URL carried in obj.
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_REFRESH, 1, "http://news.example/today");
		// Of the four margin floats, the second (2 here) becomes the view's topMargin, as checked
		// below.
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_MARGINS, 0, new float[] { 1, 2, 3, 4 });
		// arg1 0 shows the layout with VISIBLE; arg1 1 further down hides it with GONE.
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY, 0, null);
		WebView web = webViewOf(GameActivity.mWebLayout);
		assertEquals("http://news.example/today", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, GameActivity.mWebLayout.getVisibility());
		assertEquals(2, ((RelativeLayout.LayoutParams) web.getLayoutParams()).topMargin);
		// Of the four frame ints, the third (70) becomes the layout width.
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_FRAMES, 0, new int[] { 5, 6, 70, 80 });
		assertEquals(70, web.getLayoutParams().width);
		assertTrue((Boolean) Native.call(GameInstance.class, "getWebViewIsShowing_"));
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY, 1, null);
		assertEquals(View.GONE, GameActivity.mWebLayout.getVisibility());

		// The purchase view takes its margins the same way: the second value, 10, becomes
		// topMargin.
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS, 0, new float[] { 0, 10, 0, 0 });
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY, 0, null);
		// The load-by-URL string is appended as the last query part after an '&' to the fixed bill
		// page address, which carries the game and package parameters.
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_URL, 0, "tab=1");
		WebView bill = webViewOf(GameActivity.mPurchaseLayout);
		assertTrue(shadowOf(bill).getLastLoadedUrl().startsWith("http://pay.poker-host.example/mobile/bill.php?game=19&drt=&go2Android=com.pelnedor.android.aeriapoker"));
		assertTrue(shadowOf(bill).getLastLoadedUrl().endsWith("&tab=1"));
		assertEquals(View.VISIBLE, GameActivity.mPurchaseLayout.getVisibility());
		assertEquals(10, ((RelativeLayout.LayoutParams) bill.getLayoutParams()).topMargin);
		// Loading a blank page first means the go-home check proves a new load happened, not that
		// the bill URL was still the last one.
		bill.loadUrl("about:blank");
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME, 0, null);
		// The home address ends with a machineid parameter taken from the device UUID, followed by
		// a trailing '&'.
		assertTrue(shadowOf(bill).getLastLoadedUrl().endsWith("&machineid=" + GameInstance.getSharedInstance().getDeviceUUID() + "&"));
	}

	@Test
	public void updateDialogShowsTheServerTextAndOpensTheStorePage() {
		// The dialog text comes from the message's obj.
		post(GameInstance.ZenteFenMessages.GAME_SHOW_UPDATE_DIALOG, 2, "A new version is out");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
		// The idle lets the click handler run before the test looks for the store intent, which
		// points at the game's package.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertEquals("market://details?id=com.pelnedor.android.aeriapoker", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void locationAnswersFromTheLocationManager() throws Exception {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With both providers disabled the query reports false and the latitude falls back to 0.0.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse((Boolean) Native.call(GameInstance.class, "getLBSEnable_"));
		assertEquals(0.0, (Double) Native.call(GameInstance.class, "getLBSLatitude_"), 0);

		// Once GPS is enabled and has a last known fix, the engine gets true together with that
		// fix's coordinates.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(25.03);
		location.setLongitude(121.56);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		assertTrue((Boolean) Native.call(GameInstance.class, "getLBSEnable_"));
		assertEquals(25.03, (Double) Native.call(GameInstance.class, "getLBSLatitude_"), 1e-9);
		assertEquals(121.56, (Double) Native.call(GameInstance.class, "getLBSLongitude_"), 1e-9);
	}

	@Test
	public void rememberedAccountAndPurchaseDataSurviveAFreshStart() throws Exception {
		// The UUID is read before the restart, so the later equality shows it was stored rather
		// than generated again.
		String uuid = (String) Native.call(GameInstance.class, "getUUID_");
		// The account " bob " comes back trimmed to "bob", while the inner space of the password
		// "p w" is kept.
		Native.call(GameInstance.class, "updateRememberedAccountPassword_", " bob ", "p w");
		GameInstance.getSharedInstance().savePurchaseData("signedData=a&signature=b");
		// A second GameActivity is built and set up, so the values read afterwards have to survive
		// a new start.
		Robolectric.buildActivity(GameActivity.class).setup();
		assertEquals("bob", Native.call(GameInstance.class, "getRememberedAccount_"));
		assertEquals("p w", Native.call(GameInstance.class, "getRememberedPassword_"));
		assertEquals(uuid, Native.call(GameInstance.class, "getUUID_"));
		assertEquals("signedData=a&signature=b", GameInstance.getSharedInstance().loadPurchaseData());

		// Saving an empty string and saving null both make the load return null.
		GameInstance.getSharedInstance().savePurchaseData("");
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());
		GameInstance.getSharedInstance().savePurchaseData(null);
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());
	}

	@Test
	public void facebookTokenIsStoredFromTheSignedInSession() throws Exception {
		Session session = new Session(activity);
		// The expiry Date of 1234 ms comes back unchanged from getFacebookExpireTime as 1234.
		session.setAccessToken("tok", new Date(1234L));
		Session.setActiveSession(session);
		Native.call(GameInstance.class, "updateFacebook_");
		assertEquals("tok", GameInstance.getSharedInstance().getSharedPreferences().getString("facebookToken", null));
		assertEquals(1234L, GameInstance.getSharedInstance().getFacebookExpireTime());
		// With no active session the token preference is set to an empty string; the null default
		// would show if the key had been removed.
		Session.setActiveSession(null);
		Native.call(GameInstance.class, "updateFacebook_");
		assertEquals("", GameInstance.getSharedInstance().getSharedPreferences().getString("facebookToken", null));
	}

	@Test
	public void facebookLoginMessageTellsTheEngineOnlyWithATokenAndLogoutClearsIt() throws Exception {
		Session.setActiveSession(null);
		// Cleared so the count below only sees calls made in this test.
		Engine.clear();
		post(GameInstance.ZenteFenMessages.GAME_LOGIN_FACEBOOK, 0, null);
		// Without a token the login message leaves an unopened session and does not tell the
		// engine.
		assertFalse(Session.getActiveSession().isOpened());
		Session session = new Session(activity);
		session.setAccessToken("tok", new Date(1234L));
		Session.setActiveSession(session);
		post(GameInstance.ZenteFenMessages.GAME_LOGIN_FACEBOOK, 0, null);
		Engine.waitFor("GameInstance.facebookDidLogin", 2000);
		// Exactly one call, so only the second, token-bearing message notified the engine.
		assertEquals(1, Engine.count("GameInstance.facebookDidLogin"));
		post(GameInstance.ZenteFenMessages.GAME_LOGOUT_FACEBOOK, 0, null);
		// Logout both closes the session and drops its access token.
		assertFalse(session.isOpened());
		assertNull(session.getAccessToken());
		Session.setActiveSession(null);
	}

	@Test
	public void twitterLoginMessageOpensTheSignInAndLogoutEndsTheSession() throws Exception {
		post(GameInstance.ZenteFenMessages.GAME_LOGIN_TWITTER, 0, null);
		// Keeps running the looper until the sign-in dialog exists, since it appears only after
		// the request token arrives.
		GameHost.settleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = dialog.findViewById(com.zentefen.ToolBox.R.id.zentefen_webdialog_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/oauth/authorize?oauth_token=req-token"));
		// Simulates the sign-in page redirecting to the app's own scheme with the token and
		// verifier; the helper finishes the sign-in from that redirect.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zentefen://twitter?oauth_token=req-token&oauth_verifier=v1");
		GameHost.settleUntil(() -> activity.mTwitterHelper.isSessionValid());
		assertTrue(activity.mTwitterHelper.isSessionValid());
		post(GameInstance.ZenteFenMessages.GAME_LOGOUT_TWITTER, 0, null);
		assertFalse(activity.mTwitterHelper.isSessionValid());
	}

	@Test
	public void engineQueriesAnswer() throws Exception {
		// A German locale passes through as lang=de_DE, while a Japanese one falls back to
		// lang=en_US.
		RuntimeEnvironment.setQualifiers("de-rDE");
		assertTrue(((String) Native.call(GameInstance.class, "getWebUrlParam_")).endsWith("&lang=de_DE"));
		RuntimeEnvironment.setQualifiers("ja-rJP");
		assertTrue(((String) Native.call(GameInstance.class, "getWebUrlParam_")).endsWith("&lang=en_US"));

		// The cases show that an address without a dotted domain, a phone number with a dash and a
		// lowercase verify code are all rejected.
		assertTrue(GameInstance.checkIsVaildEmail("a.b@c.de"));
		assertFalse(GameInstance.checkIsVaildEmail("a@b"));
		assertTrue(GameInstance.checkIsValidPhone("0912345678"));
		assertFalse(GameInstance.checkIsValidPhone("09-12"));
		assertTrue(GameInstance.checkIsValidVerifyCode("ABC"));
		assertFalse(GameInstance.checkIsValidVerifyCode("abc"));

		assertEquals("a b", GameInstance.URLDecode("a%20b"));
		// A malformed escape gives null and writes a DebugLog entry containing the input; the
		// check reads entry 0, so nothing else may log under that tag first in this test.
		assertNull(GameInstance.URLDecode("%zz"));
		assertTrue(ShadowLog.getLogsForTag("DebugLog").get(0).msg.contains("%zz"));

		// setPackage keeps the referrer broadcast to this app; the enc value "x%2By" is
		// URL-decoded to "x+y".
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
				.putExtra("referrer", "utm_source=ad&enc=x%2By"));
		GameHost.idle();
		assertEquals("x+y", GameInstance.getSharedInstance().getInstallReferrerEnc());
		// Under Robolectric's default connectivity the network status query answers true.
		assertTrue((Boolean) Native.call(GameInstance.class, "getNetworkStatus_"));
	}

	/** A GSM SMS-DELIVER PDU with a UCS-2 body. */
	private static byte[] smsPdu(String body) {
		// The length goes into the last header byte through a byte cast, so the encoded body must
		// stay below 256 bytes, that is 127 UTF-16 characters.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		byte[] head = { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x08, 0x52, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00, (byte) text.length };
		byte[] pdu = new byte[head.length + text.length];
		System.arraycopy(head, 0, pdu, 0, head.length);
		System.arraycopy(text, 0, pdu, head.length, text.length);
		return pdu;
	}

	@Test
	public void smsCodeIsFilledIntoThePurchasePage() {
		// Setting margins creates the purchase web view that the SMS code is later loaded into.
		post(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS, 0, new float[] { 0, 0, 0, 0 });
		// The message registers a URL prefix, and the code taken from the SMS is appended to it.
		post(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_AUTO_FETSMS, 0, "http://pay.example/fill?code=");
		WebView bill = webViewOf(GameActivity.mPurchaseLayout);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp");
		sms.putExtra("pdus", new Object[] { smsPdu("no code here") });
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
		activity.sendBroadcast(sms);
		GameHost.idle();
		// A message with no digits loads nothing.
		assertNull(shadowOf(bill).getLastLoadedUrl());
		sms.putExtra("pdus", new Object[] { smsPdu("Your code is 123456 today") });
		activity.sendBroadcast(sms);
		GameHost.idle();
		// The six digits 123456 are appended directly to the registered prefix.
		assertEquals("http://pay.example/fill?code=123456", shadowOf(bill).getLastLoadedUrl());
	}
}
