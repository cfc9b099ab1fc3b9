/*
 * Hosts a web panel inside a Cocos2d-x game: an inflated progress bar plus one GSWebView, which
 * loadURL and loadContent discard and rebuild before every load. Setters place and scale the view
 * and show or hide the panel. The WebViewClient intercepts custom URL schemes so pages can reach
 * the app: alert and confirm show native dialogs, while update, open_purchase and sylelor post
 * notifications to the game through ProfileData on the GL thread. Some branches also send a status
 * string through DataProcess, mailto opens an email composer, and other links may go to an
 * external app.
 */
package com.zentefen.texas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelnedor.android.aeriapoker.R;
import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Data.ProfileData;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

@SuppressLint("SetJavaScriptEnabled")
public class SylelorCocos2dWebLayout extends RelativeLayout {
	
	private static void Log(String msg) {
		Log.println(Log.DEBUG, "SylelorCocos2dWebLayout", msg);
	}
	
	private GSWebView mWebView;
	private SylelorCocos2dWebChromeClient mWebChromeClient;
	private SylelorCocos2dWebViewClient mWebViewClient;
	private ProgressBar mProgressBar;
	/**
	 * When true, links matching no custom scheme open in an external app instead of the panel; it
	 * starts false.
	 */
	private boolean mIsLaunchURLWithBrowser;
	/**
	 * One non-cancelable builder is shared by all alert and confirm dialogs, so Back cannot
	 * dismiss them; each intercepted URL creates a fresh dialog from it.
	 */
	private AlertDialog.Builder mAlertDialogBuilder;
	private Context mContext;
	@SuppressLint("SetJavaScriptEnabled")

