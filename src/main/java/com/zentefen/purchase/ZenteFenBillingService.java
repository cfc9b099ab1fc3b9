package com.zentefen.purchase;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Google Play billing v2: binds the market billing service and sends it requests, each once the
 * service is connected. Answers come back through ZenteFenBillingReceiver.
 */
public class ZenteFenBillingService extends Service implements ServiceConnection {
	/**
	 * Static and keyed by the id the service returns, so the receiver can route a later
	 * RESPONSE_CODE broadcast to its request. Each entry leaves when its code arrives.
	 */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();
	/**
	 * Set by setContext. Until then, getPurchaseInformation does nothing.
	 */
	private static ZenteFenBillingService sActive;
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * Holds requests made before the service connects; they run in order in onServiceConnected.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private IMarketBillingService mService;
	private boolean mBound;
	private Context mContext;

	/**
	 * Not static, so each request reads this service's mContext and mService. Create requests with
	 * service.new.
	 */
	abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		Bundle makeRequestBundle() {
			Bundle request = new Bundle();
			request.putString(ZenteFenPurchaseConsts.BILLING_REQUEST_METHOD, mMethod);
			// Market billing API version 2.
			request.putInt(ZenteFenPurchaseConsts.BILLING_REQUEST_API_VERSION, 2);
			request.putString(ZenteFenPurchaseConsts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		void run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle());
			ZenteFenPurchaseConsts.ResponseCode code = ZenteFenPurchaseConsts.ResponseCode.valueOf(
					response.getInt(ZenteFenPurchaseConsts.BILLING_RESPONSE_RESPONSE_CODE));
			long requestId = response.getLong(ZenteFenPurchaseConsts.BILLING_RESPONSE_REQUEST_ID, -1);
			// Only a non-negative id is recorded. Without one, no later response code can reach
			// this request.
			if (requestId >= 0)
				sSentRequests.put(requestId, this);
			// onResponse sees the synchronous code; the asynchronous one comes later through
			// responseCodeReceived.
			onResponse(response, code);
		}

		void onResponse(Bundle response, ZenteFenPurchaseConsts.ResponseCode code) {
		}

		void responseCodeReceived(ZenteFenPurchaseConsts.ResponseCode code) {
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		Bundle makeRequestBundle() {
			Bundle request = super.makeRequestBundle();
			request.putString(ZenteFenPurchaseConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null)
				request.putString(ZenteFenPurchaseConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			return request;
		}

		@Override
		void onResponse(Bundle response, ZenteFenPurchaseConsts.ResponseCode code) {
			PendingIntent pendingIntent = response.getParcelable(ZenteFenPurchaseConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			// A failure or a missing buy intent reports the code at once instead of opening the
			// buy page.
			if (code != ZenteFenPurchaseConsts.ResponseCode.RESULT_OK || pendingIntent == null)
				responseCodeReceived(code);
			else
				ZenteFenPurchaseResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
		}

		@Override
		void responseCodeReceived(ZenteFenPurchaseConsts.ResponseCode code) {
			ZenteFenPurchaseResponseHandler.responseCodeReceived(this, code);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			super("GET_PURCHASE_INFORMATION");
			mNotifyIds = notifyIds;
		}

		@Override
		Bundle makeRequestBundle() {
			Bundle request = super.makeRequestBundle();
			// A fresh nonce for every request.
			request.putLong(ZenteFenPurchaseConsts.BILLING_REQUEST_NONCE, sRandom.nextLong());
			request.putStringArray(ZenteFenPurchaseConsts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return request;
		}
	}

	public void setContext(Context context) {
		// Keeps the application context, so no activity is held.
		mContext = context.getApplicationContext();
		sActive = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so nothing can bind to this service.
		return null;
	}

	/** False when no market billing service resolves on the device. */
	public boolean checkBillingSupported() {
		Intent intent = new Intent(ZenteFenPurchaseConsts.MARKET_BILLING_SERVICE_ACTION);
		// Pinned to the Play Store package, so only its billing service is resolved and bound.
		intent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty())
			return false;
		if (!mBound)
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return runRequest(new RequestPurchase(productId, developerPayload));
	}

	private synchronized boolean runRequest(BillingRequest request) {
		if (mService == null) {
			// Queued until the service connects. The return value says only whether billing
			// resolved, not how the request went.
			mPendingRequests.add(request);
			return checkBillingSupported();
		}
		try {
			request.run();
			return true;
		} catch (RemoteException e) {
			// The binder is dropped and the request is not retried.
			mService = null;
			return false;
		}
	}

	static void getPurchaseInformation(String notifyId) {
		ZenteFenBillingService service = sActive;
		// Null notify ids are ignored.
		if (service != null && notifyId != null)
			service.runRequest(service.new GetPurchaseInformation(new String[] { notifyId }));
	}

	static void checkResponseCode(long requestId, int responseCode) {
		// Removed here, so a response code reaches its request at most once.
		BillingRequest request = sSentRequests.remove(requestId);
		if (request != null)
			request.responseCodeReceived(ZenteFenPurchaseConsts.ResponseCode.valueOf(responseCode));
	}

	public void unbind() {
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
			mService = null;
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Requests run in the order they were queued.
		while (!mPendingRequests.isEmpty())
			runRequest(mPendingRequests.removeFirst());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
