/*
 * A WebView subclass that decides where a released Back key goes. With swallowing on, which is the
 * default, it forwards the key to the Cocos2d-x GL surface view so the game engine handles it.
 * With swallowing off, it posts PURCHASE_CLOSE_POPWINDOW to GameInstance's handler instead. Every
 * other key gets the standard WebView handling.
 */
package com.zentefen.texas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GSWebView extends WebView {
	private Boolean mSwallowKey = true;
	public void setSwallowKey(Boolean doSwallow) { mSwallowKey = doSwallow; }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is always reported as handled, whichever branch runs.
		boolean ret = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mSwallowKey == false)
				{
					// back key closes the purchase popup window
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW.ordinal(), 0, 0, null).sendToTarget();
				}
				else
				{
					// pass message back into the game engine
					Cocos2dxGLSurfaceView.getInstance().onKeyUp(keyCode,  event);
				}
				break;
			default:
				ret = super.onKeyUp(keyCode, event);
				break;
		}
		return ret;
	}

	public GSWebView(Context context) {
		super(context);
	}
	public GSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
