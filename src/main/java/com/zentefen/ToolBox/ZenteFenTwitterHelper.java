/*
 * Wraps twitter4j's asynchronous client to sign a user in with OAuth through an in-app web page,
 * post tweets with or without an image, send direct messages and fetch follower ids. authorize
 * runs a background task for a request token, shows TwitterDialog on the authorization URL, and
 * the dialog catches the callback URL and hands its oauth_verifier to mInnerDialogListener. That
 * listener runs a second background task to trade the verifier for an access token, stores it on
 * mTwitter and passes it to the caller's listener. mTwitter, the consumer key and secret,
 * mAuthDialogListener and mTwitterListener are shared by every step, so setOAuthConsumer must be
 * called before authorize or any tweet.
 */
package com.zentefen.ToolBox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylelor.GSNativeMethod;
import com.zentefen.texas.GameInstance;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.IDs;
import twitter4j.StatusUpdate;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterListener;
import twitter4j.TwitterFactory;
import twitter4j.TwitterMethod;
import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

@SuppressLint("SetJavaScriptEnabled")
public class ZenteFenTwitterHelper {
	private static final String TAG = "ZenteFenTwitterHelper";
	
	private static final String OAUTH_VERIFIER = "oauth_verifier";
	private static final String DENIED = "denied";
	
	public static final String ACCESSTOKEN_TOKEN = "accesstoken_token";
	public static final String ACCESSTOKEN_SECRET = "accesstoken_secret";

	private AsyncTwitter mTwitter;
	private String consumer_key;
	private String consumer_secret;
	
	public static interface DialogListener
	{
		void onTwitterComplete(Bundle values);
		void onTwitterError();
		void onTwitterPageError();
		void onTwitterCancel();
	}

	private DialogListener mAuthDialogListener;
	/**
	 * Sits between the dialog and the caller's listener. On success it exchanges the verifier off
	 * the main thread. If that exchange yields null, or storing the token throws, the caller hears
	 * nothing at all. Error, page error and cancel are forwarded unchanged.
	 */
	private final DialogListener mInnerDialogListener = new DialogListener()
	{
		@Override
		public void onTwitterComplete(final Bundle values)
		{
			new GetTokenAsyncTask(new GetTokenFinishedListener() {
				@Override
				public void getTokenFinished(Object token) {
					if(token != null){
						try {
							AccessToken accessToken = (AccessToken)token;
							mTwitter.setOAuthAccessToken(accessToken);
							values.putString(ACCESSTOKEN_TOKEN, accessToken.getToken());
							values.putString(ACCESSTOKEN_SECRET, accessToken.getTokenSecret());
							// The bundle held only the verifier, so the caller receives exactly
							// the two token keys, which it can save for setOAuthAccessToken(token,
							// secret).
							values.remove(OAUTH_VERIFIER);
							mAuthDialogListener.onTwitterComplete(values);
						} catch (Exception e) {
						}
					}	
				}
			}).execute(values.getString(OAUTH_VERIFIER), TokenType.AccessToken);
		}
		@Override
		public void onTwitterError()
		{
			mAuthDialogListener.onTwitterError();
		}
		
		@Override
		public void onTwitterPageError()
		{
			mAuthDialogListener.onTwitterPageError();
		}
		@Override
		public void onTwitterCancel()
		{
			mAuthDialogListener.onTwitterCancel();
		}
	};
	
	public ZenteFenTwitterHelper()
	{
		// Built without credentials; they come from setOAuthConsumer.
		mTwitter = new AsyncTwitterFactory().getInstance();
	}
	
	/**
	 * The key and secret are kept in fields because the request-token step builds a fresh client
	 * from them and getFollowerIDs may need to set them again.
	 */
	public void setOAuthConsumer(String key, String secret) {
		consumer_key = key;
		consumer_secret = secret;
		mTwitter.setOAuthConsumer(key, secret);
	}
	
	/**
	 * Restores a saved session. The call is ignored unless both strings are non-empty. If building
	 * the token throws, null is set instead.
	 */
	public void setOAuthAccessToken(String token, String token_secret) {
		if(token!=null && token.length()>0 && token_secret!=null && token_secret.length()>0){
			AccessToken accessToken = null;
			try {
				accessToken = new AccessToken(token, token_secret);
			} catch (Exception e) {
			}
			mTwitter.setOAuthAccessToken(accessToken);
		}
	}
	
