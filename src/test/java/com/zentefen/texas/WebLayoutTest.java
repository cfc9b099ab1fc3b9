/*
 * Tests the game activity's web layout under Robolectric. Each test starts the app, then passes
 * URLs straight to the WebView's client. It then checks what follows: dialogs, engine calls
 * recorded by the native-method shadows, started intents, or loaded content and progress. The link
 * tests also rely on the client's return value, true when it handled the link itself.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelnedor.android.aeriapoker.R;

import host.Engine;
import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The in-game web view's link schemes, content and progress bar. */
@RunWith(RobolectricTestRunner.class)
public class WebLayoutTest {
	private GameActivity activity;
	private WebView web;

	@Before
	public void setUp() {
		activity = GameHost.startFromLauncher();
		// Idling the main looper lets the posted refresh message be handled before the web view is
		// read from the layout.
		GameInstance.postMessage(GameInstance.ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_REFRESH.ordinal(), 0, 0, "http://news.example/");
		GameHost.idle();
		web = GameActivityTest.webViewOf(GameActivity.mWebLayout);
		// Drops the calls made during start-up, so has and waitFor only match calls caused by the
		// test itself.
		Engine.clear();
	}

	private boolean open(String url) {
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/**
	 * Reads only the newest dialog, so each check must come right after the open that shows it.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void alertAndConfirmLinksShowDialogs() throws Exception {
		// The dialog text is the last comma field, percent-decoded: "Hello%20there" gives "Hello
		// there", "Bye%21" gives "Bye!".
		assertTrue(open("alert://,Hello%20there"));
		assertEquals("Hello there", dialogMessage());
		// A two-field alert logs no session_status, while the three-field one below does, so
		// waitFor gives it up to two seconds.
		assertFalse(Engine.has("session_status"));
		assertTrue(open("alert://,x,Bye%21"));
		assertEquals("Bye!", dialogMessage());
		Engine.waitFor("logSendSocketString(session_status [1])", 2000);

		assertTrue(open("confirm://,Sure%3F,doIt()"));
		assertEquals("Sure?", dialogMessage());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The click's work only runs once the looper idles; the loaded URL is "javascript:" plus
		// the confirm's third field.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertEquals("javascript:doIt()", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void appLinksReachTheEngine() throws Exception {
		assertTrue(open("update://,now"));
		Engine.waitFor("logSendSocketString(session_status [1])", 2000);
		Engine.waitFor("postNotificationMessage(NotifyWebViewGetUpdateURL)", 2000);
		assertTrue(open("open_purchase://"));
		Engine.waitFor("postNotificationMessage(NotifyEventOpenPurchase)", 2000);
		assertTrue(open("sylelor://game/act?room=5&seat=2"));
		// Only the query after "?" is expected in the NotifyWebViewAction call.
		Engine.waitFor("NotifyWebViewAction, room=5&seat=2", 2000);
	}

	@Test
	public void mailAndPlainLinksOpenOtherApps() {
		assertTrue(open("mailto:help@poker.example?subject=Hi&body=Text"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("help@poker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// A plain http link is left to the WebView and starts nothing until
		// setIsLaunchURLWithBrowser(true). After that, it is handed to another app with the URL as
		// its data.
		assertFalse(open("http://other.example/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		GameActivity.mWebLayout.setIsLaunchURLWithBrowser(true);
		assertTrue(open("http://other.example/"));
		assertEquals("http://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void contentShowsAndTheProgressBarFollowsThePage() {
		GameActivity.mWebLayout.loadContent("<b>News</b>", false);
		web = GameActivityTest.webViewOf(GameActivity.mWebLayout);
		assertEquals("<b>News</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);

		ProgressBar bar = GameActivity.mWebLayout.findViewById(R.id.sylelor_cocos2d_web_layout_progressbar);
		// The bar is shown at page start, follows the chrome client's progress (40 gives 40) and
		// is hidden at page finish.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://news.example/", null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, bar.getProgress());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://news.example/");
		assertEquals(View.GONE, bar.getVisibility());
	}
}
