// Stand-in for Facebook SDK 3's LikeActionController (not served): one controller per object id;
// toggling flips the liked state locally (no Facebook server) and broadcasts the update.
package com.facebook.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class LikeActionController {
	public static final String ACTION_LIKE_ACTION_CONTROLLER_UPDATED = "com.facebook.sdk.LikeActionController.UPDATED";
	public static final String ACTION_LIKE_ACTION_CONTROLLER_DID_ERROR = "com.facebook.sdk.LikeActionController.DID_ERROR";
	public static final String ACTION_LIKE_ACTION_CONTROLLER_DID_RESET = "com.facebook.sdk.LikeActionController.DID_RESET";
	public static final String ACTION_OBJECT_ID_KEY = "com.facebook.sdk.LikeActionController.OBJECT_ID";

	private static final Map<String, LikeActionController> sControllers = new HashMap<String, LikeActionController>();

	public interface CreationCallback {
		void onComplete(LikeActionController likeActionController);
	}

	private final Context mContext;
	private final String mObjectId;
	private boolean mIsObjectLiked;

	private LikeActionController(Context context, String objectId) {
		mContext = context.getApplicationContext();
		mObjectId = objectId;
	}

	public static void getControllerForObjectId(Context context, String objectId, CreationCallback callback) {
		LikeActionController controller = sControllers.get(objectId);
		if (controller == null) {
			controller = new LikeActionController(context, objectId);
			sControllers.put(objectId, controller);
		}
		callback.onComplete(controller);
	}

	public boolean isObjectLiked() {
		return mIsObjectLiked;
	}

	public void toggleLike(Activity activity, Bundle analyticsParameters) {
		// The activity and analytics parameters are ignored, and this stub never sends the
		// DID_ERROR or DID_RESET broadcasts.
		mIsObjectLiked = !mIsObjectLiked;
		Intent intent = new Intent(ACTION_LIKE_ACTION_CONTROLLER_UPDATED);
		intent.putExtra(ACTION_OBJECT_ID_KEY, mObjectId);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
