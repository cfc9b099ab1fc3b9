// Stand-in for the Cocos2d-x engine's GL view: a GLSurfaceView whose keys go to the engine.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView sInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnKeyUp(keyCode);
			}
		});
		return true;
	}

	private static native void nativeOnKeyUp(int keyCode);
}
