/*
 * Keeps one like-button state tied to a single Facebook object id. setup stores the context and,
 * only when the id differs from the current one (empty counts as null), drops the old receiver and
 * pending callback and asks LikeActionController for a controller. When creation completes, the
 * callback stores the controller and registers a local broadcast receiver. The receiver posts the
 * liked state to the game's GL thread, forwards errors, and rebuilds the association on reset.
 * facebookLikeButtonToggle_ toggles the like on the UI thread once a controller exists, and it
 * needs the stored context to be an Activity.
 */
package com.sylelor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.internal.LikeActionController;
import com.facebook.internal.Utility;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.GameInstance;

public class GSFacebookLikeButton
{
	private Context mContext;
    private String mObjectId;
    private LikeActionController mLikeActionController;
    private LikeActionControllerCreationCallback creationCallback;
    private BroadcastReceiver broadcastReceiver;	
    
    private OnErrorListener onErrorListener;
	private static GSFacebookLikeButton sInstance;
	
	private GSFacebookLikeButton() {}
	
	/**
	 * Lazily creates the single instance that setup, the toggle entry point and the inner classes
	 * all share.
	 */
	public static GSFacebookLikeButton getInstance()
	{
		if (sInstance == null)
			sInstance = new GSFacebookLikeButton();
		
		return sInstance;
	}

    public void setup(Context context, String objectId) 
    {
        mContext = context;
        
        // Coerce empty objectIds to null, then re-check for diffs.
        objectId = Utility.coerceValueIfNullOrEmpty(objectId, null);
        if (!Utility.areObjectsEqual(objectId, mObjectId)) 
        {
            setObjectIdForced(objectId);
        }
    }
	
    private void setObjectIdForced(String objectId) 
    {
        // Tearing down first means at most one registered receiver and one live creation callback
        // exist at a time. The reset broadcast also comes through here with the same id to rebuild
        // everything.
        tearDownObjectAssociations();

        mObjectId = objectId;
        if (!Utility.isNullOrEmpty(objectId)) 
        {
            // A fresh callback is made per request, so cancelling the previous one in teardown
            // stops a late completion from attaching a controller for an old id.
            creationCallback =  new LikeActionControllerCreationCallback();
            LikeActionController.getControllerForObjectId(mContext, objectId, creationCallback);
        }

    }
    
    private void associateWithLikeActionController(LikeActionController likeActionController) 
    {
        mLikeActionController = likeActionController;
        broadcastReceiver = new LikeControllerBroadcastReceiver();

        // Register for broadcasts from the LikeActionController.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);

        IntentFilter filter = new IntentFilter();
        filter.addAction(LikeActionController.ACTION_LIKE_ACTION_CONTROLLER_UPDATED);
        filter.addAction(LikeActionController.ACTION_LIKE_ACTION_CONTROLLER_DID_ERROR);
        filter.addAction(LikeActionController.ACTION_LIKE_ACTION_CONTROLLER_DID_RESET);
        broadcastManager.registerReceiver(broadcastReceiver, filter);
    }
    
    /**
     * Unregisters the receiver and cancels the pending callback, then clears the controller so the
     * toggle and the update handler see no controller until a new one arrives.
     */
    private void tearDownObjectAssociations() 
    {
        if (broadcastReceiver != null) 
        {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            broadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (creationCallback != null) 
        {
            creationCallback.cancel();
            creationCallback = null;
        }
        mLikeActionController = null;
    }
    
    // JNI
    private static void facebookLikeButtonToggle_()
    {
    	// Does nothing until setup has given both a context and an object id.
    	if (getInstance().mContext == null || getInstance().mObjectId == null)
    		return;
    	
    	// The cast throws ClassCastException if setup was given a Context that is not an Activity.
    	Activity ac = (Activity) getInstance().mContext;
    	
    	ac.runOnUiThread(new Runnable() {
    	    public void run()
    	    {
    	    	// The controller comes later than the object id, and a reset clears it for a while.
    	    	if (getInstance().mLikeActionController != null)
    	    		getInstance().mLikeActionController.toggleLike( (Activity)(getInstance().mContext), null );
    	    }
    	});    	
    }
	
	public interface OnErrorListener
	{
		void onError(Bundle extras);
	}
	    
    private class LikeControllerBroadcastReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Broadcasts with no extras, or with an empty object id, are treated as matching this
            // button.
            boolean objectIdsMatch = true;
            if (extras != null) 
            {
                String otherObjectId =
                        extras.getString(LikeActionController.ACTION_OBJECT_ID_KEY);

                if (!Utility.isNullOrEmpty(otherObjectId)) 
                {
                    objectIdsMatch = Utility.areObjectsEqual(mObjectId, otherObjectId);
                }
            }

            if (objectIdsMatch)
            {
                if (LikeActionController.ACTION_LIKE_ACTION_CONTROLLER_UPDATED.equals(action)) 
                {
                    // Read here, on the thread that sets and clears the controller.
                    if (mLikeActionController == null)
                        return;
                    // The liked flag is turned into "1" or "0" here, so the GL-thread runnable
                    // only carries a string and does not touch the controller.
                    final String isLiked = mLikeActionController.isObjectLiked() ? "1" : "0";
                    GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                        @Override
                        public void run() 
                        {
                            // update notify state.
                            ProfileData.postNotificationMessageWithValue("NotifyIsFacebookLiked", isLiked);
                        }
                    });
                    
                } 
                else if (LikeActionController.ACTION_LIKE_ACTION_CONTROLLER_DID_ERROR.equals(action)) 
                {
                    if (onErrorListener != null) 
                    {
                        onErrorListener.onError(extras);
                    }
                } 
                else if (LikeActionController.ACTION_LIKE_ACTION_CONTROLLER_DID_RESET.equals(action)) 
                {
                    // Re-running with the current id unregisters this receiver, cancels nothing
                    // pending, and requests a new controller.
                    setObjectIdForced(mObjectId);
                }
            }
        }
    }
    
    private class LikeActionControllerCreationCallback implements LikeActionController.CreationCallback 
    {
        /**
         * Set by cancel, so a completion that arrives after teardown is ignored.
         */
        private boolean isCancelled;

        public void cancel()
        {
            isCancelled = true;
        }

        @Override
        public void onComplete(LikeActionController likeActionController) 
        {
            if (!isCancelled)
            {
                associateWithLikeActionController(likeActionController);
            }
        }
    }
}
