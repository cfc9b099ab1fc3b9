package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The shared "GS" layer's view of the running game: its activity and GL view.
 */
public class GSGameInstance {
	/**
	 * Created eagerly, so getSharedInstance never returns null, but the activity and view stay
	 * null until setActivity.
	 */
	private static final GSGameInstance sInstance = new GSGameInstance();

	private Activity mActivity;
	private GLSurfaceView mGLSurfaceView;

	public static GSGameInstance getSharedInstance() {
		return sInstance;
	}

	/**
	 * Both are kept as given. Call this from the activity before any other method here.
	 */
	public void setActivity(Activity activity, GLSurfaceView glSurfaceView) {
		mActivity = activity;
		mGLSurfaceView = glSurfaceView;
	}

	public Context getContext() {
		return mActivity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public GLSurfaceView getGLSurfaceView() {
		return mGLSurfaceView;
	}

	public void runOnUIThread(Runnable r) {
		// Throws NullPointerException if setActivity has not been called yet.
		mActivity.runOnUiThread(r);
	}

	public void runOnGLThread(Runnable r) {
		Cocos2dxHelper.runOnGLThread(r);
	}
}