	/**
	 * Synchronous, so it must not run on the main thread. It relies on the request token that
	 * mTwitter obtained earlier. On failure, null is stored.
	 */
	public void setOAuthAccessToken(String oauth_verifier) {
		if(oauth_verifier!=null && oauth_verifier.length()>0){
			AccessToken accessToken = null;
			try {
				accessToken = mTwitter.getOAuthAccessToken(oauth_verifier);
			} catch (TwitterException e) {
			}
			mTwitter.setOAuthAccessToken(accessToken);
		}
	}
	
	/**
	 * Any exception, a null token or a user id of -1 all count as no session.
	 */
	public boolean isSessionValid()
	{
		AccessToken accessToken = null;
		try {
			accessToken = mTwitter.getOAuthAccessToken();
		} catch (Exception e) {
		}
		return accessToken!=null && accessToken.getUserId()!=-1;
	}
	
	/**
	 * Pages under this prefix load normally in the dialog's WebView.
	 */
	private static final String URL_PREFIX_API = "https://api.twitter.com/";

	/**
	 * Both outcomes run in onPostExecute on the main thread. mAuthDialogListener is set only when
	 * a request token arrives. With no token, a login-failure alert is shown and the caller's
	 * listener is never called.
	 */
	public void authorize(final Context context, final String callbackUrl, final DialogListener listener)
	{
		try {
			new GetTokenAsyncTask(new GetTokenFinishedListener() {
				@Override
				public void getTokenFinished(Object token) {
					RequestToken requestToken = (RequestToken)token;
					if(requestToken != null){
						String url = requestToken.getAuthorizationURL();
						mAuthDialogListener = listener;
						new TwitterDialog(context, url, callbackUrl, mInnerDialogListener).show();
					}else{
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setMessage(GSNativeMethod.getSafeNativeLocalizedString("登入錯誤，請重新登入",
								context.getResources().getString(R.string.zentefen_login_fail_message)));
						alert.setPositiveButton("ok", null);
						AlertDialog alertDialog = alert.create();				
						alertDialog.show();
					}
				}
			}).execute(callbackUrl, TokenType.RequestToken);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}	
	}
	
	/**
	 * params[0] is the callback URL for a request token or the verifier for an access token, and
	 * params[1] is the TokenType. The result is null on any caught failure.
	 */
	class GetTokenAsyncTask extends AsyncTask<Object/* requestString */, Void, Object/* Token */>
	{
		private GetTokenFinishedListener listener = null;
	
		public GetTokenAsyncTask(GetTokenFinishedListener listener) {
			this.listener = listener;
		}
	
