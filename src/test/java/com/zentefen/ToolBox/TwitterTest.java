/*
 * Exercises ZenteFenTwitterHelper from a running GameActivity against a local Twitter API server.
 * It covers sign-in through the authorize web dialog, tweets with and without a picture, a direct
 * message, follower IDs returned in pages, and session state. Each test clears the server's
 * request log and builds a helper with fixed consumer credentials, and the request-token refusal
 * flag is reset after every test.
 */
package com.zentefen.ToolBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import com.zentefen.texas.GameActivity;

import host.GameHost;
import host.HttpStandIn;
import host.TwitterApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Twitter through the helper, as its user calls it, against the Twitter API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	/**
	 * The helper must catch this URL in the authorize dialog's WebView.
	 */
	private static final String CALLBACK = "http://callback.example/twitter";
	private GameActivity activity;
	private HttpStandIn api;
	private ZenteFenTwitterHelper helper;

	@Before
	public void setUp() throws Exception {
		api = TwitterApi.start();
		// Clears the recorded requests so that the counts below start at zero.
		api.clear();
		activity = GameHost.startFromLauncher();
		helper = new ZenteFenTwitterHelper();
		helper.setOAuthConsumer("consumer-key", "consumer-secret");
	}

	@After
	public void tearDown() {
		// The flag is static, so it must be reset here or later tests would see refused tokens.
		TwitterApi.refuseRequestToken = false;
	}

	private static String alertMessage() throws InterruptedException {
		// Waits for an alert to exist, then returns its text, or null if none appeared.
		GameHost.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	private WebView authorizeDialog() throws InterruptedException {
		GameHost.settleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The authorize page is the WebView inside the helper's dialog layout.
		return dialog.findViewById(R.id.zentefen_webdialog_webview);
	}

	@Test
	public void tweetWithoutSessionSignsInThenTweets() throws Exception {
		helper.tweet(activity, CALLBACK, "Royal flush!");
		WebView page = authorizeDialog();
		assertEquals(api.url() + "/oauth/authorize?oauth_token=req-token", shadowOf(page).getLastLoadedUrl());
		// Acts as Twitter redirecting to the callback with a verifier; a true return means the
		// helper took over the load.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CALLBACK + "?oauth_token=req-token&oauth_verifier=v1"));
		// Waits for the statuses request, which comes after the access-token exchange.
		GameHost.settleUntil(() -> !api.requests().isEmpty() && api.requests().get(api.requests().size() - 1).uri.startsWith("/1.1/statuses"));
		assertTrue(api.waitFor("/1.1/statuses/update.json", 5000).bodyText().contains("status=Royal%20flush%21"));
		assertEquals("推特成功", alertMessage());
		assertTrue(helper.isSessionValid());
		// The follower IDs come back as 3 pages.
		assertEquals(3, helper.getFollowerIDs().length);
	}

	@Test
	public void deniedSignInSendsNothingAndARefusedTokenShowsTheLoginFailure() throws Exception {
		helper.tweet(activity, CALLBACK, "Royal flush!");
		WebView page = authorizeDialog();
		// A denied redirect carries no verifier, so the request-token call stays the only request.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CALLBACK + "?denied=req-token");
		Thread.sleep(300);
		assertEquals(1, api.requests().size());

		// With the request token refused, the helper shows its login error instead of the dialog.
		TwitterApi.refuseRequestToken = true;
		helper.tweet(activity, CALLBACK, "Royal flush!");
		assertEquals("登入錯誤，請重新登入", alertMessage());
	}

	@Test
	public void signedInTweetSendsThePictureAndDeletesIt() throws Exception {
		helper.setOAuthAccessToken("42-acc-token", "acc-secret");
		try (FileOutputStream out = activity.openFileOutput("shot.png", 0)) {
			// Writes only the start of a PNG signature, which is enough for a file to attach.
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		}
		helper.tweet(activity, CALLBACK, "Look at this", "shot.png");
		HttpStandIn.Request update = api.waitFor("/1.1/statuses/update_with_media.json", 5000);
		assertTrue(update.bodyText().contains("name=\"media[]\""));
		// The helper deletes the picture file once it has sent it.
		assertFalse(new File(activity.getFilesDir(), "shot.png").exists());
		assertEquals("推特成功", alertMessage());
	}

	@Test
	public void directMessageAndFollowerIdsReachTheApi() throws Exception {
		helper.setOAuthAccessToken("42-acc-token", "acc-secret");
		helper.sendDirectMessage("Join my table", 7L);
		assertTrue(api.waitFor("/1.1/direct_messages/events/new.json", 5000).bodyText().contains("Join my table"));

		long[][] ids = helper.getFollowerIDs();
		assertEquals(3, ids.length);
		// Each of the first two pages holds 100 IDs; the third starts 201, 202 and has 250 at
		// index 49.
		assertEquals(100, ids[0].length);
		assertEquals(100, ids[1].length);
		assertArrayEquals(new long[] { 201, 202 }, java.util.Arrays.copyOf(ids[2], 2));
		assertEquals(250, ids[2][49]);
	}

	@Test
	public void accessTokenMakesTheSessionValidAndLogoutEndsIt() {
		// A session is valid only once an access token is set, and logout ends it.
		assertFalse(helper.isSessionValid());
		helper.setOAuthAccessToken("42-acc-token", "acc-secret");
		assertTrue(helper.isSessionValid());
		helper.logout(activity);
		assertFalse(helper.isSessionValid());
	}
}
