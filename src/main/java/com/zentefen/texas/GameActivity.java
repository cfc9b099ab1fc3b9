/*
 * Builds the game screen. On creation it registers itself with GameInstance as the message
 * processor, stacks the general web layout and the purchase layout over the engine's frame, sets
 * up Facebook, Twitter and Adjust, and posts the billing-setup message last. Engine messages then
 * reach handleMessage, which passes every message whose name starts with PURCHASE_ to the purchase
 * layout and handles the rest itself. Activity results and lifecycle calls go on to the pickers,
 * the Facebook session, the billing helper and Adjust. On destroy both layouts are torn down
 * before GameInstance.
 */
package com.zentefen.texas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.facebook.Session;
import com.facebook.SessionState;
import com.sylelor.GSFacebookLikeButton;
import com.sylelor.GSGameInstance;
import com.sylelor.GSPickers;
import com.zentefen.ToolBox.ZenteFenTwitterHelper;
import com.zentefen.purchaseV3.ZenteFenIabHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine's view with the in-game web view and the purchase page over it.
 * It creates GameInstance and handles the engine's messages. Payloads: the web views' margins are
 * a float[4] (left, top, right, bottom) and frames an int[4] (x, y, width, height) in obj;
 * visibility is arg1 (above 0 hides); a URL, and the update dialog's text, is a String in obj,
 * with arg1 1 to scale the page to fill.
 */
public class GameActivity extends Cocos2dxActivity implements Handler.Callback {
	private static final String ADJUST_APP_TOKEN = "YOUR_ADJ_KEY";
	private static final String FACEBOOK_LIKE_OBJECT_ID = "YOUR_FACEBOOK_PAGE_ID";
	/**
	 * Given to the Twitter authorize call in the GAME_LOGIN_TWITTER case.
	 */
	private static final String TWITTER_CALLBACK_URL = "zentefen://twitter";

	/**
	 * These are static so other classes can reach the layouts; each onCreate replaces them with
	 * new instances.
	 */
	public static SylelorCocos2dWebLayout mWebLayout;
	public static PurchaseLayout mPurchaseLayout;
	public static SylelorLBS mSylelorLBS;
	ZenteFenTwitterHelper mTwitterHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The context and the message processor are registered before any other setup and ahead of
		// the message posted at the end.
		GameInstance gameInstance = GameInstance.getSharedInstance();
		gameInstance.setApplicationContext(this);
		gameInstance.setMessageProcessor(this);
		GSGameInstance.getSharedInstance().setActivity(this, mGLSurfaceView);

		mWebLayout = new SylelorCocos2dWebLayout(this);
		mPurchaseLayout = new PurchaseLayout(this);
		mSylelorLBS = new SylelorLBS(this);
		// These are added after the engine's view, so both layouts draw above it, with the
		// purchase layout above the web layout.
		mFrameLayout.addView(mWebLayout);
		mFrameLayout.addView(mPurchaseLayout);

		FacebookEvent.setAppEventsLogger(this);
		gameInstance.extractHtmlPack();
		// Lets the engine's view open context menus; GSPickers fills them in onCreateContextMenu.
		registerForContextMenu(mGLSurfaceView);
		GSFacebookLikeButton.getInstance().setup(this, FACEBOOK_LIKE_OBJECT_ID);
		mTwitterHelper = new ZenteFenTwitterHelper();
		mTwitterHelper.setOAuthConsumer(GameInstance.CONSUMER_KEY, GameInstance.CONSUMER_SECRET);

		// Adjust is started here in its sandbox environment.
		Adjust.onCreate(new AdjustConfig(this, ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_SANDBOX));

		// Posted only once mPurchaseLayout exists, because every PURCHASE_ message is handed to
		// it.
		GameInstance.postMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal(), 0, 0, null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		GameInstance.ZenteFenMessages message = GameInstance.ZenteFenMessages.valueOf(msg.what);
		// Routing by name prefix means a new PURCHASE_ constant goes to the purchase layout
		// without a case here.
		if (message.name().startsWith("PURCHASE_"))
			return mPurchaseLayout.handleMessage(msg);

