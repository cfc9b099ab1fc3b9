/*
 * Hosts a web payment page inside a hidden RelativeLayout and connects it to native billing:
 * in-app billing through ZenteFenIabHelper or the older ZenteFenBillingService, the MeasyPayment
 * SDK, a PayPal device reference token, and auto-fill of SMS codes. Page JavaScript calls the
 * "zentefen" bridge, which turns each JSON command into a message on GameInstance's shared
 * Handler; handleMessage switches on those message codes, and the IAB listeners report back
 * through the same messages or through notifications posted on the game's GL thread. Purchase data
 * is persisted through GameInstance, and while it is present no new purchase can start.
 * setWebViewMargins creates the web view, so it must run before any method that loads a URL. The
 * content view, the IAB-enabled flag and the SKU inventory cache are static, so every instance
 * shares them.
 */
package com.zentefen.texas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelnedor.android.aeriapoker.R;
import com.sylelor.GSSwrve;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.ZenteFenSMSReceiver;
import com.zentefen.purchase.ZenteFenBillingService;
import com.zentefen.purchase.ZenteFenPurchaseConsts;
import com.zentefen.purchase.ZenteFenPurchaseObserver;
import com.zentefen.purchase.ZenteFenPurchaseResponseHandler;
import com.zentefen.purchaseV3.ZenteFenIabHelper;
import com.zentefen.purchaseV3.ZenteFenIabResult;
import com.zentefen.purchaseV3.ZenteFenInventory;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.zentefen.purchaseV3.ZenteFenSkuDetails;
import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.Data.PurchaseData;
import com.measy.sdk.MeasyPayment;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.paypal.android.MECL.PayPal;
import com.paypal.android.MECL.PayPalListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own dialog cancel listener, SMS observer and PayPal token listener; only the SMS
 * and token callbacks do any work.
 */
