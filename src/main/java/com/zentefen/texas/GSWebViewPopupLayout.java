/*
 * Builds a popup panel in code: a rounded, padded, translucent frame with a title bar, a close
 * button over the bar's right end, and a GSWebView filling the space below the title. The caller
 * either loads a URL with setWebViewURL, or gives the inner view to a WebViewTransport with
 * setWebViewTransport to receive a new window; both attach the close listener. Page titles scroll
 * across the bar, touches never pass through to views behind, and the web view is destroyed when
 * the layout leaves its window.
 */
package com.zentefen.texas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GSWebViewPopupLayout extends FrameLayout {
	private TextView mTitleTextView;
	private ImageView mCloseImageView;
	private GSWebView mWebView;
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After this the inner web view is unusable, so a detached popup cannot be shown again; a
		// new instance is needed.
		mWebView.destroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that reaches the layout, including taps on the translucent frame,
		// so views underneath never receive them.
		return true;
	}
	
	public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener onCloseClicklistener) {
		mCloseImageView.setOnClickListener(onCloseClicklistener);
		// The transport only records the view; the window-creating code still has to send its
		// message for the new window's content to load here.
		transport.setWebView(mWebView);
	}
	
	public void setWebViewURL(String urlString, View.OnClickListener onCloseClicklistener) {
		mCloseImageView.setOnClickListener(onCloseClicklistener);
		mWebView.loadUrl(urlString);
		
		mWebView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initialize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Sizes are given in dp and converted to pixels. At a density of 2.0, the 6 dp margin
		// becomes 12 px, the 24 dp title height 48 px, and the 4 dp padding 8 px; the casts drop
		// any fraction.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		int titleHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
		
		RelativeLayout frame = new RelativeLayout(context);
		
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0x99000000);
		drawable.setCornerRadius(margin);
		frame.setBackgroundDrawable(drawable);
		frame.setPadding(margin, margin, margin, margin);
		
		RelativeLayout.LayoutParams lp;
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mTitleTextView = new TextView(context);
		// Right padding equal to the title height stops the text before the square close button
		// that sits over the bar's right end.
		mTitleTextView.setPadding(padding, 0, titleHeight, 0);
		mTitleTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		mTitleTextView.setBackgroundColor(0xFF359AD6);
		mTitleTextView.setSingleLine(true);
		// Marquee scrolling only runs while the view is selected, which onReceivedTitle sets; -1
		// repeats it without limit.
		mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mTitleTextView.setMarqueeRepeatLimit(-1);
		mTitleTextView.setTextSize(14);
		mTitleTextView.setTextColor(Color.WHITE);
		// A fixed id lets the web view's BELOW rule place it under the title bar.
		mTitleTextView.setId(1);
		frame.addView(mTitleTextView, LayoutParams.MATCH_PARENT, titleHeight);
		
		lp = new RelativeLayout.LayoutParams(titleHeight, titleHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mCloseImageView = new ImageView(context);
		mCloseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mCloseImageView.setImageResource(android.R.drawable.btn_dialog);
		frame.addView(mCloseImageView, lp);
		
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, mTitleTextView.getId());
		mWebView = new GSWebView(context) ;

		// back key closes the popup instead of reaching the game engine
		mWebView.setSwallowKey(false);
		WebSettings s = mWebView.getSettings();
		
		s.setBuiltInZoomControls(true);
		
		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setSupportMultipleWindows(true);
		s.setSupportZoom(true);
		// Overview mode with a wide viewport starts a page zoomed out to the panel's width.
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				mTitleTextView.setText(title);
				mTitleTextView.setSelected(true);
			}
		});
		// A plain WebViewClient keeps followed links inside this view instead of handing them to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());
		frame.addView(mWebView, lp);
		addView(frame, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	public GSWebViewPopupLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public GSWebViewPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public GSWebViewPopupLayout(Context context) {
		super(context);
		initialize(context);
	}
}
