package com.zentefen.purchaseV3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app billing v3 for the purchase page: set-up, inventory, buy and consume. Queries
 * and consumes run on a background thread and report on the main thread.
 */
public class ZenteFenIabHelper {
	private static final String TAG = "ZenteFenIabHelper";
	/**
	 * Zero and above are the service's codes; the negative IABHELPER codes come from this class.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;
	/**
	 * The index equals the response code, e.g. index 7 is "7:Item Already Owned".
	 */
	private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
			+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(ZenteFenIabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(ZenteFenPurchase purchase, ZenteFenIabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<ZenteFenPurchase> purchases, List<ZenteFenIabResult> results);
	}

	private final Context mContext;
	/**
	 * Results of async work are posted here, so listeners run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	/**
	 * Only one purchase, query or consume runs at a time; flagStartAsync throws on a second.
	 */
	private boolean mAsyncInProgress = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Matched in handleActivityResult to tell this flow's result from others.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** The public key would check the service's signatures; the game's server checks them. */
	public ZenteFenIabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public static String getResponseDesc(int code) {
		if (code >= 0 && code < RESPONSE_DESC.length)
			return RESPONSE_DESC[code];
		return code + ":Helper error";
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Only a successful setup blocks a second call.
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// With no Play billing service to bind, the listener is called at once, on this thread,
		// with code 3.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new ZenteFenIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Checks support only for the "inapp" type at API version 3.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only code 0 counts as set up. Any other code, including -1001, leaves later
				// operations throwing IllegalStateException.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Setup finished: " + response);
				listener.onIabSetupFinished(new ZenteFenIabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		// Unbinds only if startSetup got as far as binding.
		if (mServiceConn != null && mContext != null)
			mContext.unbindService(mServiceConn);
		mSetupDone = false;
		mServiceConn = null;
		mService = null;
		// Dropping the listener makes a late activity result return false.
		mPurchaseListener = null;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private void flagStartAsync(String operation) {
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another is in progress.");
		mAsyncInProgress = true;
	}

	/**
	 * Public, so a caller can clear the flag when handleActivityResult is never reached.
	 */
	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		// The flag is set before calling the service, and each early exit below clears it.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new ZenteFenIabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The flag stays set until handleActivityResult sees this request code.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new ZenteFenIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new ZenteFenIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/** Ends the purchase flow that launchPurchaseFlow started; false for another request code. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// For another request code, returns false and leaves the flag set.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new ZenteFenIabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				ZenteFenPurchase purchase = new ZenteFenPurchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new ZenteFenIabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException | NullPointerException e) {
				listener.onIabPurchaseFinished(new ZenteFenIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// The activity returned OK but the service did not, so the service's code is reported.
			listener.onIabPurchaseFinished(new ZenteFenIabResult(response, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new ZenteFenIabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new ZenteFenIabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response."), null);
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		runInBackground(new Runnable() {
			@Override
			public void run() {
				final ZenteFenInventory inv = new ZenteFenInventory();
				ZenteFenIabResult result;
				try {
					// Purchases are queried first; sku details follow only if that succeeded and
					// querySkuDetails is true.
					int response = queryPurchases(inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inv, moreSkus);
					result = new ZenteFenIabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new ZenteFenIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new ZenteFenIabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final ZenteFenIabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Cleared just before the listener runs, so the listener can start the
						// next async operation, such as a consume.
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		});
	}

	private int queryPurchases(ZenteFenInventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; purchases != null && i < purchases.size(); ++i) {
				ZenteFenPurchase purchase = new ZenteFenPurchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i));
				// Keyed by sku, so a later purchase of the same sku replaces the earlier one.
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			// Pages continue until the token is null or empty.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(ZenteFenInventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned skus come first, then the extra ones without duplicates: owned [a] with more [a,
		// b] gives [a, b].
		ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku))
					skus.add(sku);
			}
		}
		// With nothing to ask about, returns OK without calling the service.
		if (skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		for (int i = 0; list != null && i < list.size(); ++i) {
			ZenteFenSkuDetails d = new ZenteFenSkuDetails(list.get(i));
			inv.mSkuMap.put(d.getSku(), d);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private ZenteFenIabResult consume(ZenteFenPurchase purchase) {
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new ZenteFenIabResult(response, response == BILLING_RESPONSE_RESULT_OK
					? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new ZenteFenIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
		}
	}

	public void consumeAsync(final ZenteFenPurchase purchase, final OnConsumeFinishedListener listener) {
		consumeAsync(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<ZenteFenPurchase> purchases, List<ZenteFenIabResult> results) {
				// The list holds one purchase, so results always has index 0.
				listener.onConsumeFinished(purchase, results.get(0));
			}
		});
	}

	public void consumeAsync(final List<ZenteFenPurchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		runInBackground(new Runnable() {
			@Override
			public void run() {
				final List<ZenteFenIabResult> results = new ArrayList<ZenteFenIabResult>();
				// Consumed one after another. A failure does not stop the rest, and results line
				// up by index with purchases.
				for (ZenteFenPurchase purchase : purchases)
					results.add(consume(purchase));
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		});
	}

	private static void runInBackground(Runnable r) {
		Thread t = new Thread(r, "IabHelper");
		// A daemon thread never keeps the process from exiting.
		t.setDaemon(true);
		t.start();
	}
}