	public SylelorCocos2dWebLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public SylelorCocos2dWebLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public SylelorCocos2dWebLayout(Context context) {
		super(context);
		initialize(context);
	}
	
	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflation must come first, because the progress bar is looked up from this layout on
		// the next lines.
		inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);
		mContext = context;
		mProgressBar = (ProgressBar)findViewById(R.id.sylelor_cocos2d_web_layout_progressbar);
		mAlertDialogBuilder = new AlertDialog.Builder(getContext());
    	mAlertDialogBuilder.setCancelable(false);
		mWebChromeClient = new SylelorCocos2dWebChromeClient();
		mWebViewClient = new SylelorCocos2dWebViewClient();
		
		
		// Both clients exist before this call so recreateWebView can attach them to the first web
		// view; the panel starts hidden.
		recreateWebView();
		setVisibility(View.GONE);

		mIsLaunchURLWithBrowser = false;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void recreateWebView () {
		// The old view is detached, emptied and destroyed before it is dropped, so exactly one web
		// view stays attached to the layout.
		if (mWebView != null) {
			removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
		
		mWebView = new GSWebView(mContext);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(mWebViewClient);
		// Added last, the view draws above the inflated progress bar and gets default
		// RelativeLayout params, which the margin and frame setters later cast and edit.
		addView(mWebView);
		
		
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);;
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// LOAD_NO_CACHE makes every load go to the network rather than the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		GameInstance.setViewLayerTypeHardwareAccelerated(mWebView, false);
	}
	
	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	public void loadURL(String url, boolean isScaleToFill) {
		// Every load starts from a new web view, so history and any margins or frames set before
		// the call are lost; set placement after loading.
		recreateWebView();
		this.setUseWideViewPort(isScaleToFill);
		mWebView.clearView();
		// An absolute path such as /sdcard/page.html becomes file:/sdcard/page.html; other URLs
		// pass through unchanged.
		if (url.startsWith("/")) {
			url = "file:" + url;
		}
		mWebView.loadUrl(url);
	}
	
	public void loadContent(String content, boolean isScaleToFill) {
		recreateWebView();
		this.setUseWideViewPort(isScaleToFill);
		mWebView.clearView();
		// With a null base URL the content loads against about:blank, so relative links in it have
		// nothing to resolve against.
		mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}
	
	public void setIsLaunchURLWithBrowser(boolean launchWithBrowser) {
		mIsLaunchURLWithBrowser = launchWithBrowser;
	}

	public void setWebViewMargins(float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
		RelativeLayout.LayoutParams params  = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
		// Fractions are truncated, so a margin of 10.7 becomes 10 pixels.
		params.setMargins((int)leftMargin, (int)topMargin, (int)rightMargin, (int)bottomMargin);
		mWebView.setLayoutParams(params);
	}
	
	public void setWebViewFrames(int x, int y, int width, int height) {
		RelativeLayout.LayoutParams params  = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
		params.width = width;
		params.height = height;
		params.leftMargin = x;
		params.topMargin = y;
		mWebView.setLayoutParams(params);
	}
	
	/**
	 * The flag is inverted: any positive value hides the panel and zero or below shows it. The
	 * same value then switches the focus-on-touch listener off or on.
	 */
	public void setIsVisible(int visible) {
		if (visible > 0) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
		}
		checkCustomerKeyboard(visible);
	}
	
	/**
	 * At zero or below, the web view takes focus now and again on each touch down or up. The
	 * listener returns false, so the WebView still handles every touch itself. Positive values
	 * remove the listener.
	 */
	public void checkCustomerKeyboard(int value) {
		if (value > 0) {
			mWebView.setOnTouchListener(null);
		} else {
			mWebView.requestFocus(View.FOCUS_DOWN);
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			}
			);
		}
	}
	
	public boolean getIsVisible() {
		boolean bRet = false;
		if (getVisibility() == View.VISIBLE) {
			bRet = true;
		}
		return bRet;
	}
	
	public void setUseWideViewPort(boolean isScaleToFill) {
		mWebView.getSettings().setLoadWithOverviewMode(isScaleToFill);
        mWebView.getSettings().setUseWideViewPort(isScaleToFill);
	}
	
	private class SylelorCocos2dWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports progress from 0 to 100, matching the bar's default maximum.
			mProgressBar.setProgress(newProgress);
		};
	}
	
	private class SylelorCocos2dWebViewClient extends WebViewClient {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
		
        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        	
        	Resources resources = getContext().getResources();
        	boolean bRet = false;
        	
        	// Schemes are matched with indexOf, so a marker may appear anywhere in the URL; the
        	// branches are tested in this order and the first match wins.
        	if (url.indexOf("alert://,") >= 0) {
        		final String[] splitString = url.split(",");
        		if (splitString.length == 2) {
        			String message = URLDecoder.decode(url.replace("alert://,", ""));
        			final AlertDialog ad = mAlertDialogBuilder.create();
                	ad.setMessage(message);
                	ad.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(android.R.string.ok), (Message)null);
                	ad.show();
        		} else if (splitString.length == 3) {
        			String message = URLDecoder.decode(splitString[2]);
        			final AlertDialog ad = mAlertDialogBuilder.create();
                	ad.setMessage(message);
                	ad.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(android.R.string.ok), (Message)null);
                	ad.show();
                	DataProcess.sendString("session_status [1]");
        		}	
                bRet = true;
        	} else if (url.indexOf("confirm://,") >= 0) {
        		final String[] splitString = url.split(",");
        		if (splitString.length > 2) {
        			String message = URLDecoder.decode(splitString[1]);
        			final AlertDialog ad = mAlertDialogBuilder.create();
                	ad.setMessage(message);
                	ad.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(android.R.string.cancel), (Message)null);
                	ad.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							view.loadUrl(String.format("javascript:%s", splitString[2]));
						}
                		
                	});
                	ad.show();
        		}	
                bRet = true;
                
            } else if (url.indexOf("update://,") >= 0) {
              DataProcess.sendString("session_status [1]");
    		  // Game-side notifications are posted on the GL thread through runOnGLThread rather
    		  // than on the UI thread that calls this method.
    		  GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
    			@Override
    			public void run() {
    				ProfileData.postNotificationMessage("NotifyWebViewGetUpdateURL");
        			}
        			});
                  bRet = true;
            } else if (url.indexOf("open_purchase://") >= 0) {
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        ProfileData.postNotificationMessage("NotifyEventOpenPurchase");
                    }
                });
                bRet = true;
            } else if (url.indexOf("sylelor://") >= 0) {
				String url_str = url.replace("sylelor://", "http://");
				URL form_Url = null;
				try {
					form_Url = new URL(url_str);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				if (form_Url != null) {
					final String query_str = form_Url.getQuery();
					if (query_str != null && query_str.length() > 0) {
						GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            				@Override
            				public void run() {
								ProfileData.postNotificationMessageWithValue("NotifyWebViewAction",query_str);
        					}
        				});
					}
				}
				bRet = true;
			} else if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_CC, new String[] {mt.getCc()});
                // message/rfc822 limits the chooser to apps that send email.
                i.setType("message/rfc822");
                getContext().startActivity(i);
                bRet = true;
            } else {
        		if (mIsLaunchURLWithBrowser) {
        			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        			bRet = true;
        		}
        		
        	}
        	
        	
            if (bRet == false) {
                // Unhandled URLs fall back to WebViewClient's default answer of false, so the web
                // view loads them itself.
                bRet = super.shouldOverrideUrlLoading(view, url);
            }
            return bRet;
        	 
        }
	}
}