public class PurchaseLayout extends RelativeLayout implements DialogInterface.OnCancelListener,
	ZenteFenSMSReceiver.ZenteFenSMSReceiverObserver, PayPalListener {

	private static final String TAG = "PurchaseActivity2";

	/**
	 * Passed to PayPal.fetchDeviceReferenceTokenWithAppID and setLanguage when the host requires a
	 * device reference token.
	 */
	private static final String PAYPAL_APPID = "YOUR_PAYPAL_APP_ID";
	private static final String PAYPAL_LANG = "en_US";
	private static final int PAYPAL_SERVER = 1;

	/**
	 * Account and service code sent with every MeasyPayment.pay call in the PURCHASE_JSCMD_MEASY
	 * branch.
	 */
	private static final String MEASY_ACCOUNT = "YOUR_MEASY_ACCOUNT";
	private static final String MEASY_SERVICE_CODE = "YOUR_MEASY_SERVICE_CODE";

	/**
	 * Matches a whole message that contains a run of six or more digits with whitespace on both
	 * sides. Group 1 keeps that whitespace, so callers trim it. The leading part is greedy, so the
	 * last such run wins: "a 111111 b 222222 c" yields " 222222 ".
	 */
	private static final Pattern FET_SMS_PATTERN = Pattern
			.compile("[\\s\\S]{0,}(\\s[0-9]{6,}\\s)[\\s\\S]{0,}");
	/**
	 * Static, so it refers to the most recently constructed instance; both kinds of popup are
	 * added to it and removed from it.
	 */
	private static RelativeLayout mContentView;
	
	/**
	 * Set only by checkMeasyEnable and never cleared; when true it adds 4 to the payment flags
	 * sent to the page.
	 */
	private boolean bMEASYEnable = false;
	/**
	 * Static and shared by every instance. The IAB setup callback sets it; it is read when
	 * building the page URL, when choosing the purchase path and when formatting purchase data.
	 */
	private static boolean bIABV3Enable = false;

	/**
	 * Created by recreateWebView when setWebViewMargins finds it null; most other methods use it
	 * without a null check.
	 */
	private GSWebView mWebView = null;
	/**
	 * Popup opened by the page through a new window (see onCreateWindow); null when none is shown.
	 */
	private GSWebViewPopupLayout mWebViewPopupLayout;
	/**
	 * Popup padding in pixels (40dp); popups use it left and right, and half of it top and bottom.
	 */
	private int mWebViewPopupPadding;
	/**
	 * Help-page popup. closePopupWebView closes this one before the page popup.
	 */
	private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;
	private String mWeburl;

	/**
	 * Shown while the page loads; dismissed by PURCHASE_PROGRESS_SHOW with arg1 0 or when loading
	 * completes.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Non-cancelable builder reused for every alert in this class.
	 */
	private AlertDialog.Builder mAlertDialogBuilder;

	/**
	 * Null until receivedDeviceReferenceToken runs; while null, an empty drt value is sent.
	 */
	private String mDeviceReferenceToken;

	/**
	 * Holds the MEASY return URL; PURCHASE_JSCMD_MEASY sets it and PURCHASE_MEASY_RESULT loads it.
	 */
	private String mGoogleBillingSuccessCallback;
	private String mGoogleBillingFailCallback;
	private ZenteFenSMSReceiver mSMSReceiver;
	/**
	 * URL prefix the extracted SMS code is appended to; set by the auto_fill_fetsms command.
	 */
	private String mFETSMSCallback;
	/**
	 * Registered with ZenteFenPurchaseResponseHandler in initialize and unregistered in onDestroy.
	 */
	private PurchaseObserver mPurchaseObserver;
	private ZenteFenBillingService mBillingService;
	/**
	 * Created in PURCHASE_GOOGLE_IAB_SETUP; null before that and after onDestroy.
	 */
	private ZenteFenIabHelper mHelper;

	private Context mContext;

	/**
	 * Set on each URL load, so the first load that completes afterwards replays persisted purchase
	 * data.
	 */
	private boolean mIsFirstInWeb = false;
	/**
	 * Lets the first load with empty extra text through; later empty loads are skipped until
	 * webviewGoHome sets it again.
	 */
	private boolean mIsFirstWebLoad = true;
	private int mIabRetryCount = 0;
	
	/**
	 * Collect every original JSON and signature passed to storeAndPassJSONArray. Only initialize
	 * and onConsumeMultiFinished reset them, so one report can also carry earlier purchases.
	 */
	private JSONArray jAllSignatureArray = new JSONArray();
	private JSONArray jAllPurchaseArray = new JSONArray();
	
	/**
	 * Static SKU detail cache filled by mGotSkuDetailListener. While it is null, revenue tracking
	 * is skipped or the details are fetched first.
	 */
	public static ZenteFenInventory mZenteFenInventory = null;
	/**
	 * SKUs from the last PURCHASE_SKUDETAIL_REQUEST; the detail string follows this order.
	 */
	private List<String> mSkuList; 

	/**
	 * Receives the IAB purchase result. A failure becomes a PURCHASE_GOOGLE_IAB_RESULT message
	 * with arg1 0 and a text. A success sends the purchase with arg1 1 so handleMessage persists
	 * it, then notifies the game and reports revenue.
	 */
	ZenteFenIabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new ZenteFenIabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(ZenteFenIabResult result,
				ZenteFenPurchase purchase) {
			Log(Log.DEBUG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Codes 4, 1, 3, 7 and -1005 each map to a localized string, and 1 and -1005 share the
			// cancel text; any other code shows the result's own message.
			if (result.isFailure()) {
				// Handle error
				if (result.getResponse() == 4) {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
											.ordinal(),
									0,
									0,
									getContext()
											.getString(
													R.string.zentefen_purchase_google_item_unavailable))
							.sendToTarget();
				} else if (result.getResponse() == 1) {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
											.ordinal(),
									0,
									0,
									getContext().getString(
											R.string.zentefen_purchase_google_cancel))
							.sendToTarget();
				} else if (result.getResponse() == 3) {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
											.ordinal(),
									0,
									0,
									getContext()
											.getString(
													R.string.zentefen_purchase_google_unavailable))
							.sendToTarget();
				} else if (result.getResponse() == 7) {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
											.ordinal(),
									0,
									0,
									getContext().getString(R.string.zentefen_purchase_has_unfinished))
							.sendToTarget();
				} else if (result.getResponse() == -1005) {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
											.ordinal(),
									0,
									0,
									getContext().getString(
											R.string.zentefen_purchase_google_cancel))
							.sendToTarget();
				} 
				else {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
											.ordinal(), 0, 0,
									result.getMessage()).sendToTarget();
				}
			} else {
				// Adds this purchase to the shared arrays and captures the wrapper before the
				// notification runs on the GL thread.
				final JSONArray jAllArray = storeAndPassJSONArray(purchase);
				
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(), 1, 0, purchase)
						.sendToTarget();

				// The notification value is "iapp_bill_consume " followed by
				// [[originalJson...],[signature...]], and the order id is posted separately.
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {						
						ProfileData
								.postNotificationMessageWithValue(
										"NotifyPurchaseFinish",
										"iapp_bill_consume "
												+ jAllArray.toString());
						ProfileData.postNotificationMessageWithValue("NotifyPurchaseOrderId", purchase.getOrderId());

						MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
				        // Revenue tracking is skipped when the tracker or the SKU cache is
				        // missing; both notifications have already been posted by then.
				        if (mobileAppTracker == null || mZenteFenInventory == null)
				        {
				           return;
				        }	
				        String purchaseData = purchase.getOriginalJson();
				        String dataSignature = purchase.getSignature();
				        
						String orderID = purchase.getSku();
						if (mZenteFenInventory.hasDetails(orderID)) {
							ZenteFenSkuDetails details = mZenteFenInventory.getSkuDetails(orderID);
							
							// Converts micro units to currency units: "4990000" gives 4.99.
							double revenue = (double) Double.parseDouble(details.getAmountMicro()) / 1000000d;							
							MATEventItem item = new MATEventItem(PurchaseData.getItemNameBySku(orderID), 1, revenue, revenue, purchase.getSku(),
							          null, null, null, null);
							ArrayList<MATEventItem> mobileAppTrackeritems = new ArrayList<MATEventItem>(1);
					        mobileAppTrackeritems.add(item);
					        
					        mobileAppTracker.measureAction("purchase", mobileAppTrackeritems, revenue, details.getCurrency(), purchase.getOrderId(), 
					        							purchaseData, dataSignature);
						}
					}
				});
			}
		}
	};

	/**
	 * Handles a single consume. Success tells the game the consume finished; failure reports the
	 * purchase with the same payload shape used for purchases.
	 */
	ZenteFenIabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new ZenteFenIabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(ZenteFenPurchase purchase, ZenteFenIabResult result) {
			if (result.isSuccess()) {
	            
				Log(Log.DEBUG, "Consume Success");
				
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ProfileData.postNotificationMessage("NotifyConsumeFinish");						
					}
				});
			} else {
				Log(Log.DEBUG, "Consume Failed" + result);
				// Reads the shared arrays, so the failure payload also lists purchases stored
				// since their last reset.
				final JSONArray jAllArray = storeAndPassJSONArray(purchase);
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ProfileData
								.postNotificationMessageWithValue(
										"NotifyPurchaseFailed",
										"iapp_bill_consume "
												+ jAllArray.toString());
					}
				});
			}
		}		
	};

	/**
	 * Handles batch consume results. Purchases and results are paired by index, so the two lists
	 * need the same length.
	 */
	ZenteFenIabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new ZenteFenIabHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(
					List<ZenteFenPurchase> purchases,
					List<ZenteFenIabResult> results) {
				
				final JSONArray jAllArray = new JSONArray();
				// Replaces the shared arrays so that this batch reports only its own failures.
				jAllPurchaseArray = new JSONArray();
				jAllSignatureArray = new JSONArray();

				for (int i = 0; i < purchases.size(); i++) {
					ZenteFenIabResult result = results.get(i);
					final ZenteFenPurchase purchase = purchases.get(i);
					
					if(result.isSuccess())
					{
						// When the inventory is not cached yet, details for this SKU are fetched
						// first and the revenue is tracked in that callback.
						if (mZenteFenInventory == null)
                        {
							
							List<String> moreSkus = new ArrayList<String>();
							moreSkus.add(purchase.getSku());
							mHelper.flagEndAsync();
                            mHelper.queryInventoryAsync(true, moreSkus, new ZenteFenIabHelper.QueryInventoryFinishedListener(){
                                @Override
                                public void onQueryInventoryFinished(ZenteFenIabResult result, final ZenteFenInventory inv)
                                {
                                	if (inv.hasDetails(purchase.getSku())) {
										ZenteFenSkuDetails details = inv.getSkuDetails(purchase.getSku());
										
										double revenue = (double) Double.parseDouble(details.getAmountMicro()) / 1000000d;
										GSSwrve.trackIAP(purchase.getSku(), revenue, details.getCurrency());
									}                        	
                                }
                            });
                        }
						else
						{
							if (mZenteFenInventory.hasDetails(purchase.getSku())) {
								ZenteFenSkuDetails details = mZenteFenInventory.getSkuDetails(purchase.getSku());
								
								double revenue = (double) Double.parseDouble(details.getAmountMicro()) / 1000000d;
								GSSwrve.trackIAP(purchase.getSku(), revenue, details.getCurrency());
							}							
                        }
						
						Log(Log.DEBUG, purchase.getSku() + "had consumed success");
						// Clears persisted purchase data, which lets PURCHASE_JSCMD_GOOGLE_IAB
						// start a new purchase.
						GameInstance.getSharedInstance().savePurchaseData(null);
					
						GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								ProfileData.postNotificationMessage("NotifyConsumeFinish");
							}
						});
					}
					else
					{
						// A failed consume stores the purchase's toString text rather than its
						// original JSON.
						jAllPurchaseArray.put(purchase.toString());
						jAllSignatureArray.put(purchase.getSignature());
						jAllArray.put(jAllPurchaseArray);
						jAllArray.put(jAllSignatureArray);
					}
				}
				
				// Posted once after the loop, and only when at least one consume failed.
				if(jAllArray.length() > 0)
				{
					GameInstance.getSharedInstance().runOnGLThread(
							new Runnable() {
								@Override
								public void run() {
									ProfileData
											.postNotificationMessageWithValue(
													"NotifyPurchaseFailed",
													"iapp_bill_consume "
															+ jAllArray
																	.toString());
								}
							});
				}
			}								
	};

	/**
	 * Runs after IAB setup and reports every purchase the inventory query returns, so the game can
	 * finish them. Nothing is posted when the query fails or returns no purchases.
	 */
	ZenteFenIabHelper.QueryInventoryFinishedListener mGotOldPurchaseListener = new ZenteFenIabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inventory) {
			if (result.isFailure()) {
				Log(Log.DEBUG, "failed to query inventory");
			} else {
				List<ZenteFenPurchase> allPurchase = inventory
						.getAllPurchases();

				if (inventory.getAllPurchases().size() == 0) {
					Log(Log.DEBUG, "all consume");
				} else {
					// The payload is [[originalJson...],[signature...]], with matching indexes in
					// the two arrays.
					final JSONArray jAllArray = new JSONArray();
					JSONArray jOriginalJsonArray = new JSONArray();
					JSONArray jSignatureArray = new JSONArray();
					for (int i = 0; i < allPurchase.size(); i++) {
						ZenteFenPurchase purchase = allPurchase.get(i);
						jOriginalJsonArray.put(purchase.getOriginalJson());
						jSignatureArray.put(purchase.getSignature());
					}

					jAllArray.put(jOriginalJsonArray);
					jAllArray.put(jSignatureArray);

					GameInstance.getSharedInstance().runOnGLThread(
							new Runnable() {
								@Override
								public void run() {
									ProfileData
											.postNotificationMessageWithValue(
													"NotifyHaveOldPurchase",
													"iapp_bill_consume "
															+ jAllArray
																	.toString());
								}
							});
				}
			}
		}
	};
	
	/**
	 * Caches the inventory statically and posts SKU details as space-separated
	 * sku/currency/micros/price entries. SKUs without details are left out, and an empty result
	 * posts nothing.
	 */
	ZenteFenIabHelper.QueryInventoryFinishedListener mGotSkuDetailListener = new ZenteFenIabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inv) {
            if(!result.isFailure())
            {
                mZenteFenInventory = inv;
                
                String s = "";
                for(int i=0 ; i < mSkuList.size() ; ++i) {
                	final String skuId = mSkuList.get(i);
                    ZenteFenSkuDetails info = inv.getSkuDetails(skuId);
                    
                	if(info != null)
                	{
                		if (i == mSkuList.size() - 1) {
                			// For example, two SKUs give "a/USD/990000/$0.99 b/USD/1990000/$1.99".
                			s += info.getSku() + "/" + info.getCurrency() + "/" + info.getAmountMicro() + "/" + info.getPrice();
						} else {
							s += info.getSku() + "/" + info.getCurrency() + "/" + info.getAmountMicro() + "/" + info.getPrice() + " ";
						}
                	}
                }
                
                final String returnString = s;
                if (!returnString.equals("")) {
					GameInstance.getSharedInstance().runOnGLThread(
							new Runnable() {
								@Override
								public void run() {
									ProfileData
											.postNotificationMessageWithValue(
													"NotifySkuDetailFinish",
													returnString);
								}
							});                	
                }
            }
        }
    };
	
	/**
	 * All three constructors run initialize.
	 */
	public PurchaseLayout(Context context) {
		super(context);
		initialize(context);
	}

	public PurchaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
    }
	
	/**
	 * Inflates the web layout into this view, prepares the dialogs and the legacy billing service,
	 * and starts hidden. The context is cast to Activity for the purchase observer, so it must be
	 * one.
	 */
	private void initialize(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this );
				
		mContext = context;
		// Overwrites the static reference, so popups go to the newest instance.
		mContentView = this;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts 40dp to pixels; at density 2.0 this is 80.
		mWebViewPopupPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40.0f, dm);

		mSMSReceiver = new ZenteFenSMSReceiver();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(context.getString(R.string.zentefen_purchase_loading_content));
		mProgressDialog.setOnCancelListener(this);

		mAlertDialogBuilder = new AlertDialog.Builder(
				context);
		mAlertDialogBuilder.setCancelable(false);

		mPurchaseObserver = new PurchaseObserver((Activity) context, GameInstance
				.getSharedInstance().getHandler());
		mBillingService = new ZenteFenBillingService();
		mBillingService.setContext(context);
        
		// Legacy billing callbacks reach mPurchaseObserver only after this registration.
		ZenteFenPurchaseResponseHandler.register(mPurchaseObserver);
        
		jAllPurchaseArray = new JSONArray();
		jAllSignatureArray = new JSONArray();
		mSkuList = new ArrayList<String>();
		
		mDeviceReferenceToken = null;
		checkMeasyEnable();
		
		setVisibility(GONE);
	}
	
	/**
	 * Turns on the MEASY flag only when the SIM is ready and the API level is above 10; the flag
	 * is never turned off here.
	 */
	public void checkMeasyEnable()
	{
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		Log(Log.ERROR, new StringBuilder().append("Sim.State :")
				.append((tm.getSimState() == TelephonyManager.SIM_STATE_READY) ? "YES" : "NO")
				.toString());

		Log(Log.ERROR, new StringBuilder().append("Build.VERSION > 10 :").append((android.os.Build.VERSION.SDK_INT > 10) ? "YES" : "NO").toString());
		
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY
				&& android.os.Build.VERSION.SDK_INT > 10) {
			bMEASYEnable = true;
		}
	}
	
	/**
	 * Any positive value hides the layout, and zero or less shows it; setIsVisible(1) gives GONE.
	 */
	public void setIsVisible(int Visible)
	{
	        if(Visible > 0)
	        {
	                setVisibility(GONE);
	        }
	        else
	        {
	                setVisibility(VISIBLE);
	        }
	}
	
	public boolean getIsVisible()
	{
	        boolean bRet = false;
	        if(getVisibility() == VISIBLE)
	        {
	                bRet = true;
	        }
	       
	        return bRet;
	}
	
	/**
	 * Creates the web view on first use, which is why it must run before any URL load. Margins are
	 * truncated to int pixels (10.7 becomes 10), and one open popup is closed afterwards.
	 */
	public void setWebViewMargins(float left, float top, float right, float bottom)
	{				
		if(mWebView == null )
		{
		   recreateWebView();		
		}
		
		// The view was added to this RelativeLayout without explicit params, so its params are
		// RelativeLayout.LayoutParams.
		LayoutParams params = (LayoutParams) mWebView.getLayoutParams();
		params.setMargins((int)left, (int)top, (int)right, (int)bottom);
		mWebView.setLayoutParams(params);
		
		closePopupWebView();
	}
	
	/**
	 * If mWebView is null, the reflective invoke throws and the catch absorbs it, so a call before
	 * setWebViewMargins does nothing.
	 */
	public void onResume() {		
		// Invoked reflectively; any failure is ignored
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
        }
	}

	/**
	 * Mirrors onResume, for the pause event.
	 */
	public void onPause() {
		// Invoked reflectively; any failure is ignored
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
        }
	}

	/**
	 * Releases billing resources. unregisterSMSReciever tolerates a receiver that was never
	 * registered, and the helper is disposed only when bIABV3Enable is set.
	 */
	public void onDestroy() {
		ZenteFenPurchaseResponseHandler.unregister(mPurchaseObserver);
		mBillingService.unbind();
		unregisterSMSReciever();
		
		if(bIABV3Enable && mHelper != null)
        {
        	mHelper.dispose();
            mHelper = null;
        } 
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Frees the web view when the layout leaves the window.
		if(mWebView!=null)
		{
			mWebView.destroy();
		}
	}
	
	/**
	 * Requires the web view to exist.
	 */
	public void setUseWideViewPort(boolean useWideViewPort)
	{
		mWebView.getSettings().setUseWideViewPort(useWideViewPort);
	}
	
	/**
	 * Runs one step for each GameInstance.ZenteFenMessages code. The messages come from the IAB
	 * listeners, the legacy observer, the JavaScript bridge and the chrome client, and every case
	 * that completes returns true.
	 */
	public boolean handleMessage(Message msg) {

		switch (GameInstance.ZenteFenMessages.valueOf(msg.what)) {
		case PURCHASE_PROGRESS_SHOW:
			// A non-zero arg1 shows the loading dialog; zero dismisses it.
			if (msg.arg1 != 0) {
				mProgressDialog.show();
			} else {
				mProgressDialog.dismiss();
			}
			break;
		case PURCHASE_GOOGLE_IAB_SETUP:
		{
			Log(Log.DEBUG, "Creating IAB helper.");
            // Setup is asynchronous. Purchases take the legacy service path while bIABV3Enable is
            // false.
            mHelper = new ZenteFenIabHelper(mContext, "");
            mHelper.enableDebugLogging(false);
            try {
            	mHelper.startSetup(new ZenteFenIabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(ZenteFenIabResult result)
                    {
                        if (!result.isSuccess())
                        {
                            Log(Log.DEBUG, result.getResponse() + "!");
                            bIABV3Enable = false;
                        }
                        else
                        {
                            Log(Log.DEBUG, "Setup sucessed");
                            
                            try {
								mHelper.flagEndAsync();								
								// The first query after setup reports leftover purchases through
								// mGotOldPurchaseListener. If it fails to start, the failure is
								// ignored and setup still counts as successful.
								mHelper.queryInventoryAsync(mGotOldPurchaseListener);
							} catch (IllegalStateException e) {
							}
							
                            
                            bIABV3Enable = true;
                        }
                    }
                });
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			break;
		}
		case PURCHASE_GOOGLE_IAB_RESULT:
		{

			// arg1 0 carries an error text that is shown in an alert. arg1 1 carries either a
			// ZenteFenPurchase or an already formatted string, which is persisted.
			if (msg.arg1 == 0) {
				String result = (String) msg.obj;

				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setMessage(result);
				ad.setButton(AlertDialog.BUTTON_NEGATIVE,
						getContext().getString(android.R.string.ok),
						(Message) null);
				ad.show();
			} else {
				String result;
				if (msg.obj instanceof ZenteFenPurchase) {
					ZenteFenPurchase purchase = (ZenteFenPurchase) msg.obj;
					result = generateGooglePurchaseData(
							purchase.getOriginalJson(),
							purchase.getSignature());
				} else {
					result = (String) msg.obj;
				}

				// The persisted string blocks new purchases in PURCHASE_JSCMD_GOOGLE_IAB and is
				// resent to the page after its next completed load.
				GameInstance.getSharedInstance().savePurchaseData(result);
			}
			break;
		}
		case PURCHASE_TRY_TO_CONSUME:
		{
			// Expects a JSON array of [token, sku] pairs; [["t1","s1"],["t2","s2"]] yields two
			// purchases consumed in one batch.
			String consumeString = (String) msg.obj;

			try {
				JSONArray jsonArray = new JSONArray(consumeString);

				List<ZenteFenPurchase> allPurchaseList = new ArrayList<ZenteFenPurchase>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONArray jsonInnerArray = jsonArray.getJSONArray(i);
					// Only the token and SKU are set, with the item type "inapp".
					ZenteFenPurchase purchase = new ZenteFenPurchase("inapp",
							"", "");
					purchase.setToken(jsonInnerArray.getString(0));
					purchase.setSku(jsonInnerArray.getString(1));
					allPurchaseList.add(purchase);
				}

				if (allPurchaseList.size() > 0) {
					mHelper.flagEndAsync();
					mHelper.consumeAsync(allPurchaseList,
							mConsumeMultiFinishedListener);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			break;
		}
		case PURCHASE_MEASY_RESULT:
		{
			String result = null;
			// On success the stored return URL is loaded as it is. On failure R becomes R +
			// "&err_msg=" + the SDK's message.
			if (msg.arg1 == 1) {
				result = String.format(Locale.ENGLISH, "%s",
						mGoogleBillingSuccessCallback);
			} else {
				result = String.format(Locale.ENGLISH, "%s&err_msg=%s",
						mGoogleBillingSuccessCallback, (String) msg.obj);
			}
			Log(Log.ERROR, result);
			mWebView.loadUrl(result);
			break;
		}
		case PURCHASE_JSCMD_BROWSER:
		{
			mWebView.loadUrl((String) msg.obj);
			break;
		}
		case PURCHASE_JSCMD_SMSAPP:
		{
			try {
				// The intent comes from the smsapp JavaScript command; when no app handles it, an
				// alert is shown instead.
				getContext().startActivity((Intent) msg.obj);
			} catch (ActivityNotFoundException e) {
				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setMessage(getContext().getString(R.string.zentefen_purchase_sms_not_support));
				ad.setButton(AlertDialog.BUTTON_NEGATIVE, getContext()
						.getString(android.R.string.ok), (Message) null);
				ad.show();
			}
			break;
		}
		case PURCHASE_JSCMD_AUTO_FETSMS:
		{
			// Only senders holding BROADCAST_SMS can deliver to the receiver. It stays registered
			// until del_purchase or onDestroy unregisters it.
			mFETSMSCallback = (String) msg.obj;
			mSMSReceiver.setSMSReceiverObserver(this);
			getContext().registerReceiver(mSMSReceiver,
					ZenteFenSMSReceiver.INTENT_FILTER,
					"android.permission.BROADCAST_SMS", null);
			break;
		}
		case PURCHASE_JSCMD_GOOGLE_IAB:
		{
			String[] param;
			// The bridge sends an AndroidPaymentParam. A string is split on commas into product id
			// and payload, so "sku1,p1" gives sku1 and p1.
			if (msg.obj instanceof AndroidPaymentParam) {
				AndroidPaymentParam payment = (AndroidPaymentParam) msg.obj;
				param = new String[] { payment.mProductId, payment.mPayload };
			} else {
				param = ((String) msg.obj).split(",");
			}
			
			// A purchase starts only when no purchase data is persisted; otherwise an alert
			// reports the unfinished purchase.
			if (GameInstance.getSharedInstance().loadPurchaseData() == null) {
				if(bIABV3Enable)
				{
					try {
						mHelper.flagEndAsync();						
						// Used once IAB setup has succeeded; the result arrives in
						// mPurchaseFinishedListener, with param[1] passed as the extra data
						// string.
						mHelper.launchPurchaseFlow((Activity) mContext, param[0],
		                        53551106, mPurchaseFinishedListener, param[1]);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// Legacy path: the request is sent only if billing is supported, and responses
					// arrive at PurchaseObserver.
					if(mBillingService.checkBillingSupported()){
						mBillingService.requestPurchase(param[0], param[1]);
					}
				}
			} else {
				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setTitle(R.string.zentefen_purchase_message_title);
				ad.setMessage(getContext().getString(
						R.string.zentefen_purchase_has_unfinished));
				ad.setButton(AlertDialog.BUTTON_NEGATIVE,
						getContext().getString(android.R.string.ok),
						(Message) null);
				ad.show();
			}
			
			break;
		}
		case PURCHASE_JSCMD_MEASY:
		{
			MeasyPaymentParam param = (MeasyPaymentParam) msg.obj;
			// Stored for PURCHASE_MEASY_RESULT, which the SDK callback posts with arg1 1 when the
			// payment went through.
			mGoogleBillingSuccessCallback = param.mReturnUrl;
			MeasyPayment.pay(mContext, MEASY_ACCOUNT, MEASY_SERVICE_CODE, param.mTrxNo, param.mProductName,
					param.mAppKey, param.mProduction, param.mPrice, new MeasyPayment.Callback() {
						@Override
						public void onResult(boolean paid, String errorMessage) {
							GameInstance.postMessage(GameInstance.ZenteFenMessages.PURCHASE_MEASY_RESULT.ordinal(),
									paid ? 1 : 0, 0, errorMessage);
						}
					});
			break;
		}
		case PURCHASE_JSCMD_DEL_PURCHASE:
		{
			// Clears the persisted purchase and stops SMS auto-fill.
			GameInstance.getSharedInstance().savePurchaseData(null);
			mFETSMSCallback = null;
			unregisterSMSReciever();
			break;
		}
		case PURCHASE_JSCMD_CONSUME_PURCHASE:
		{
			try {
				ZenteFenPurchase purchase = (ZenteFenPurchase) msg.obj;
				// Does nothing when IAB setup has not run.
				if (mHelper != null) {
					mHelper.flagEndAsync();
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			break;
		}
		case PURCHASE_JSCMD_GO_PLAY:
		{
			GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					ProfileData.goQuickPlay();
				}
			});
			break;
		}
		case PURCHASE_JSCMD_REQUEST_DRT:
		{
			String callback = (String) msg.obj;

			// The token fetch starts only when the host requires a token and none is cached. The
			// result arrives asynchronously, so this URL may still carry an empty drt.
			if (GameInstance.getSharedInstance().getGetHost().getNeedDrt() == 1
					&& mDeviceReferenceToken == null) {
				PayPal.fetchDeviceReferenceTokenWithAppID(getContext(),
						PAYPAL_APPID, PAYPAL_SERVER, this);
				PayPal.getInstance().setLanguage(PAYPAL_LANG);
			}

			if (callback != null) {
				// Parameters are appended directly to callback, giving
				// "<callback>drt=...&go2Android=<package>&PSKEY=...".
				String url = String
						.format(Locale.ENGLISH,
								"%sdrt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&rand=%d",
								callback, (mDeviceReferenceToken == null) ? ""
										: mDeviceReferenceToken,
								getContext().getPackageName(),
								ProfileData.getSessionKey(), getContext()
										.getPackageName(), GameInstance
										.getSharedInstance().getVersionName(),
								GameRandom.getIntRandomZeroTo(50000));
				mWebView.loadUrl(url);
			}
			break;
		}
		case PURCHASE_JSCMD_SET_MONEY:
		{
			try {

				// Parsed before anything is posted, so a bad value stops the whole step. The money
				// update and notification run on the GL thread, and then two strings are sent to
				// the server.
				final long tmoney = Long.parseLong((String) msg.obj);

				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						ProfileData.setTMoney(tmoney);
						ProfileData.postNotificationMessage("NotifyPurchaseSuccess");
					}
				});

				DataProcess.sendString("login_info_update afterbill 12");
				DataProcess.sendString("session_status [1]");
			} catch (NumberFormatException e) {
				// A non-numeric value only produces a debug report.
				DebugLog.sendDebugLog(GameInstance.getSharedInstance()
						.getPackageName(), GameInstance
						.getSharedInstance().getVersionName(), String.format(
						"got numberformatexception in setmoney = %s",
						(String) msg.obj));
			}
			break;
		}
		case PURCHASE_CLOSE_POPWINDOW:
		{
			closePopupWebView();
			break;
		}
		case PURCHASE_OPEN_TEACHWINDOW:
		{
			// An existing help popup is closed first, so this step always builds a new one.
			if (mTeachWebViewPopupLayout != null) {
				closePopupWebView();
			}

			if (mTeachWebViewPopupLayout == null) {

				mTeachWebViewPopupLayout = new GSWebViewPopupLayout(
						mWebView.getContext());

				// Padding is 40dp left and right, and 20dp top and bottom.
				mTeachWebViewPopupLayout.setPadding(
				mWebViewPopupPadding,
				mWebViewPopupPadding / 2,
				mWebViewPopupPadding, 
				mWebViewPopupPadding / 2);
				
				String session = ProfileData.getSessionKey();

				// Same query style as the bill page: session key, package, version, device string,
				// a random value and the device UUID.
				String url = String
						.format(Locale.ENGLISH,
								"%s?game=%d&PSKEY=%s&bundleID=%s&version=%s&deviceName=%s&rand=%d&machineid=%s",
								"http://www.help-host.example/app/bill_explanation/help_index.php",
								19, session, getContext().getPackageName(),
								GameInstance.getSharedInstance()
										.getVersionName(),
								GameInstance.DEVICE_STRING,
								GameRandom.getIntRandomZeroTo(50000),
								GameInstance.getSharedInstance()
										.getDeviceUUID());
				mTeachWebViewPopupLayout.setWebViewURL(url,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								closePopupWebView();
							}
						});
				mContentView.addView(mTeachWebViewPopupLayout,
						new FrameLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
				// The main web view stops swallowing keys while a popup is open; closePopupWebView
				// restores this.
				mWebView.setSwallowKey(false);
			}
			break;
		}
		case PURCHASE_SKUDETAIL_REQUEST:
		{
			// msg.obj must be a String array. The list is also kept in mSkuList to set the order
			// of the detail string.
			List<String> skuList = Arrays.asList((String[])msg.obj);
			mSkuList = skuList;
			
			
			try {
				// mGotSkuDetailListener posts the details for these SKUs.
				mHelper.queryInventoryAsync(true, skuList, mGotSkuDetailListener);				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}		
		}
		default: {

		}
		}

		return true;
	}

	public ZenteFenIabHelper getIabHelper() {		
		return mHelper;
	}

	/**
	 * Appends to the shared arrays and wraps them: after (j1,s1) and (j2,s2) it returns
	 * [["j1","j2"],["s1","s2"]]. The wrapper holds the shared arrays themselves, so later appends
	 * appear in it as well.
	 */
	public JSONArray storeAndPassJSONArray(ZenteFenPurchase purchase) {
		jAllPurchaseArray.put(purchase.getOriginalJson());
		jAllSignatureArray.put(purchase.getSignature());
		JSONArray jAllArray = new JSONArray();
		jAllArray.put(jAllPurchaseArray);
		jAllArray.put(jAllSignatureArray);
		return jAllArray;
	}

	@Override
	public void onSMSReceived(String data) {
		try {
			JSONArray smsArray = new JSONArray(data);
			for (int i = 0; i < smsArray.length(); i++) {
				JSONObject smsObj = smsArray.optJSONObject(i);
				if (smsObj != null) {
					String code = getFetSMSVerifyCode(smsObj
							.optString("body"));
					if (code != null) {
						// The code is appended directly: prefix "...code=" gives "...code=123456".
						mWebView.loadUrl(mFETSMSCallback + code);
						break;
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
	}

	/**
	 * Token callbacks for the fetch started in PURCHASE_JSCMD_REQUEST_DRT. A failure clears any
	 * cached token.
	 */
	@Override
	public void couldNotFetchDeviceReferenceToken() {
		mDeviceReferenceToken = null;
	}

	@Override
	public void receivedDeviceReferenceToken(String refToken) {
		mDeviceReferenceToken = refToken;
	}

	/**
	 * Loads the bill page only when the first-load flag is set, and shows the loading dialog in
	 * either case.
	 */
	public void initializeWeb() {
		webViewLoadURL("");
		mProgressDialog.show();
	}
	
	/**
	 * Sets the first-load flag so the bill page reloads with no extra parameters.
	 */
	public void webviewGoHome()
	{
		mIsFirstWebLoad = true;
		webViewLoadURL("");
	}

	/**
	 * Destroys any previous web view, then builds a new one with JavaScript, new windows and zoom
	 * enabled.
	 */
	private void recreateWebView() {
		if (mWebView != null) {
			removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		mWebView = new GSWebView(mContext);

		addView(mWebView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		mWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		// LOAD_NO_CACHE makes every load come from the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		// Pages reach runOnAndroidJavaScript(json) through the object named "zentefen".
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");
		GameInstance.setViewLayerTypeHardwareAccelerated(mWebView, false);
		mWebView.requestFocus(View.FOCUS_DOWN);

		// Taking focus on touch lets page inputs receive keys. Returning false leaves the event
		// for the web view to handle.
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
		});
	}

	/**
	 * Builds the bill page URL from session, device and payment flags, and appends weburl as extra
	 * query text. It loads only on the first call or when weburl is non-empty.
	 */
	public void webViewLoadURL(String weburl) {
		if(mIsFirstWebLoad || weburl.length() != 0)
		{
			mIsFirstWebLoad = false;
			
			mIsFirstInWeb = true;
			// payment_bits is nFlag + 8: IAB alone gives 9, MEASY alone gives 12, both give 13 and
			// neither gives 8.
			int nFlag = 0;
			if(bIABV3Enable)
			{
				nFlag |= 1;
			}
			
			if(bMEASYEnable)
			{
				nFlag |= 4;
			}
			
			String base = GetHost.getChangeUrl("http://pay.poker-host.example/mobile/bill.php");

			String session = ProfileData.getSessionKey();

			// drt is "-1" when the host requires a token, and empty otherwise.
			String drt = GameInstance.getSharedInstance().getGetHost().getNeedDrt() == 1 ? "-1" : "";
			
			// weburl follows a final &, so "item=3" ends the URL with "&item=3"; an empty value
			// leaves a trailing &.
			String url = String
					.format(Locale.ENGLISH,
							"%s?game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&%s",
							base, 19, drt, getContext().getPackageName(),
							session, getContext().getPackageName(),
							GameInstance.getSharedInstance().getVersionName(),
							5,
							GameInstance.DEVICE_STRING,
							GameRandom.getIntRandomZeroTo(50000),
							nFlag + 8,
							GameInstance.getSharedInstance().getDeviceUUID(),
							weburl);
			
			Log(Log.ERROR, url);
			
			mWebView.clearView();
			mWebView.loadUrl(url);
		}		
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException. The
	 * exception is swallowed, so this can be called at any time.
	 */
	private void unregisterSMSReciever() {
		try {
			mSMSReceiver.setSMSReceiverObserver(null);
			getContext().unregisterReceiver(mSMSReceiver);
		} catch (java.lang.IllegalArgumentException e) {
			return;
		}
	}

	/**
	 * Closes the help popup if there is one, otherwise the page popup, and returns whether either
	 * was closed. Key swallowing is restored only when no popup remains.
	 */
	private boolean closePopupWebView() {
		boolean popupopend = false;
		if (mTeachWebViewPopupLayout != null) {
			mContentView.removeView(mTeachWebViewPopupLayout);
			mTeachWebViewPopupLayout = null;
			if (mWebViewPopupLayout == null) {
				mWebView.setSwallowKey(true);
			}
			popupopend = true;
		} else if (mWebViewPopupLayout != null) {
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			mWebView.setSwallowKey(true);
			popupopend = true;
		}
		return popupopend;
	}

	/**
	 * Builds the string persisted for a purchase. With IAB active it is
	 * "signedData=...&signature=...", URL-encoded. On the legacy path, the first order's
	 * developerPayload loses everything up to and including its first G: "xGbase" gives
	 * "base?signedData=...&signature=...". The result is null when there is no payload or the JSON
	 * does not parse.
	 */
	private static String generateGooglePurchaseData(String signedData,
			String signature) {
		String result = null;
		try {
			if (!bIABV3Enable) {
				JSONArray ordersArray = new JSONObject(signedData)
						.optJSONArray("orders");
				if (ordersArray.length() > 0) {
					JSONObject orderObject = ordersArray.optJSONObject(0);
					if (orderObject != null) {
						String payload = orderObject.optString(
								"developerPayload", null);
						if (payload != null) {
							int indexG = payload.indexOf('G');
							if (indexG >= 0) {
								try {
									payload = payload.substring(indexG + 1);
								} catch (IndexOutOfBoundsException e) {
								}
							}

							result = String.format(
									"%s?signedData=%s&signature=%s", payload,
									URLEncoder.encode(signedData),
									URLEncoder.encode(signature));
						}
					}
				}
			} else {
				result = String.format("signedData=%s&signature=%s",
						URLEncoder.encode(signedData),
						URLEncoder.encode(signature));
			}

		} catch (JSONException e) {
		}
		return result;
	}

	/**
	 * Returns the trimmed group from FET_SMS_PATTERN, or null when the message has no
	 * whitespace-bounded run of six or more digits: "Your code 123456 ok" gives "123456".
	 */
	private static String getFetSMSVerifyCode(String sms) {
		Matcher m = FET_SMS_PATTERN.matcher(sms);
		String result = null;
		if (m.matches()) {
			result = m.group(1);
		}
		return result == null ? null : result.trim();
	}

	/**
	 * Drives the loading dialog and page popups from the main web view's chrome events.
	 */
	private final class PurchaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// While the layout is hidden, the dialog is only dismissed, never shown.
			if (mContentView != null
					&& mContentView.getVisibility() == View.GONE) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}else if (progress == 100) {
				// A second dismissal is queued for 500 ms later through PURCHASE_PROGRESS_SHOW
				// with arg1 0.
				final Handler h = GameInstance.getSharedInstance()
						.getHandler();
				final Message m = h
						.obtainMessage(
								GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW
										.ordinal(), 0, 0);
				h.sendMessageDelayed(m, 500L);
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}				

				// On the first completed load after webViewLoadURL, persisted purchase data is
				// resent as a success result.
				if (mIsFirstInWeb) {
					String purchaseData = GameInstance.getSharedInstance()
							.loadPurchaseData();
					if (purchaseData != null) {
						GameInstance
								.getSharedInstance()
								.getHandler()
								.obtainMessage(
										GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
												.ordinal(), 1, 0, purchaseData)
								.sendToTarget();						
					}
					
					mIsFirstInWeb = false;
				}
			} else {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		}

		/**
		 * Hosts the page's new window in a popup. resultMsg is sent after the transport is set, so
		 * the web view attaches the new window to it, and returning true reports that a window was
		 * created.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			closePopupWebView();
			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			
			mWebViewPopupLayout.setPadding(
			mWebViewPopupPadding,
			mWebViewPopupPadding / 2,
			mWebViewPopupPadding, 
			mWebViewPopupPadding / 2);
			
			mWebViewPopupLayout.setWebViewTransport(
					(WebView.WebViewTransport)resultMsg.obj, 
					new View.OnClickListener() {
				  		@Override
				  		public void onClick(View view) {
				  		closePopupWebView();
				  	}
				});
			           
			mContentView.addView(mWebViewPopupLayout,new FrameLayout.LayoutParams(
			                            LayoutParams.MATCH_PARENT,
			                            LayoutParams.MATCH_PARENT));

			resultMsg.sendToTarget();
			mWebView.setSwallowKey(false);
			
			return true;
		}
		
		/**
		 * Calls webViewLoadURL with no extra text, which reloads only while the first-load flag is
		 * set.
		 */
		@Override
		public void onCloseWindow(WebView view)
		{
			webViewLoadURL("");
		}
	}

	/**
	 * Redirects links whose URL starts with the package name to the fixed host.
	 */
	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(getContext().getPackageName())) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					List<String> params = uri.getPathSegments();
					StringBuilder sb = new StringBuilder();

					// Path segments after the first are joined with no separator: segments cb and
					// pay.php give "pay.php".
					for (int i = 1; i < params.size(); i++) {
						sb.append(params.get(i));
					}
					String fakeCallbackSuccessUrl = String
							.format(Locale.ENGLISH,
									"http://www.poker-host.example/%s&PSKEY=%s&rand=%d",
									sb.toString(),
									ProfileData.getSessionKey(),
									GameRandom.getIntRandomZeroTo(50000));
					Log(Log.DEBUG, "callback = " + fakeCallbackSuccessUrl);
					mWebView.loadUrl(fakeCallbackSuccessUrl);
				}
				// Returning true stops the original URL from loading; any other URL loads
				// normally.
				return true;
			}
			return false;
		}
	}

	/**
	 * Receives legacy billing callbacks; only the purchase data and request responses do anything.
	 */
	private final class PurchaseObserver extends ZenteFenPurchaseObserver {
		public PurchaseObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
		}

		@Override
		public void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			// Not used
		}

		/**
		 * Persists the formatted data first, then posts it as a success result.
		 */
		@Override
		public void onPurchaseStateChange(String signedData, String signature) {
			String result = generateGooglePurchaseData(signedData, signature);
			GameInstance.getSharedInstance().savePurchaseData(result);
			GameInstance
					.getSharedInstance()
					.getHandler()
					.obtainMessage(
							GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
									.ordinal(), 1, 0, result).sendToTarget();
		}

		@Override
		public void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request,
				ZenteFenPurchaseConsts.ResponseCode responseCode) {
			// RESULT_OK posts nothing. The listed errors become localized alerts, and any other
			// code shows the enum name.
			switch (responseCode) {
			case RESULT_OK:
				break;
			case RESULT_USER_CANCELED:
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(),
								0,
								0,
								getContext().getString(
										R.string.zentefen_purchase_google_cancel))
						.sendToTarget();
				break;
			case RESULT_BILLING_UNAVAILABLE:
			case RESULT_SERVICE_UNAVAILABLE:
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(),
								0,
								0,
								getContext().getString(
										R.string.zentefen_purchase_google_unavailable))
						.sendToTarget();
				break;
			case RESULT_ITEM_UNAVAILABLE:
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(),
								0,
								0,
								getContext()
										.getString(
												R.string.zentefen_purchase_google_item_unavailable))
						.sendToTarget();
				break;
			default:
				GameInstance
						.getSharedInstance()
						.getHandler()
						.obtainMessage(
								GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
										.ordinal(), 0, 0,
								responseCode.name()).sendToTarget();
				break;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request,
				ZenteFenPurchaseConsts.ResponseCode responseCode) {
			// Not used
		}
	}

	/**
	 * Its methods are called from page JavaScript on a background thread, so each command becomes
	 * a Handler message or GL-thread task instead of touching views. A missing key or bad JSON
	 * throws JSONException and drops the command, and unknown commands are ignored.
	 */
	private static final class GSPurchaseJSInterface {
		@JavascriptInterface
		public void runOnAndroidJavaScript(String data) {
			try {
				JSONObject obj = new JSONObject(data);
				String cmd = obj.getString("cmd");
				if (cmd.equals("browser")) {

					String cmdUrl = obj.getString("url");

					String session = ProfileData.getSessionKey();

					// The session key and a random value are appended to the page's URL with &.
					String redirect = String.format(Locale.ENGLISH,
							"%s&PSKEY=%s&rand=%d", cmdUrl, session,
							GameRandom.getIntRandomZeroTo(50000));

					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_BROWSER
											.ordinal(), redirect)
							.sendToTarget();
				} else if (cmd.equals("set_gmoney")) {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SET_MONEY
											.ordinal(),
									obj.getString("gmoney").trim())
							.sendToTarget();
				} else if (cmd.equals("smsapp")) {
					String smsBody = obj.getString("body");
					String smsNumber = obj.getString("phone");
					// Builds a compose intent addressed to the given number with the body filled
					// in.
					Intent sIntent = new Intent(Intent.ACTION_SENDTO, Uri
							.parse(String.format(Locale.ENGLISH, "smsto:%s",
									smsNumber)));
					sIntent.putExtra("sms_body", smsBody).putExtra(
							"compose_mode", true);
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SMSAPP
											.ordinal(), sIntent).sendToTarget();

				} else if (cmd.equals("android_payment")) {
					String successUrl = obj.getString("ret_url");
					String failUrl = obj.getString("fail_url");
					String productId = obj.getString("productId");
					String payload = obj.getString("payload");

					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_GOOGLE_IAB
											.ordinal(),
									new AndroidPaymentParam(successUrl,
											failUrl, productId, payload))
							.sendToTarget();
				} else if (cmd.equals("measy_payment")) {
					String trxNo = obj.getString("trxNo");
					String productName = obj.getString("productName");
					String returnUrl = obj.getString("return_url");
					String appKey = obj.getString("appKey");
					int production = obj.getInt("production");
					double price = Double
							.parseDouble(obj.getString("price"));
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_MEASY
											.ordinal(),
									new MeasyPaymentParam(trxNo, productName,
											returnUrl, appKey, production,
											price)).sendToTarget();
				} else if (cmd.equals("del_purchase")) {
					GameInstance
							.getSharedInstance()
							.getHandler()
							.sendEmptyMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_DEL_PURCHASE
											.ordinal());
				} else if (cmd.equals("consume_purchase")) {					
					Log(Log.ERROR, "consume_purchase");
					String token = obj.getString("token");
					String productID = obj.getString("productId");
					// Only the token and SKU are set before the purchase is handed to the consume
					// step.
					ZenteFenPurchase purchase = new ZenteFenPurchase("inapp","","");
					purchase.setSku(productID);
					purchase.setToken(token);
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_CONSUME_PURCHASE
											.ordinal(), purchase)
							.sendToTarget();
				} else if (cmd.equals("request_drt")) {
					String returnUrl = obj.getString("return");

					Handler h = GameInstance.getSharedInstance()
							.getHandler();

					Message m = h
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_REQUEST_DRT
											.ordinal(), returnUrl);

					// The loading dialog shows at once, and the token request follows 500 ms
					// later.
					h.sendMessage(h
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW
											.ordinal(), 1, 0));
					h.sendMessageDelayed(m, 500L);
				} else if (cmd.equals("auto_fill_fetsms")) {
					String fet_callback = obj.getString("url");
					GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_AUTO_FETSMS
											.ordinal(), fet_callback)
							.sendToTarget();
				} else if (cmd.equals("go_play")) {
					// Sets the lobby refresh flag on the GL thread and separately posts GO_PLAY to
					// the Handler.
					GameInstance.getSharedInstance().runOnGLThread(
							new Runnable() {
								@Override
								public void run() {
									GameInstance
											.setNeedRefreshLobby(2);
								}
							});
					GameInstance
							.getSharedInstance()
							.getHandler()
							.sendEmptyMessage(
									GameInstance.ZenteFenMessages.PURCHASE_JSCMD_GO_PLAY
											.ordinal());
				}

			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Carries android_payment fields to the Handler; PURCHASE_JSCMD_GOOGLE_IAB reads the product
	 * id and payload.
	 */
	private static final class AndroidPaymentParam {
		public String mSuccessUrl;
		public String mFailUrl;
		public String mProductId;
		public String mPayload;

		public AndroidPaymentParam(String successUrl, String failUrl,
				String productId, String payload) {
			mSuccessUrl = successUrl;
			mFailUrl = failUrl;
			mProductId = productId;
			mPayload = payload;
		}
	}

	/**
	 * Carries measy_payment fields to PURCHASE_JSCMD_MEASY, which passes them to MeasyPayment.pay
	 * and keeps mReturnUrl.
	 */
	private static final class MeasyPaymentParam {
		public String mTrxNo;
		public String mProductName;
		public String mReturnUrl;
		public String mAppKey;
		public int mProduction;
		public double mPrice;

		public MeasyPaymentParam(String trxNo, String productName,
				String returnUrl, String appKey, int production, double price) {
			mTrxNo = trxNo;
			mProductName = productName;
			mReturnUrl = returnUrl;
			mAppKey = appKey;
			mProduction = production;
			mPrice = price;
		}
	}

	/**
	 * Every Log call in this class resolves to this method; android.util.Log supplies only the
	 * level constants.
	 */
	private static void Log(int level, String msg) {
		// Logging is disabled
	}
}