		switch (message) {
		case GAME_LOGIN_FACEBOOK:
			// Opens a Facebook session and allows the login UI. On success, facebookDidLogin is
			// queued on the GL thread rather than called on this one.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// The callback fires for other state changes too; only an opened session
					// counts as a login.
					if (session.isOpened())
						GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								GameInstance.facebookDidLogin();
							}
						});
				}
			});
			break;
		case GAME_LOGOUT_FACEBOOK:
			if (Session.getActiveSession() != null)
				Session.getActiveSession().closeAndClearTokenInformation();
			break;
		case GAME_LOGIN_TWITTER:
			// All four callbacks are empty, so the engine gets no result from this login.
			mTwitterHelper.authorize(this, TWITTER_CALLBACK_URL, new ZenteFenTwitterHelper.DialogListener() {
				@Override
				public void onTwitterComplete(Bundle values) {
				}
				@Override
				public void onTwitterError() {
				}
				@Override
				public void onTwitterPageError() {
				}
				@Override
				public void onTwitterCancel() {
				}
			});
			break;
		case GAME_LOGOUT_TWITTER:
			mTwitterHelper.logout(this);
			break;
		case COCOS2D_MESSAGE_WEBVIEW_REFRESH:
			// A non-zero arg1 asks for the page to be scaled to fill.
			mWebLayout.loadURL((String) msg.obj, msg.arg1 != 0);
			break;
		case COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY:
			// arg1 is passed on as is; a value above 0 hides the view.
			mWebLayout.setIsVisible(msg.arg1);
			break;
		case COCOS2D_MESSAGE_WEBVIEW_SET_MARGINS: {
			// obj must hold at least four floats (left, top, right, bottom); a shorter array
			// throws ArrayIndexOutOfBoundsException.
			float[] m = (float[]) msg.obj;
			mWebLayout.setWebViewMargins(m[0], m[1], m[2], m[3]);
			break;
		}
		case COCOS2D_MESSAGE_WEBVIEW_SET_FRAMES: {
			// obj must hold at least four ints: x, y, width and height.
			int[] f = (int[]) msg.obj;
			mWebLayout.setWebViewFrames(f[0], f[1], f[2], f[3]);
			break;
		}
		case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS: {
			float[] m = (float[]) msg.obj;
			mPurchaseLayout.setWebViewMargins(m[0], m[1], m[2], m[3]);
			break;
		}
		case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY:
			mPurchaseLayout.setIsVisible(msg.arg1);
			break;
		case COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_URL:
			mPurchaseLayout.webViewLoadURL((String) msg.obj);
			break;
		case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME:
			mPurchaseLayout.webviewGoHome();
			break;
		case GAME_SHOW_UPDATE_DIALOG:
			new AlertDialog.Builder(this).setCancelable(false).setMessage((String) msg.obj)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
						}
					}).show();
			break;
		default:
			// Returning false tells the Handler that this message was not handled here.
			return false;
		}
		// Every handled case breaks out of the switch to reach this line.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every consumer below gets every result and is left to ignore request codes that are not
		// its own; the billing helper may be null, so it is checked first.
		GSPickers.onActivityResult(requestCode, resultCode, data);
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		ZenteFenIabHelper helper = mPurchaseLayout.getIabHelper();
		if (helper != null)
			helper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		GSPickers.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The pickers claim the item first; the default handling runs only when they return false.
		return GSPickers.onContextItemSelected(item) || super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPurchaseLayout.onResume();
		Adjust.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPurchaseLayout.onPause();
		Adjust.onPause();
	}

	@Override
	protected void onDestroy() {
		// The layouts are torn down before GameInstance, and super.onDestroy runs last.
		mPurchaseLayout.onDestroy();
		mWebLayout.onDestroy();
		GameInstance.getSharedInstance().onDestroy();
		super.onDestroy();
	}
}
