/*
 * Process-wide singleton that links the Cocos2d-x native layer to Android services for the game.
 * It keeps the device ID, remembered login, Facebook token and purchase data in the app's private
 * SharedPreferences, and encrypts some of them with a key derived from the device ID. The private
 * static methods whose names end in an underscore forward to the shared instance. Downloads run
 * one after another on a dedicated HTTP thread and report back through native callbacks on the GL
 * thread. setApplicationContext must run before anything that reads preferences or the context,
 * and messages posted to the main handler are passed to the processor set by setMessageProcessor.
 */
package com.zentefen.texas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.facebook.Session;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.Communication.Reconnector;
import com.zentefen.texas.Data.LobbyInfo;
import com.zentefen.texas.Data.PingData;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GameInstance implements Handler.Callback
{
	public static final AtomicBoolean LOGIN_MUTEX_LOCK = new AtomicBoolean(false);
	
	/*
	 * Constants.
	 */
	private static final String TAG = "GameInstance";
	
	// Shared preferences' keys.
	public static final String SP_KEY_MUSIC = "music";
	public static final String SP_KEY_EFFECT = "effect";
	public static final String SP_KEY_VOICE = "voice";
	public static final String SP_KEY_PURCHASE = "p";
	public static final String SP_KEY_SAMSUNG_SOUND = "ss";
	/**
	 * The device ID is stored Base64-coded under the UUID key. The cipher key holds the encrypted
	 * device ID, account and password together. The html key holds the version whose help pages
	 * were last extracted.
	 */
	private static final String SP_KEY_UUID = "u";
	private static final String SP_KEY_CIPHER = "c";
	private static final String SP_KEY_HTML = "h";
	private static final String SP_KEY_REMEMBER = "r";
	private static final String SP_KEY_FACEBOOK_TOKEN = "facebookToken";
	private static final String SP_KEY_FACEBOOK_EXPIRE = "facebookExpire";
	
	// Activity and others request codes.
	public static final int ACTIVITY_FACEBOOK_REQUEST_CODE = 0x0FACEBC0;
	public static final int ACTIVITY_IAB_REQUEST_CODE = 0x03312002;
	public static final int ACTIVITY_GAMECENTER_REQUEST_CODE = 0x01010101;
	
	// Twitter related.
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
	/**
	 * valueOf(int) maps an integer back to a constant by its position, so each constant's position
	 * is its integer code and moving one shifts every code after it.
	 */
	public enum ZenteFenMessages
	{
		// DON'T CHANGE THE FOLLOWING ENUMS.
		LOGIN_FUNNEL,
		GAME_LOGIN_FACEBOOK,
		GAME_LOGOUT_FACEBOOK,
		GAME_LOGIN_YAHOO,
		GAME_LOGOUT_YAHOO,
		GAME_LOGIN_YAHOO_RESULT,
		GAME_LOGIN_TWITTER,
		GAME_LOGOUT_TWITTER,
		GAME_SHOW_UPDATE_DIALOG,
		GAME_SHOW_LOGIN_FAIL_DIALOG,
		GAME_SHOW_LOGOUT_DIALOG,
		GAME_SHOW_EXITGAME_DIALOG,
		GAME_SHOW_RATING_DIALOG,
		GAME_SHOW_LOADING_WINDOW1,
		GAME_SHOW_DATE_PICKER,
		GAME_LOGOUT_CONFIRM,
		GAME_LOGOUT_CONFIRM2,
		GAME_EXIT_CONFIRM,
		GAME_START_CENTER,
		GAME_START_CENTER_MOREGAME,
		GAME_START_CENTER_MOREGAME_BY_TAB_INDEX,
		GAME_LAUNCH_WEB_BROWSER,
		COCOS2D_MESSAGE_WEBVIEW_REFRESH,
		COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY,
		COCOS2D_MESSAGE_WEBVIEW_SET_MARGINS,
		COCOS2D_MESSAGE_WEBVIEW_SET_FRAMES,
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS,
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY,
		COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_URL,
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME,
		VERIFY_OPEN_COUNTRY,
		OPTION_UPLOAD_PHOTO_START,
		OPTION_UPLOAD_PHOTO_FINISH,
		LOADING_TIMEOUT,
		PURCHASE_PROGRESS_SHOW,
		PURCHASE_GOOGLE_IAB_SETUP,
		PURCHASE_GOOGLE_IAB_RESULT,
		PURCHASE_TRY_TO_CONSUME,
		PURCHASE_MEASY_RESULT,
		PURCHASE_JSCMD_BROWSER,
		PURCHASE_JSCMD_SET_MONEY,
		PURCHASE_JSCMD_SMSAPP,
		PURCHASE_JSCMD_GOOGLE_IAB,
		PURCHASE_JSCMD_MEASY,
		PURCHASE_JSCMD_DEL_PURCHASE,
		PURCHASE_JSCMD_CONSUME_PURCHASE,
		PURCHASE_JSCMD_GO_PLAY,
		PURCHASE_JSCMD_REQUEST_DRT,
		PURCHASE_JSCMD_AUTO_FETSMS,
		PURCHASE_CLOSE_POPWINDOW,
		PURCHASE_OPEN_TEACHWINDOW,
		PURCHASE_SHOW_EXIT_DIALOG,
		PURCHASE_SKUDETAIL_REQUEST,
		INVITE_USE_WHATSAPP,
		INVITE_USE_LINE,
		INVITE_USE_FACEBOOK,
		INVITE_FRIEND_BY_FACEBOOK,
		SHARE_POST_BY_FACEBOOK,
		PUSH_NOTIFY_TO_FRIEND,
		GET_FACEBOOK_FRIEND_INSTALLED,
		APPIER_ADD_EVENT,
		APPIER_ADD_PURCHASE_VALUE,
		APPIER_ADD_PURCHASE_PARAM,
		GOOGLE_REMARKETING,
		LOCAL_PUSH_NOTIFICATION_ADD,
		LOCAL_PUSH_NOTIFICATION_REMOVE,
		LOCAL_PUSH_NOTIFICATION_REMOVEALL,
		TAPJOY_OPEN_MARKETPLACE,
		SPONSORPAY_OPEN_MARKETPLACE,
		AD_SET_USERID,
		DIRECTLY_GO_RATE,
		OPEN_THE_MESSAGES_APPLICATION,
		GO_LOBBY_SCENE,
		DO_NOTHING,
		// DON'T CHANGE ABOVE ENUMS.
		ZENTEFEN_MESSAGES_NULL;
		
		/**
		 * An out-of-range index gives ZENTEFEN_MESSAGES_NULL instead of an exception; a negative
		 * index also throws out of bounds and lands there.
		 */
		public static ZenteFenMessages valueOf(final int index)
		{
			ZenteFenMessages tm = null;
			
			try {
				// For example, index 0 gives LOGIN_FUNNEL, and an index equal to values().length
				// is caught below and becomes the NULL constant.
				tm = values()[index];
			} catch (final ArrayIndexOutOfBoundsException e) {
				tm = ZENTEFEN_MESSAGES_NULL;
			}
			
			return tm;
		}
	}
	
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_LOG = false;
	
	public static String DEVICE_STRING = "AndroidPhone";
	/**
	 * Computed once when the class loads. The one-argument URLEncoder.encode turns spaces into
	 * '+', so "Maker Model 9" becomes "Maker+Model+9".
	 */
	public static final String DeviceInfo = URLEncoder.encode(String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
	public static String NOTIFY_ID_STRING = "";
	
	/*
	 * Variables.
	 */
	private static volatile GameInstance sharedInstance = null;
	
	private String facebookToken;
	private long facebookExpireTime;
	
	private String deviceUUIDBase64;
	private String accountBase64;
	private String passwordBase64;
	
	private boolean isRememberPassword;
	
	private Context appContext;
	
	private String packageName;
	private String packageVersionName;
    private DataProcess dataProcess;
    private GetHost getHost;
    private PingData pingData;
    
    private Reconnector reconnector;
    private LobbyInfo lobbyInfo;
	
	/**
	 * A Handler built without a Looper argument binds to the Looper of the constructing thread.
	 * The first call to getSharedInstance must therefore come from a thread that has one, normally
	 * the main thread, and handleMessage runs there.
	 */
	private Handler handler = new Handler(this);
	
	private Handler.Callback messageProcessor = null;
	
	/**
	 * A single background thread, so downloads posted to mHttpHandler run one at a time in the
	 * order they were posted.
	 */
	private HandlerThread mHttpHandlerThread = new HandlerThread("HttpThread");
	private Handler mHttpHandler;
	
	/*
	 * Methods.
	 */
	public static GameInstance getSharedInstance()
	{
		// Double-checked creation. The field is volatile, so no thread sees a partly built
		// instance.
		if (null == GameInstance.sharedInstance)
		{
			synchronized (GameInstance.class)
			{
				if (null == GameInstance.sharedInstance)
					GameInstance.sharedInstance = new GameInstance();
			}
		}
		
		return GameInstance.sharedInstance;
	}
	
	public static void Log(int priority, String msg)
	{
		// DEBUG_LOG is false, so this method prints nothing, while direct Log.println calls
		// elsewhere still print.
		if(DEBUG_LOG)
			Log.println(priority, "", msg);
	}
	
	
	public static void postMessage(final int what, final int arg1, final int arg2, final Object obj)
	{
		// The message is only queued here; handleMessage later hands it to messageProcessor on the
		// handler's thread.
		GameInstance.getSharedInstance().getHandler().obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}
	
	////
	private static boolean getNetworkStatus_()
	{
		return GameInstance.getSharedInstance().getNetworkStatus();
	}
	
	private static boolean getSocketConnection_()
	{
		return GameInstance.getSharedInstance().getDataProcess().getIsOnline();
	}
	
	
	private static void updateRememberedAccountPassword_(String account, String password)
	{
		GameInstance.getSharedInstance().updateRememberedAccountPassword(account, password);
	}
	
	private static void updateFacebook_()
	{
				
		// Copies the active session's token and its expiry in milliseconds into memory and
		// preferences. Without a session, it stores "" and 0.
		if(Session.getActiveSession() != null)
		{	
			String token = Session.getActiveSession().getAccessToken();
			long expire = Session.getActiveSession().getExpirationDate().getTime();
			
			GameInstance.getSharedInstance().updateFacebookTokenAndExpire(token, expire);
		}
		else
		{
			GameInstance.getSharedInstance().updateFacebookTokenAndExpire("", 0);
		}
	}
	
	private static String getVersionName_()
	{
		return GameInstance.getSharedInstance().getVersionName();
	}
	
	private static String getPackageName_()
	{
		return GameInstance.getSharedInstance().getPackageName();
	}
	
	private static String getFacebookToken_()
	{
		return GameInstance.getSharedInstance().getFacebookToken();
	}
	
	
	private static String getRememberedAccount_()
	{
		return GameInstance.getSharedInstance().getRememberedAccount();
	}
	
	private static String getRememberedPassword_()
	{
		return GameInstance.getSharedInstance().getRememberedPassword();
	}
	
	private  static boolean getIsRememberPassword_()
	{
		return GameInstance.getSharedInstance().isRememberPassword;
	}
	
	private static String getGameVersion_()
	{
		return GameInstance.getSharedInstance().getVersionName();
	}
	
	private static String getUUID_()
	{
		return GameInstance.getSharedInstance().getDeviceUUID();
	}
	
	private static String getWebUrlParam_()
	{
        // The check is a substring test on the locale string. "fr_CA" is sent as lang=fr_CA, and
        // "ja_JP" falls back to en_US.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        String language = locale.toString();
        String fbLanguage = "en_US";
        
        if (language.contains("de") == true || language.contains("fr") == true)
        	fbLanguage = language;
        
		// The package name fills both bundleID and appid.
		return String.format("bundleID=%s&appid=%s&client_ver=%s&os=Android&device=%s&lang=%s", GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(), GameInstance.DeviceInfo, fbLanguage);
	}
	
	private static boolean getWebViewIsShowing_()
	{
        return (GameActivity.mWebLayout.getIsVisible() == true || GameActivity.mPurchaseLayout.getIsVisible() == true);
	}
	
	
	///
	private static void readFileFromHttpURL_(final String urlString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject)
	{
		// Runs on the HTTP thread. Each pass of the loop is one attempt, and the result is always
		// delivered, as an empty array if nothing was read.
		Runnable readRunnable = new Runnable() {
			@Override
			public void run()
			{
				int httpRetryCount = retryCount;
				
				byte[] buffer = new byte[16384];
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				try
				{
					URL url = new URL(urlString);
					
					while (true) {
						HttpURLConnection httpURLConnection = null;
						try
						{
							httpURLConnection = (HttpURLConnection)url.openConnection();
							httpURLConnection.setDoInput(true);
							httpURLConnection.setRequestMethod("GET");
							httpURLConnection.setConnectTimeout(readTimeout);
							httpURLConnection.setReadTimeout(readTimeout);
							httpURLConnection.connect();
							
							InputStream is = httpURLConnection.getInputStream();
							
							// On a non-200 code, a second request goes to the redirect's Location, or
							// else to the URL the connection ended at. Its stream is read without
							// checking its code again.
							if (httpURLConnection.getResponseCode() != 200)
							{
								// Not a 200 response: reconnect where the server points.
								String location = httpURLConnection.getHeaderField("Location");
								url = location != null ? new URL(url, location) : new URL(httpURLConnection.getURL().toString());
								httpURLConnection.disconnect();
		                        httpURLConnection = (HttpURLConnection)url.openConnection();
		                        httpURLConnection.connect();
		                        
		                        is = httpURLConnection.getInputStream();
							}
							
							while (true)
							{
								int readBytes = is.read(buffer, 0, buffer.length);
								
								if (readBytes < 0)
									break;
								
								baos.write(buffer, 0, readBytes);
							}
							
							httpURLConnection.disconnect();
							
							// A success sets the count to 0, so the decrement in finally makes it
							// -1 and the loop ends. With retryCount 3 and steady failures, the
							// count goes 3→2, 2→1, 1→0, which gives three attempts. A count of 0
							// or less still gives one attempt.
							httpRetryCount = 0;
						}
						catch (IOException e)
						{
							
						}
						finally
						{
							// The finally block also runs after a success, which is why success
							// sets the count to 0 rather than 1.
							--httpRetryCount;
							if (httpURLConnection != null)
								httpURLConnection.disconnect();
						}
						
						if (httpRetryCount <= 0)
							break;
					}
				}
				catch (MalformedURLException e)
				{
					
				}
				
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run()
					{
						// nativeTarget and nativeObject go back to native code unchanged, so it
						// can match the result to its request.
						nativeNotifyReadFileFromHttpURL(baos.toByteArray(), baos.toByteArray().length, nativeTarget, nativeObject);
						
						try
						{
							baos.close();
						}
						catch (IOException e)
						{
							
						}
					}
				});
			}
		};
		
		GameInstance.getSharedInstance().getHttpHandler().post(readRunnable);
	}
	
	/**
	 * Downloads to fileString and reports 1 on success and 0 otherwise through the GL thread. If
	 * the file already exists and is not empty, nothing is fetched and 0 is reported. A failed
	 * download removes what it wrote.
	 */
	private static void writeFileFromHttpURL_(final String urlString, final String fileString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject)
	{
		Runnable readRunnable = new Runnable() {
			@Override
			public void run()
			{
				int httpRetryCount = retryCount;
				int success = 0;
				
				byte[] buffer = new byte[16384];
				
				try
				{
					URL url = new URL(urlString);
					File tmp = new File(fileString);
					
					// An existing non-empty file is not downloaded again.
					if (tmp.length() > 0)
						throw new MalformedURLException();
					
					while (true) {
						HttpURLConnection httpURLConnection = null;
						FileOutputStream fos = null;
						try
						{
							httpURLConnection = (HttpURLConnection)url.openConnection();
							httpURLConnection.setDoInput(true);
							httpURLConnection.setRequestMethod("GET");
							httpURLConnection.setConnectTimeout(readTimeout);
							httpURLConnection.setReadTimeout(readTimeout);
							httpURLConnection.connect();
							
							InputStream is = httpURLConnection.getInputStream();
							fos = new FileOutputStream(tmp);
							
							while (true)
							{
								int readBytes = is.read(buffer, 0, buffer.length);
								
								if (readBytes < 0)
									break;
								
								fos.write(buffer, 0, readBytes);
							}
							
							fos.close();
							
							httpURLConnection.disconnect();
							
							httpRetryCount = 0;
							success = 1;
						}
						catch (IOException e)
						{
							
						}
						finally
						{
							--httpRetryCount;
							try { if (fos != null) fos.close(); } catch (IOException e) {}
							if (httpURLConnection != null)
								httpURLConnection.disconnect();
						}
						
						if (httpRetryCount <= 0)
							break;
					}
					
					// A failed download leaves no partial file, which would block the next one.
					if (success == 0)
						tmp.delete();
				}
				catch (MalformedURLException e)
				{
					
				}
				
				// A final copy is needed for the anonymous Runnable to capture the result.
				final int successResult = success;
				
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run()
					{
						nativeNotifyWriteFileFromHttpURL(successResult, nativeTarget, nativeObject);
					}
				});
			}
		};
		
		GameInstance.getSharedInstance().getHttpHandler().post(readRunnable);
	}
	
	
	/**
	 * Downloads an archive to fileString, extracts it into the folder that holds fileString, and
	 * reports 1 or 0 through the same native callback as writeFileFromHttpURL_. Unlike that
	 * method, it does not skip existing files and overwrites them.
	 */
	private static void writeZipFileFromHttpURL_(final String urlString, final String fileString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject)
	{
		Runnable readRunnable = new Runnable() {
			@Override
			public void run()
			{
				int httpRetryCount = retryCount;
				int success = 0;
				
				byte[] buffer = new byte[8192];
				
				try
				{
					URL url = new URL(urlString);
					File tmp = new File(fileString);
					
					Log(Log.DEBUG, String.format("zip urlString : %s", urlString));
					Log(Log.DEBUG, String.format("fileString : %s", fileString));
					
					while (true) {
						HttpURLConnection httpURLConnection = null;
						FileOutputStream fos = null;
						ZipInputStream zis = null;
						try
						{
							httpURLConnection = (HttpURLConnection)url.openConnection();
							httpURLConnection.setDoInput(true);
							httpURLConnection.setRequestMethod("GET");
							httpURLConnection.setConnectTimeout(readTimeout);
							httpURLConnection.setReadTimeout(readTimeout);
							httpURLConnection.connect();
							
							InputStream is = httpURLConnection.getInputStream();
							fos = new FileOutputStream(tmp);
							
							while (true)
							{
								int readBytes = is.read(buffer, 0, buffer.length);
								
								if (readBytes < 0)
									break;
								
								fos.write(buffer, 0, readBytes);
								try {
									// Each read sleeps 100 ms. A 1 MB archive read in chunks of at
									// most 8 KB takes at least 128 reads, so the download spends
									// at least 12.8 seconds sleeping.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// Ignored.
								}
							}
							
							fos.close();
							
							httpURLConnection.disconnect();
							
							// Extract the downloaded archive next to the zip file.
							FileInputStream fis = new FileInputStream(tmp);  
							zis = new ZipInputStream(fis);  
							ZipEntry ze = null;
							
							// The target folder is the text before the last "/". For
							// "/data/app/res/pack.zip" it is "/data/app/res".
							File zipDir = new File(fileString.substring(0, fileString.lastIndexOf("/")));
							
							Log(Log.DEBUG, String.format("zipDir : %s", zipDir));
							while ((ze = zis.getNextEntry()) != null) 
							  {  
								if(ze.isDirectory())
								{
									File entryDir = new File(zipDir, ze.getName());
									// Entries whose canonical path falls outside zipDir, such as
									// one named "../a", are neither created nor written.
									if (isInsideDir(zipDir, entryDir))
										entryDir.mkdirs();
									continue;
								}
							    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
							    byte[] bufferZip = new byte[1024];  
							    int count;  
							  
							    while ((count= zis.read(bufferZip)) != -1)
							    {  
							    	baos.write(bufferZip, 0, count);  
							    }  
							    String entryName = ze.getName();
							    byte[] bytes = baos.toByteArray();
							    // .DS_Store entries are still read to the end, because zis must be
							    // drained before getNextEntry moves on, but they are not written.
							    if(!entryName.endsWith(".DS_Store"))
							    {

							    	File entryFile = new File(zipDir, ze.getName());
							    	if (!isInsideDir(zipDir, entryFile))
							    		continue;
							    	// An archive need not list a file's folders as entries of their own.
							    	entryFile.getParentFile().mkdirs();
								   	FileOutputStream	fosZip = new FileOutputStream(entryFile);
									Log(Log.DEBUG, String.format("FileOutputStream : %s", entryFile));
								   	fosZip.write(bytes);
								   	fosZip.close();
							    }
							 } 
							 zis.closeEntry();  
							 zis.close();  
							 httpRetryCount = 0;
							 success = 1;
							 Log(Log.DEBUG, String.format("FileOutputStream : %s success", fileString));
							
						}
						catch (IOException e)
						{							
							// This calls android.util.Log directly, so it prints even though
							// DEBUG_LOG is false.
							Log.println(Log.DEBUG, "","error is " + e.toString());
						}
						finally
						{
							// Counting works as in readFileFromHttpURL_: a success sets the count
							// to 0 and this decrement ends the loop.
							--httpRetryCount;
							try { if (fos != null) fos.close(); } catch (IOException e) {}
							try { if (zis != null) zis.close(); } catch (IOException e) {}
							if (httpURLConnection != null)
								httpURLConnection.disconnect();
						}
						
						if (httpRetryCount <= 0)
							break;
					}
				}
				catch (MalformedURLException e)
				{
					
				}
				
				final int successResult = success;
				
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run()
					{
						nativeNotifyWriteFileFromHttpURL(successResult, nativeTarget, nativeObject);
					}
				});
			}
		};
		
		GameInstance.getSharedInstance().getHttpHandler().post(readRunnable);
	}
	////
	
	private static boolean isInsideDir(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}
	
	private static boolean getLBSEnable_()
	{
		return GameActivity.mSylelorLBS.getLocationServicesEnabled();
	}
	
	private static double getLBSLatitude_()
	{
		return GameActivity.mSylelorLBS.getLatitude();
	}
	
	private static double getLBSLongitude_()
	{
		return GameActivity.mSylelorLBS.getLongitude();
	}
	
	private static String getDeviceVersion_()
	{
		return Build.VERSION.RELEASE;
	}
	
	/*
	 * Callbacks.
	 */
	// Callback for Java to notify C++ for reading file from http URL is done.
	public static native void notifyReadFileFromHttpURLDone(byte[] data, int dataSize, long nativeObject);
	/**
	 * These are implemented in native code. The Java side only passes the result together with the
	 * two handles it was given.
	 */
	private static native void nativeNotifyWriteFileFromHttpURL(int success, long nativeTarget, long nativeObject);
	private static native void nativeNotifyReadFileFromHttpURL(byte[] data, long dataSize, long nativeTarget, long nativeObject);
	
	public static native void setIsEnableAutoLogin(boolean enable);
	
	public static native void nativeExitGame();
	
	public static native void facebookDidLogin();
	
	public static native void nativeSwitchToLobbyScene();
	
	public static native void setProfileDataStatusFlagToThree();
	public static native void updateProfilePicItem();
	public static native void setNeedRefreshLobby(int refresh);
	
	
	/**
	 * Private, so getSharedInstance is the only way to build an instance. The HTTP thread must be
	 * started before getLooper, which waits for its Looper. appContext stays unset until
	 * setApplicationContext runs.
	 */
	private GameInstance()
	{		
		mHttpHandlerThread.start();
		mHttpHandler = new Handler(mHttpHandlerThread.getLooper());
		
		getHost = new GetHost();
		dataProcess = new DataProcess();
		reconnector = new Reconnector();
		pingData = new PingData();
		lobbyInfo = new LobbyInfo();
	}
	
	/**
	 * Quits the HTTP thread's Looper, after which posts to mHttpHandler are not run. A second call
	 * does nothing because the field is null by then.
	 */
	public void onDestroy()
	{
		if (null != mHttpHandlerThread)
		{
			mHttpHandlerThread.quit();
			mHttpHandlerThread = null;
		}
	}
	
	// Getters.
	public final Handler getHandler()
	{
		return this.handler;
	}
	
	public final Handler getHttpHandler()
	{
		return mHttpHandler;
	}
	
	public void runOnGLThread(Runnable r)
	{
		Cocos2dxHelper.runOnGLThread(r);
	}
	
	public SharedPreferences getSharedPreferences()
	{
		// The preferences file is named after the package. appContext is set only in
		// setApplicationContext, so calling this earlier throws a NullPointerException.
		return this.appContext.getSharedPreferences(this.packageName, Context.MODE_PRIVATE);
	}
	
	public String getGCMRegistrationId()
	{
		return GCMRegistrar.getRegistrationId(this.appContext);
	}
	
	public String getPackageName()
	{
		return packageName;
	}
	
	public String getVersionName()
	{
		return packageVersionName;
	}
	
	/**
	 * Returns null when there is no device ID. The key comes from the SHA-1 digest of the ID's
	 * Base64 text, which seeds a SHA1PRNG from the "Crypto" provider that drives the AES
	 * KeyGenerator. The same ID yields the same key, which lets decryptString rebuild it. The
	 * clear text is Base64-coded before encryption, and the ciphertext is Base64-coded again.
	 */
	private String encryptString(String clearText) throws Exception
	{
		if (deviceUUIDBase64 == null || deviceUUIDBase64.length() == 0) return null;
		
		byte[] keySeed = deviceUUIDBase64.getBytes();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(keySeed);
		keySeed = md.digest();  // can be up to 20 bytes in size
		
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		sr.setSeed(keySeed);
		kg.init(sr);
		SecretKey skey = kg.generateKey();
		
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skey);
		
		byte[] encryptedData = cipher.doFinal(Base64Coder.encodeString(clearText).getBytes());
		
		return new String(Base64Coder.encode(encryptedData));
	}
	
	/**
	 * Mirrors encryptString in reverse order: Base64-decode, decrypt with the same derived key,
	 * then Base64-decode the result. Any mismatch surfaces as an exception that the callers catch.
	 */
	private String decryptString(String cipherText) throws Exception
	{
		if (deviceUUIDBase64 == null || deviceUUIDBase64.length() == 0) return null;
		
		byte[] keySeed = deviceUUIDBase64.getBytes();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(keySeed);
		keySeed = md.digest();  // can be up to 20 bytes in size
		
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		sr.setSeed(keySeed);
		kg.init(sr);
		SecretKey skey = kg.generateKey();
		
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skey);
		byte[] decryptedData = Base64Coder.decode(cipherText);
		decryptedData = cipher.doFinal(decryptedData);
		
		return Base64Coder.decodeString(new String(decryptedData));
	}
	
	/**
	 * Sources are tried in order: the Wi-Fi MAC address; then, if Android returns the fixed
	 * "02:00:00:00:00:00" placeholder, the CodeUtility lookup; then the telephony device ID; then
	 * a random UUID. The chosen string is turned into a name-based (version 3) UUID, so the same
	 * source always gives the same ID. The random fallback differs on every call.
	 */
	private String getUniqueString()
	{
		String u = null;
		
		WifiManager wm = (WifiManager)(appContext.getSystemService(Context.WIFI_SERVICE));
		if (wm != null) {
			try {
				u = wm.getConnectionInfo().getMacAddress();
			} catch (Exception e) {
				// Do nothing.
			}
		}
		
		if (u !=null && u.equals("02:00:00:00:00:00"))
			u = CodeUtility.getWifiMacAddress();
		
		if (u == null || u.length() <= 0) {
			TelephonyManager tm = (TelephonyManager)(appContext.getSystemService(Context.TELEPHONY_SERVICE));
			if (tm != null) {
				u = tm.getDeviceId();
				if (u == null)
					u = UUID.randomUUID().toString();
			} else
				u = UUID.randomUUID().toString();
		}
		
		// Create a name-based UUID.
		return UUID.nameUUIDFromBytes(u.getBytes()).toString();
	}
	
	public void setMessageProcessor(Handler.Callback processor)
	{
		this.messageProcessor = processor;
	}
	
	public String loadPurchaseData()
	{
		SharedPreferences sp = this.getSharedPreferences();
		
		String data = null;
		// The value is layered as Base64 inside encryptString's own Base64 and cipher, so it is
		// unwrapped by decrypting first and decoding second.
		String base64Data = sp.getString(SP_KEY_PURCHASE, null);
		// "" is what savePurchaseData stores for no data; a cipher may decrypt it to "" instead of
		// failing.
		if (base64Data == null || base64Data.length() == 0)
			return null;
		
		try {
			// Base64Coder's map type is a static switch. Every method here sets it to true before
			// coding stored values and back to false afterwards, so saving and loading use the
			// same setting.
			Base64Coder.setMapType(true);
			data = decryptString(base64Data);
			if(data!=null)
				data = Base64Coder.decodeString(data);
		} catch (Exception e) {
			data = null;
		} finally {
			Base64Coder.setMapType(false);
		}
		
		GameInstance.Log(Log.DEBUG, String.format("loadPurchaseData : %s", data));
		return data;
	}
	
	public void savePurchaseData(String data)
	{
		SharedPreferences sp = this.getSharedPreferences();
		
		// Empty string case.
		if (data == null || data.length() == 0) {
			sp.edit().putString(GameInstance.SP_KEY_PURCHASE, "").commit();
			return;
		}
		
		String base64Data = null;
		
		Base64Coder.setMapType(true);
		// It is encoded here and then encoded again inside encryptString, and loadPurchaseData
		// undoes both.
		base64Data = Base64Coder.encodeString(data);
		try {
			base64Data = encryptString(base64Data);	
		} catch (Exception e) {
			base64Data = null;
		}
		Base64Coder.setMapType(false);
		
		// If encryption failed, base64Data is null. SharedPreferences treats putString with null
		// as removing the key, and loadPurchaseData then returns null.
		sp.edit().putString(GameInstance.SP_KEY_PURCHASE, base64Data).commit();
		GameInstance.Log(Log.DEBUG, String.format("savePurchaseData : %s", data));
	}
	
	public void setApplicationContext(Context context)
	{
		this.appContext = context.getApplicationContext();
		// The context and package name must be set first, because getPlayerInfo reads preferences
		// through them. packageVersionName stays null if the lookup fails.
		this.packageName = appContext.getPackageName();
		
		try {
			this.packageVersionName = appContext.getPackageManager().getPackageInfo(this.packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		this.getPlayerInfo();
		
		// A device ID built from a known fake MAC address is regenerated.
		if(getDeviceUUID().equalsIgnoreCase("0f607264-fc63-38a9-ab9e-13c65db7cd3c")) {
			GameInstance sharedInstance = GameInstance.getSharedInstance();
			SharedPreferences sp = sharedInstance.getSharedPreferences();
			// Clearing the stored ID makes getPlayerInfo generate a new one. That also clears the
			// cipher, so the remembered account and password are lost.
			sp.edit().putString(GameInstance.SP_KEY_UUID, "").commit();
			
			getPlayerInfo();
			
			Cocos2dxHelper.setIntegerForKey("AndroidFakeMacAddress", 1);
		}
		if (CodeUtility.isPad(context)) {
			// DEVICE_STRING is static, so this change applies to every later reader.
			DEVICE_STRING = "AndroidPad";
		}
	}
	
	private void getPlayerInfo()
	{
		SharedPreferences sp = this.getSharedPreferences();
		
		// Device ID.
		String u = sp.getString(GameInstance.SP_KEY_UUID, null);
		
		Base64Coder.setMapType(true);
		// Runs at most twice. An empty or missing value is generated and saved; the throw only
		// jumps to that branch. A stored value longer than 64 characters is discarded on the first
		// pass and regenerated, and the second pass keeps whatever it has.
		for (int i = 0; i < 2; ++i) {
			try {
				if (u == null || u.length() == 0) 
					throw new Exception();
			} catch (Exception e) {
				u = Base64Coder.encodeString(getUniqueString());
				
				sp.edit().putString(GameInstance.SP_KEY_UUID, u).commit();
				// A new device ID changes the encryption key, so the old cipher text could not be
				// decrypted and is cleared.
				sp.edit().putString(GameInstance.SP_KEY_CIPHER, "").commit();
			}
			
			if (u.length() > 64 && i == 0)
				u = "";
			else
				break;
		}
		deviceUUIDBase64 = u;
		
		// Nothing in this class sets this to false, so getRememberedPassword returns the stored
		// password whenever one exists.
		isRememberPassword = true;
		
		String c;
		String[] ap;
		
		// Account & Password.
		c = sp.getString(GameInstance.SP_KEY_CIPHER, null);
		
		if (c != null && c.length() > 0) {
			try {
				c = decryptString(c);
				
				// The plaintext is the device ID followed directly by the account, a tab, then the
				// password, as written by updateRememberedAccountPassword. A cipher saved under
				// another device ID fails this prefix check and is wiped, and a plaintext shorter
				// than the ID makes substring throw, which also wipes it.
				String d = c.substring(0, deviceUUIDBase64.length());
				if (d.compareTo(deviceUUIDBase64) != 0) throw new Exception();
				
				ap = c.substring(deviceUUIDBase64.length()).split("\t");
				
				if (ap != null) {
					if (ap.length > 0) accountBase64 = ap[0];
					if (ap.length > 1) passwordBase64 = ap[1];
					
				}
			} catch (Exception e) {
				sp.edit().putString(GameInstance.SP_KEY_CIPHER, "").commit();
			}
		}
		
		// Facebook tokens.
		facebookToken = sp.getString(GameInstance.SP_KEY_FACEBOOK_TOKEN, null);
		facebookExpireTime = sp.getLong(GameInstance.SP_KEY_FACEBOOK_EXPIRE, 0);
		
		// With a stored token, make sure an active Facebook session exists.
		if (facebookToken != null && facebookToken.length() > 0)
		{
			// Only an empty session is created and made active. The stored token is not loaded
			// into it here.
			if(Session.getActiveSession() == null)
			{
				Session facebookSession = new Session(appContext);
				Session.setActiveSession(facebookSession);
			}
		}
		
		Base64Coder.setMapType(false);
	}
	
	public File getShopFile(String itemName)
	{
		File shopDir = this.getShopDir();
		// The child path is resolved under shopDir even with its leading slash, so the file sits
		// at <shop dir>/shop/<item>.png. The method returns null when the file does not exist.
		File shopFile = new File(shopDir, String.format("/shop/%s.png", itemName));
		if (!shopFile.exists())
			shopFile = null;
		
		return shopFile;
	}
	
	public File getShopDir()
	{
		// getDir creates the directory if it is missing.
		return this.appContext.getDir("shop", Context.MODE_PRIVATE);
	}
	
	public void updateRememberedAccountPassword(String account, String password)
	{
		SharedPreferences sp = this.getSharedPreferences();
		
		String cipherText;
		
		Base64Coder.setMapType(true);
		
		// The account is trimmed but the password is not. The in-memory fields change even if the
		// encryption below fails.
		accountBase64 = Base64Coder.encodeString(account.trim());
		passwordBase64 = Base64Coder.encodeString(password);
		
		cipherText = "";
		try {
			cipherText = encryptString(String.format("%s%s\t%s", deviceUUIDBase64, accountBase64, passwordBase64));
		} catch (Exception e) {
			// Pass.
		}
		
		
		
		// An encryption failure stores "", and with no device ID encryptString returns null and
		// removes the key. Either way, the next getPlayerInfo finds nothing to restore.
		sp.edit().putString(GameInstance.SP_KEY_CIPHER, cipherText).commit();
		
		Base64Coder.setMapType(false);
	}
	
	public void updateFacebookTokenAndExpire(String token, long expireTime)
	{
		SharedPreferences sp = this.getSharedPreferences();
		
		facebookToken = token;
		facebookExpireTime = expireTime;
		
		sp.edit().putString(GameInstance.SP_KEY_FACEBOOK_TOKEN, facebookToken).putLong(GameInstance.SP_KEY_FACEBOOK_EXPIRE, facebookExpireTime).commit();
	}
	
	public String getDeviceUUID()
	{
		// Returns "" rather than null when there is no ID, which the string comparison in
		// setApplicationContext relies on.
		String uuid = "";
		
		if (deviceUUIDBase64 != null)
		{
			Base64Coder.setMapType(true);
			uuid = Base64Coder.decodeString(deviceUUIDBase64);
			Base64Coder.setMapType(false);
		}
		
		return uuid;
	}
	
	public String getRememberedAccount()
	{
		String account = "";
		
		if (accountBase64 != null)
		{
			Base64Coder.setMapType(true);
			account = Base64Coder.decodeString(accountBase64);
			Base64Coder.setMapType(false);
		}
		
		return account;
	}
	
	public String getRememberedPassword()
	{
		String password = "";
		
		// Returns "" unless a password is stored and remembering is enabled.
		if (passwordBase64 != null && isRememberPassword == true)
		{
			Base64Coder.setMapType(true);
			password = Base64Coder.decodeString(passwordBase64);
			Base64Coder.setMapType(false);
		}
		
		return password;
	}
	
	public String getFacebookToken()
	{
		// Reads the live session rather than the facebookToken field loaded from preferences.
		return Session.getActiveSession().getAccessToken();
	}
	
	public long getFacebookExpireTime()
	{
		return facebookExpireTime;
	}
	
	public boolean getNetworkStatus()
	{
		boolean networkStatus = false;
		
		ConnectivityManager cm = (ConnectivityManager)this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		try {
			// Counts every network, not only the active one. The first one that is connected or
			// connecting gives true, and any exception leaves the result false.
			NetworkInfo[] activeNetworks = cm.getAllNetworkInfo();
			for (NetworkInfo ni: activeNetworks) {
				if (ni == null) continue;
				
				if (ni.isConnectedOrConnecting()) {
					networkStatus = true;
					break;
				}
			}
		} catch(Exception e) {
			
		}
		
		return networkStatus;
	}
	
	public final GetHost getGetHost()
	{
		return getHost;
	}
	public final DataProcess getDataProcess()
	{
		return dataProcess;
	}
	public final PingData getPingData()
	{
		return pingData;
	}
	public final Reconnector getReconnector()
	{
		return reconnector;
	}
	public final LobbyInfo getLobbyInfo()
	{
		return lobbyInfo;
	}
	
	public static void setViewLayerTypeHardwareAccelerated(View view, boolean accelerated)
	{
	   // Reflection lets this compile and run where View.setLayerType, added in API 11, does not
	   // exist. The Paint argument is null, and failures are ignored.
	   if(Build.VERSION.SDK_INT >= 11) {
	      try {
	         Class[] params = new Class[] { int.class, Paint.class };
	         Object[] arguments = new Object[] { new Integer(accelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE), null };
	         Method method = Class.forName("android.view.View").getMethod("setLayerType", params);
	         method.invoke(view, arguments);
	      } catch(Exception e) {}
	   }
	}
	
	public static String URLDecode(String url)
	{
		String decode = null;
		
		try {
			// Returns null on failure. A malformed escape such as "%G1" throws
			// IllegalArgumentException, and that case also sends the input and the error message
			// to the debug log.
			decode = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		} catch (java.lang.IllegalArgumentException e) {
			
			DebugLog.sendDebugLog(GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(), String.format("%s\n%s", url, e.getLocalizedMessage()));
		}
		
		return decode;
	}
	
	public static String getStringFromInputStream(InputStream is)
	{
		String result = null;
		
		try {
			// "\\A" matches only at the start of input, so next() returns the whole stream as one
			// token. An empty stream throws, and the method returns null.
			result = new Scanner(is).useDelimiter("\\A").next();
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
	public static boolean checkIsVaildEmail(String emailString)
	{
		Pattern p = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}");
        Matcher m = p.matcher(emailString);
        
        return m.matches();
	}
	
	public static boolean checkIsValidPhone(String phoneNumber)
	{
		// One or more ASCII digits only, so "" and "+1" fail.
		Pattern p = Pattern.compile("[0-9]+");
		Matcher m = p.matcher(phoneNumber);
		
		return m.matches();
	}
	
	public static boolean checkIsValidVerifyCode(String verifyCode)
	{
		// One or more uppercase ASCII letters only, so "ab" and "" fail.
		Pattern p = Pattern.compile("[A-Z]+");
		Matcher m = p.matcher(verifyCode);
		
		return m.matches();
	}
	
	/**
	 * On its own thread, it replaces the html folder with the contents of the bundled
	 * HelpPages.zip whenever the folder is missing or the stored version differs from the app's
	 * version. The default "0.0" triggers extraction on first run.
	 */
	public void extractHtmlPack()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				final SharedPreferences sp = getSharedPreferences();
				final String helpPagesVersion = sp.getString(GameInstance.SP_KEY_HTML, "0.0");
				final String helpPagesDir = appContext.getFilesDir().getAbsolutePath() + "/html";
				final String filesDir = appContext.getFilesDir().getAbsolutePath();
				
				File htmlDir = new File(helpPagesDir);
				if (!htmlDir.isDirectory() || !htmlDir.exists() || helpPagesVersion.compareTo(packageVersionName) != 0) {
					try{
						GameInstance.deleteRecursive(htmlDir);
						
						ZipInputStream zis = new ZipInputStream(appContext.getAssets().open("HelpPages.zip"));
						
						ZipEntry ze;
						while ((ze = zis.getNextEntry()) != null) {
							if (ze.isDirectory()) {
								File dir = new File(filesDir, ze.getName());
								dir.mkdirs();
								
								continue;
							}
							
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int count;
							
							while ((count = zis.read(buffer)) != -1) {
								baos.write(buffer, 0, count);
							}
							
							// Entries are written relative to the files directory, not the html
							// folder. Only entries whose names begin with "html/" land in the
							// folder that is checked and deleted.
							File outFile = new File(filesDir, ze.getName());
							byte[] bytes = baos.toByteArray();
							FileOutputStream fos = new FileOutputStream(outFile);
							fos.write(bytes);
							fos.close();
						}
						
						zis.closeEntry();
						zis.close();
					}
					catch (IOException e) {
						
					}
				}
				// The version is recorded even when extraction hit an IOException, so a failed run
				// is not retried until the version changes.
				sp.edit().putString(GameInstance.SP_KEY_HTML, packageVersionName).commit();
			}
		}, "HtmlThread").start();
	}
	
	private static void deleteRecursive(File fileOrDirectory)
	{
		// Children are deleted first because File.delete fails on a directory that is not empty. A
		// missing path is neither a directory nor deletable, so nothing happens.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		
		fileOrDirectory.delete();
	}
	
	public String getUserSpacePath(String pathName, String fileName)
	{
		File f = new File(this.appContext.getDir(pathName, Context.MODE_PRIVATE), fileName);
		
		// Returns a file URI string such as "file:/…/app_<pathName>/<fileName>". getDir creates
		// the folder, but the file itself is not created.
		return f.toURI().toString();
	}
	
	public static HashMap<String, String> getInstallReferrerValues()
	{
		return ZenteFenInstallReferrer.getInstallReferrerValues(GameInstance.getSharedInstance().appContext);
	}
	
	public String getInstallReferrerEnc()
	{
		HashMap<String, String> referrerValues = getInstallReferrerValues();
		
		String encString = referrerValues.get("enc");
		// A missing "enc" value becomes "", so callers never receive null.
		if (encString == null) encString = "";
		
		return encString;
	}

	@Override
	public boolean handleMessage(final Message msg)
	{
		boolean result = false;
		
		try {
			// A null processor throws a NullPointerException, which is caught here, as is any
			// exception from the processor. Either way, false is returned, and the Handler then
			// calls its own empty handleMessage.
			result = this.messageProcessor.handleMessage(msg);
		} catch (final Exception e) {
			// Pass.
		}
				
		return result;
	}
}