		@Override
		protected Object doInBackground(Object... params) {
			Object token = null;
			String requestString = (String)params[0];
			final TokenType type = (TokenType)params[1];
			if(type == TokenType.RequestToken){
				try {
					// Replaces mTwitter with a new client that carries the consumer credentials,
					// so any access token set on the old client is dropped. The shared listener is
					// attached again to the new one.
					ConfigurationBuilder cb=new ConfigurationBuilder();
					cb.setOAuthConsumerKey(consumer_key);
					cb.setOAuthConsumerSecret(consumer_secret);
					AsyncTwitterFactory tf = new AsyncTwitterFactory(cb.build());
					mTwitter = tf.getInstance();
					mTwitter.addListener(mTwitterListener);
					token = mTwitter.getOAuthRequestToken(requestString);
				} catch (TwitterException e) {
				} catch (IllegalStateException e){
				}
			}else if(type == TokenType.AccessToken){
				try {
					// Uses the request token the replaced mTwitter obtained in the RequestToken
					// step, so this must follow that step on the same instance.
					token = mTwitter.getOAuthAccessToken(requestString);
				} catch (TwitterException e) {
				} catch (IllegalStateException e){
				}
			}
			return token;
		}
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, and the result may be null, so every listener has to handle
			// null.
			listener.getTokenFinished(result);
		}
	}
	interface GetTokenFinishedListener{
		public void getTokenFinished(Object token);
	}
	
	enum TokenType{
		RequestToken, AccessToken
	};
	
	/**
	 * Full-screen translucent dialog around a WebView. Content stays hidden behind a progress
	 * dialog until a page finishes loading. Every way out, whether success, denial, cancel or a
	 * load error, ends in dismiss.
	 */
	private static class TwitterDialog extends Dialog implements OnCancelListener, OnClickListener
	{
		private String mUrl;
		private String mCallbackUrl;
		private DialogListener mListener;
		private ProgressDialog mProgressDialog;
		private TextView mTitleTextView;
		private ViewGroup mContentLayout;
		private ImageView mCrossImageView;
		private WebView mWebView;
		private static final int TWITTER_BLUE = 0xFF4099FF;
		
		public TwitterDialog(Context context, String url, String callbackUrl, DialogListener listener)
		{
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setOnCancelListener(this);
			setContentView(R.layout.zentefen_webdialog_layout);

			mContentLayout = (ViewGroup)findViewById(R.id.zentefen_webdialog_content_layout);
			mWebView = (WebView)mContentLayout.findViewById(R.id.zentefen_webdialog_webview);
			mCrossImageView = (ImageView)mContentLayout.findViewById(R.id.zentefen_webdialog_cross_imageview);
			mTitleTextView = (TextView)mContentLayout.findViewById(R.id.zentefen_webdialog_title_textview);
			mTitleTextView.setBackgroundColor(TWITTER_BLUE);
			mTitleTextView.setTextColor(Color.WHITE);
			mCrossImageView.setOnClickListener(this);

			GameInstance.setViewLayerTypeHardwareAccelerated(mWebView, false);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			mWebView.setWebViewClient(new TwitterWebViewClient());
			// Stays invisible until onPageFinished, so the user sees the progress dialog rather
			// than a blank page.
			mContentLayout.setVisibility(View.INVISIBLE);
	
			mProgressDialog = new ProgressDialog(getContext());
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setMessage("Loading...");
			
			mUrl = url;
			mCallbackUrl = callbackUrl;
			mListener = listener;
		}
		
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// The page load starts when show() first creates the dialog.
			mWebView.loadUrl(mUrl);
		}
		
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Reached by the back key through setOnCancelListener and by the cross button through
			// onClick.
			mListener.onTwitterCancel();
			dismiss();
		}
		
		@Override
		public void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
			// The WebView is destroyed when the window detaches, so a dismissed dialog cannot be
			// shown again.
			mWebView.destroy();
		}
		
		private class TwitterWebViewClient extends WebViewClient
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				// Shown on every page start and dismissed in onPageFinished, so redirects can show
				// it several times.
				mProgressDialog.show();
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
	            mTitleTextView.setText(view.getTitle());
				mContentLayout.setVisibility(View.VISIBLE);
				mProgressDialog.dismiss();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(url.startsWith(mCallbackUrl))
				{
					Uri uri = Uri.parse(url);
					if(uri.getQueryParameter(DENIED) != null)
						mListener.onTwitterCancel();
					else
					{
						final String oauth_verifier = uri.getQueryParameter(OAUTH_VERIFIER);
						if(oauth_verifier != null)
						{
							Bundle values = new Bundle();
							values.putString(OAUTH_VERIFIER, oauth_verifier);
							mListener.onTwitterComplete(values);
						}
						else
							Log.d(TAG, "callback with = " + url);
					}
					dismiss();
					return true;
				}
				else if(url.startsWith(URL_PREFIX_API))
				{
					// Returning false lets the WebView load API pages itself.
					return false;
				}
				else
				{
					// Any other URL is loaded into the same WebView, keeping navigation inside the
					// dialog.
					mWebView.loadUrl(url);
					return true;
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any page load error reports onTwitterPageError and closes the dialog. It is never
				// reported as onTwitterError.
				mListener.onTwitterPageError();
				dismiss();
			}
		}

		@Override
		public void onClick(View v) {
			// cross button
			onCancel(null);
		}
	}
	
	/**
	 * Group size for the array returned by getFollowerIDs.
	 */
	private final int IDS_PER_REQUEST = 100;

	/**
	 * The signed-in user's follower ids, fetched page by page, in groups of IDS_PER_REQUEST.
	 */
	public long[][] getFollowerIDs() throws TwitterException
	{
		// A synchronous client is built from the same configuration because the paging loop needs
		// each result before it can ask for the next page.
		Twitter twitter = new TwitterFactory(mTwitter.getConfiguration()).getInstance();
		// After authorize the configuration already holds the consumer key and secret.
		if (mTwitter.getConfiguration().getOAuthConsumerKey() == null)
			twitter.setOAuthConsumer(consumer_key, consumer_secret);
		twitter.setOAuthAccessToken(mTwitter.getOAuthAccessToken());
		ArrayList<Long> all = new ArrayList<Long>();
		// A cursor of -1 asks for the first page, and a next cursor of 0 marks the last page.
		// Exceptions from any page reach the caller.
		long cursor = -1;
		do {
			IDs page = twitter.getFollowersIDs(cursor);
			for (long id : page.getIDs())
				all.add(id);
			cursor = page.getNextCursor();
		} while (cursor != 0);

		// Ceiling division. For example, 250 ids give (250 + 99) / 100 = 3 groups of 100, 100 and
		// 50. No followers give an empty array.
		final long[][] ids = new long[(all.size() + IDS_PER_REQUEST - 1) / IDS_PER_REQUEST][];
		for (int i = 0; i < ids.length; ++i) {
			ids[i] = new long[Math.min(IDS_PER_REQUEST, all.size() - i * IDS_PER_REQUEST)];
			for (int j = 0; j < ids[i].length; ++j)
				ids[i][j] = all.get(i * IDS_PER_REQUEST + j);
		}

		return ids;
	}
	
	/**
	 * Asynchronous, so the outcome reaches only the listeners attached to mTwitter.
	 */
	public void sendDirectMessage(String message, long id)
	{
		mTwitter.sendDirectMessage(id, message);
	}
	
	public void logout(Context context)
	{
		// Clears the access token on the current client. The consumer key and secret stay set.
		mTwitter.setOAuthAccessToken(null);
	}

	//使用者先登入認證, 再丟推文到推特使用者
	public void tweet(Context context, String callbackUrl, String msg) {
		// Posts text only, signing in first when there is no valid session.
		sendTweet(context, callbackUrl, msg, null);
	}
	
	/**
	 * fileName names a file in the app's private storage. It is opened with openFileInput and
	 * deleted after the post is queued.
	 */
	public void tweet(Context context, String callbackUrl, String msg, String fileName) {
		sendTweet(context, callbackUrl, msg, fileName);
	}
	
	private void sendTweet(final Context context, String callbackUrl, final String msg, final String fileName) {
		// The listener is created only once, with the first context passed in. Its alerts cast
		// that context to Activity.
		if(mTwitterListener==null) {
			mTwitterListener = new TwitterListenerHelper(context);
			mTwitter.addListener(mTwitterListener);
		}
		
		if(isSessionValid()) {
			try {
				if (fileName == null) {
					/* 名稱:String
					 * 用途:一般status update
					 * 參數:String(狀態)
					 */
					mTwitter.updateStatus(msg);
				}else{
					/* 名稱:StatusUpdate
					 * 用途:附帶圖片的status update
					 * 參數:String(狀態), file(圖片)
					 */
					FileInputStream fin = context.openFileInput(fileName);
					StatusUpdate status = new StatusUpdate(msg);
					status.setMedia("upload", fin); // set the image to be uploaded here.
					mTwitter.updateStatus(status);
					// updateStatus only queues the request, so the file is deleted once the post
					// is queued, whatever the outcome.
					context.deleteFile(fileName);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// The post is retried from onTwitterComplete, after authorize has replaced mTwitter
			// and stored the new access token on it. Errors and cancels during sign-in are ignored
			// silently.
			authorize(context, callbackUrl, new DialogListener() {
				@Override
				public void onTwitterComplete(Bundle values) {
					try{
						if (fileName == null) {
							/* 名稱:String
							 * 用途:一般status update
							 * 參數:String(狀態)
							 */
							mTwitter.updateStatus(msg);
						}else{
							/* 名稱:StatusUpdate
							 * 用途:附帶圖片的status update
							 * 參數:String(狀態), file(圖片)
							 */
							FileInputStream fin = context.openFileInput(fileName);
							StatusUpdate status = new StatusUpdate(msg);
							status.setMedia("upload", fin); // set the image to be uploaded here.
							mTwitter.updateStatus(status);
							context.deleteFile(fileName);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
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
		}
	}

	private TwitterListener mTwitterListener;
	
	/**
	 * Turns twitter4j's asynchronous callbacks into alert dialogs. The callbacks do not arrive on
	 * the UI thread, so each alert is posted through runOnUiThread, and the context must be an
	 * Activity.
	 */
	public class TwitterListenerHelper extends TwitterAdapter {
		private Context mContext;
		
		public TwitterListenerHelper(Context context) {
			mContext = context;
		}
		
		@Override
		public void updatedStatus(twitter4j.Status status) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setMessage(GSNativeMethod.getSafeNativeLocalizedString("推特成功",
							mContext.getResources().getString(R.string.twitter_tweet_successed)));
					alert.setPositiveButton("ok", null);
					AlertDialog alertDialog = alert.create();				
					alertDialog.show();
				}
			});
			super.updatedStatus(status);
		}
		
		/**
		 * Fires for any failed asynchronous call on the client it is attached to, including direct
		 * messages, and shows the same tweet-failed message for each.
		 */
		@Override
		public void onException(TwitterException te, TwitterMethod method) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setMessage(GSNativeMethod.getSafeNativeLocalizedString("推特失敗",
							mContext.getResources().getString(R.string.twitter_tweet_failed)));
					alert.setPositiveButton("ok", null);
					AlertDialog alertDialog = alert.create();				
					alertDialog.show();
				}
			});
			super.onException(te, method);
		}
		
		
	}
}
