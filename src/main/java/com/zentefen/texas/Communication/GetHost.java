/*
 * Fetches a host list over HTTP and, once the socket reports connect_info, sends the login command
 * that matches how the login began. Each login entry point records the method in reLoginFlag,
 * stores its credentials and sets one of three one-shot send flags, then calls
 * sendUrlRequestByUrlString, which races an http and an https copy of the same URL. The first
 * reply that succeeds is parsed by processHttpData on the socket handler thread into DataProcess
 * connection parameters, and connecting starts. processKeyValue later consumes the flags so each
 * command goes out once. Failures reach the native notifyTargetLoginResult on the GL thread.
 */
package com.zentefen.texas.Communication;

import android.util.Log;

import com.facebook.Session;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.GameInstance;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GetHost{
    /**
     * Index 0 is the default held in baseUrlString; both entries end in '&' so query parameters
     * can be appended directly.
     */
    private static final String[] LOGIN_URL = {
        "http://login.example/big/mobile_3.0_host.php?struct&enableRC&",
        "http://test-host.example/big/mobile_3.0_host.php?struct&enableRC&test=sample&"
    };

    /**
     * Values kept in reLoginFlag; they select which command processKeyValue sends and which login
     * method reLoginInit repeats.
     */
    public final static int RELOGIN_FLAG_ZENTEFEN = 0;
    public final static int RELOGIN_FLAG_FACEBOOK = 1;
    public final static int RELOGIN_FLAG_REGISTER = 2;
    public final static int RELOGIN_FLAG_TRIAL = 3;
    public final static int RELOGIN_FLAG_YAHOO = 4;

    /**
     * Clients of the host requests in flight; a reply is acted on only while its client is still
     * listed and not cancelled, and the list is guarded by mThreadLock in cancelURLConnect and
     * onFailure.
     */
    private final ArrayList<AsyncHttpClient> requestHttpArray = new ArrayList<AsyncHttpClient>();
    private StringBuilder receivedData = new StringBuilder();
    private int needDrt;
    private String pKey, sKey, bigKey, enc2;
    private boolean isMultipleLogin;

    public String baseUrlString = GetHost.LOGIN_URL[0];

    /**
     * One-shot flags read by processKeyValue in the order login, session key, register; each is
     * cleared when its command is sent.
     */
    private boolean needSendLogin, needSendSessionKey, needSendRegister;
    private int reLoginFlag;
    private String reLoginAccount, reLoginPassword;
    private String registerString;
    /**
     * Raw enable_proxy_reconnect value from the host reply; any nonzero value counts as enabled.
     */
    private int enableProxyReconnect;
    private ReentrantLock mThreadLock = new ReentrantLock();

    /**
     * Native transform applied to baseUrlString before every request; its result is the prefix the
     * query is appended to.
     */
    public static native String getChangeUrl(String url);

    /**
     * Static entry points forward to the GetHost held by the shared GameInstance.
     */
    public static void reLoginInit_(){
        GameInstance.getSharedInstance().getGetHost().reLoginInit();
    }

    public static void reLogin_(){
        GameInstance.getSharedInstance().getGetHost().reLogin();
    }

    public static void loginByTrial_(){
        GameInstance.getSharedInstance().getGetHost().loginByTrial();
    }

    public static void regisiterByString_(String regString){
        GameInstance.getSharedInstance().getGetHost().regisiterByString(regString);
    }

    public static void loginByAccountAndPassword_(String account, String password){
        GameInstance.getSharedInstance().getGetHost().loginByAccountAndPassword(account, password);
    }

    public static int getNeedDrt_() {
        return GameInstance.getSharedInstance().getGetHost().getNeedDrt();
    }

    /**
     * Does nothing when there is no active session; otherwise its access token becomes
     * reLoginAccount via loginByFacebookToken.
     */
    public static void loginByFacebook_(){
        if(Session.getActiveSession() != null)
            GameInstance.getSharedInstance().getGetHost().loginByFacebookToken(Session.getActiveSession().getAccessToken());
    }

    public static void loginByYahoo_(){
        GameInstance.getSharedInstance().getGetHost().loginByPSKey(ProfileData.getSessionKey());
    }

    public int getNeedDrt(){
        return needDrt;
    }

    protected String getPKey() {
        return pKey;
    }

    protected String getSKey() {
        return sKey;
    }

    protected String getBigKey() {
        return bigKey;
    }

    protected String getEnc2() {
        return enc2;
    }

    public boolean getIsMultipleLogin() {
        return isMultipleLogin;
    }

    public void setIsMultipleLogin(boolean value) {
        isMultipleLogin = value;
    }

    public int getReloginFlag() {
        return reLoginFlag;
    }

    public void setRegloginFlag(int value) {
        reLoginFlag = value;
    }

    public void setNeedSendSessionKey(boolean value) {
        needSendSessionKey = value;
    }

    public boolean getIsProxyReconnectEnabled() {
        return enableProxyReconnect != 0;
    }

    private void sendUrlRequestByUrlString(String urlString) {
        cancelURLConnect();
        for (int i = 0; i < 2;i++ ) {
            String realUrlString = urlString;
            if(i==1){
                realUrlString = realUrlString.replace("http://", "https://");
            }

            // 再起連線
            final AsyncHttpClient requestClient = new AsyncHttpClient();
            requestClient.setTimeout(8000);
            requestClient.setMaxRetries(2);
            requestHttpArray.add(requestClient);
            requestClient.get(realUrlString, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, final String content) {
                    GameInstance.getSharedInstance().getDataProcess().getSocketHandler().post ( new Runnable() {
                        @Override
                        public void run() {
                            // This runs later on the socket handler thread, so a client that was
                            // cancelled or removed meanwhile, for example because the other scheme
                            // already succeeded, is ignored; cancelURLConnect then marks the other
                            // request cancelled so its late reply is dropped.
                            if (requestHttpArray.contains(requestClient) && requestClient.getIsCanceled() == false) {
                                processHttpData(content);
                                cancelURLConnect();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Throwable error, String content) {
                    // The same lock as cancelURLConnect, which clears the list on another thread.
                    mThreadLock.lock();
                    try {
                        // An empty list means cancelURLConnect already ran, so nothing is
                        // reported. Otherwise the first failure leaves one client listed and the
                        // second leaves none, which triggers the "fixed" notice.
                        if (requestHttpArray.size() > 0) {
                            if(requestClient.getIsCanceled()){
                                return;
                            }
                            requestHttpArray.remove(requestClient);
                            if(requestHttpArray.size()==0){
                                GameInstance.getSharedInstance().runOnGLThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        GetHost.this.notifyTargetLoginResult("fixed");
                                    }
                                });
                            }
                        }
                    } finally {
                        mThreadLock.unlock();
                    }
                }
            });

            // Each attempted URL goes to the custom log and the NotifyLoginErrorLog notification
            // on the GL thread, and to the debug log.
            final String logString = String.format("網址連到:%s", realUrlString);

            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    DataProcess.receiveCustomLog(logString);
                    ProfileData.postNotificationMessageWithValue("NotifyLoginErrorLog", logString);
                }
            });
            GameInstance.Log(Log.DEBUG, logString);
        }
    }

    /**
     * Skipped while isMultipleLogin is set. Clearing needSendLogin and setting needSendSessionKey
     * means that after connecting only set_session with the stored session key is sent, not the
     * credentials; reLoginFlag is left unchanged.
     */
    public void reLogin() {
        if (isMultipleLogin != false) {
            return;
        }
        needSendLogin = false;
        needSendSessionKey = true;
        receivedData.setLength(0);
        GameInstance.getSharedInstance().getDataProcess().setGameStatus(0);
        String baseUrl = getChangeUrl(baseUrlString);
        // Query is base, package name, version name and a random value from
        // GameRandom.getIntRandomZeroTo(1000), e.g. "...&bundleid=com.a&version=1.0&rand=42".
        String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", baseUrl,
                GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(),
                GameRandom.getIntRandomZeroTo(1000));
        sendUrlRequestByUrlString(urlString);
    }

    /**
     * Requests the host again, then repeats the last used login method.
     */
    public void reLoginInit() {
        receivedData.setLength(0);
        String baseUrl = getChangeUrl(baseUrlString);
        String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", baseUrl,
                GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(),
                GameRandom.getIntRandomZeroTo(1000));
        sendUrlRequestByUrlString(urlString);
        // Each branch calls a login method that starts with cancelURLConnect, so the request just
        // sent is replaced by the one that method sends. RELOGIN_FLAG_YAHOO passes pKey, which
        // processHttpData sets from the PKey of the last host reply.
        switch (reLoginFlag) {
            case RELOGIN_FLAG_ZENTEFEN:
                loginByAccountAndPassword(reLoginAccount, reLoginPassword);
                break;
            case RELOGIN_FLAG_REGISTER:
                regisiterByString(registerString);
                break;
            case RELOGIN_FLAG_FACEBOOK:
                loginByFacebookToken(reLoginAccount);
                break;
            case RELOGIN_FLAG_YAHOO:
                loginByPSKey(pKey);
                break;
            case RELOGIN_FLAG_TRIAL:
                loginByTrial();
                break;
            default:
                break;
        }
    }

    /**
     * <!-- Begin login by trial -->
     */
    public void loginByTrial() {
        // Sets needSendLogin so processKeyValue answers connect_info with trial_login; this query
        // is formatted with Locale.ENGLISH.
        isMultipleLogin = false;
        needSendLogin = true;
        needSendSessionKey = false;
        reLoginFlag = RELOGIN_FLAG_TRIAL;
        receivedData.setLength(0);
        String baseUrl = getChangeUrl(baseUrlString);
        String urlString = String.format(Locale.ENGLISH, "%sbundleid=%s&version=%s&rand=%d", baseUrl,
                GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(),
                GameRandom.getIntRandomZeroTo(1000));
        sendUrlRequestByUrlString(urlString);
    }

    /**
     * <!-- Begin register by string -->
     */
    public void regisiterByString(String regString) {
        // Only needSendRegister is set, so on connect_info processKeyValue sends "register "
        // followed by regString as given, then clears registerString.
        isMultipleLogin = false;
        needSendLogin = false;
        needSendSessionKey = false;
        needSendRegister = true;
        reLoginFlag = RELOGIN_FLAG_REGISTER;
        registerString = regString;
        receivedData.setLength(0);
        String baseUrl = getChangeUrl(baseUrlString);
        String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", baseUrl,
                GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(),
                GameRandom.getIntRandomZeroTo(1000));
        sendUrlRequestByUrlString(urlString);
    }

    /**
     * <!-- Begin login by account and password -->
     */
    public void loginByAccountAndPassword(String account, String password) {
        // A null account or password changes no state and sends no request.
        if (account == null || password == null) {
            return;
        }
        isMultipleLogin = false;
        needSendLogin = true;
        needSendSessionKey = false;
        reLoginFlag = RELOGIN_FLAG_ZENTEFEN;
        reLoginAccount = account;
        reLoginPassword = password;
        receivedData.setLength(0);
        String baseUrl = getChangeUrl(baseUrlString);
        String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", baseUrl,
                GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(),
                GameRandom.getIntRandomZeroTo(1000));
        sendUrlRequestByUrlString(urlString);
    }

    /**
     * The token is kept in reLoginAccount, where reLoginInit reuses it and processKeyValue sends
     * it as the first fb_connect argument.
     */
    public void loginByFacebookToken(String AccessToken) {
        if (AccessToken == null) {
            return;
        }
        isMultipleLogin = false;
        needSendLogin = true;
        needSendSessionKey = false;
        reLoginFlag = RELOGIN_FLAG_FACEBOOK;
        reLoginAccount = AccessToken;
        reLoginPassword = null;
        receivedData.setLength(0);
        String baseUrl = getChangeUrl(baseUrlString);
        String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", baseUrl,
                GameInstance.getSharedInstance().getPackageName(),
                GameInstance.getSharedInstance().getVersionName(), GameRandom.getIntRandomZeroTo(1000));
        sendUrlRequestByUrlString(urlString);
    }

    /**
     * Stores psKey in pKey and sets needSendSessionKey; the command later sent is set_session with
     * ProfileData.getSessionKey(), not psKey itself.
     */
    public void loginByPSKey(String psKey) {
        if (psKey == null) {
            return;
        }
        isMultipleLogin = false;
        needSendLogin = false;
        needSendSessionKey = true;
        reLoginFlag = RELOGIN_FLAG_YAHOO;
        pKey = psKey;
        reLoginAccount = null;
        reLoginPassword = null;
        receivedData.setLength(0);
        String baseUrl = getChangeUrl(baseUrlString);
        String urlString = String.format("%sbundleid=%s&version=%s&rand=%d", baseUrl,
                GameInstance.getSharedInstance().getPackageName(),
                GameInstance.getSharedInstance().getVersionName(), GameRandom.getIntRandomZeroTo(1000));
        sendUrlRequestByUrlString(urlString);
    }

    /**
     * Only the connect_info key is handled and its value is not used; at most one command is sent
     * per call, chosen by the first flag set.
     */
    public void processKeyValue(String key, String value) {
        if (key.compareTo("connect_info") == 0) {
            if (needSendLogin) {
                needSendLogin = false;
                switch (reLoginFlag) {
                    case GetHost.RELOGIN_FLAG_ZENTEFEN:
                        // JSONObject.quote adds the quotes and escapes, so an account a"b is sent
                        // as "a\"b"; DEVICE_STRING sits inside plain quotes with no escaping.
                        DataProcess.sendString(String.format("login [%s, %s, \"%s\"]", JSONObject.quote(reLoginAccount),
                                JSONObject.quote(reLoginPassword), GameInstance.DEVICE_STRING ));
                        break;
                    case GetHost.RELOGIN_FLAG_FACEBOOK:
                        DataProcess.sendString(String.format("fb_connect [%s, \"%s\", \"%s\"]", JSONObject.quote(reLoginAccount),
                                GameInstance.DEVICE_STRING,
                                ProfileData.getFaceBookOldSessionKey()));
                        break;
                    case GetHost.RELOGIN_FLAG_TRIAL:
                        // When the stored integer AndroidFakeMacAddress is 1, trial_login carries
                        // a second fixed argument; otherwise only the device string.
                        if(Cocos2dxHelper.getIntegerForKey("AndroidFakeMacAddress", 0)==1){
                            DataProcess.sendString(String.format(Locale.ENGLISH, "trial_login [\"%s\", \"2821290998\"]",
                                    GameInstance.DEVICE_STRING));
                        }else{
                            DataProcess.sendString(String.format(Locale.ENGLISH, "trial_login [\"%s\"]", GameInstance.DEVICE_STRING));
                        }
                        break;
                    default:
                        break;
                }
            } else if (needSendSessionKey) {
                needSendSessionKey = false;
                DataProcess.sendString(String.format("set_session [\"%s\"]", ProfileData.getSessionKey()));

            } else if (needSendRegister) {
                needSendRegister = false;
                DataProcess.sendString(String.format("register %s", registerString));
                registerString = null;
            }
        }
    }

    /**
     * Marks each tracked client cancelled and empties the list under mThreadLock, so any later
     * onSuccess or onFailure sees the cancelled flag or an empty list and does nothing.
     */
    public void cancelURLConnect() {
        try {
            mThreadLock.lock();
            for (int i = 0; i < requestHttpArray.size(); i++) {
                requestHttpArray.get(i).setIsCanceled(true);
            }
            requestHttpArray.clear();
        } catch (Exception e) {
            return;
        } finally {
            mThreadLock.unlock();
        }
    }

    /**
     * Called only through runOnGLThread, with "fixed" for failed or short replies and "unknow" for
     * JSON that cannot be parsed.
     */
    private native void notifyTargetLoginResult(final String msg);

    /**
     * Runs on the socket handler thread. pKey is emptied first, so a short reply or a parse
     * failure leaves it empty.
     */
    private void processHttpData(final String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            pKey = new String();

            // Replies with fewer than 7 top-level keys are treated as error messages and reported
            // as "fixed" without changing connection state.
            if (jsonObject.length() < 7) { //	error message
                // fixed
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyTargetLoginResult("fixed");
                    }
                });
                return;
            }
            // A missing or empty country is posted as "Other".
            String country = jsonObject.optString("country", null);
            if (country == null || country.length() == 0) {
                country = "Other";
            }

            final String postCountry = country;

            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ProfileData.postNotificationMessageWithValue("NotifyGetHostGetCountry", postCountry);
                    ProfileData.postNotificationMessageWithValue("NotifyLoginErrorLog", jsonString);
                    DataProcess.receiveCustomLog(jsonString);
                }
            });
              
            // PHostX is a comma-separated host list; an absent key yields one empty host, and
            // optInt gives 0 for a missing port.
            String[] PHostX = jsonObject.optString("PHostX").split(",");
            int[] ports = {
                jsonObject.optInt("PPort"),
                jsonObject.optInt("PPort2")
            };

            pKey = jsonObject.optString("PKey");
            bigKey = new String();
            enc2 = new String();
            // need_drt and enable_proxy_reconnect default to 0 when absent; bigKey and enc2 are
            // reset to empty strings.
            needDrt = jsonObject.optInt("need_drt");
            enableProxyReconnect = jsonObject.optInt("enable_proxy_reconnect");


            Vector<DataProcess.ConnectionParam> connectionList = new Vector<DataProcess.ConnectionParam>();

            // Pairs every host with both ports, host first: hosts a,b and ports 10,20 give (a,10),
            // (a,20), (b,10), (b,20).
            for (String host : PHostX ) {
                for (int port: ports ) {
                    DataProcess.ConnectionParam connectionParam = new DataProcess.ConnectionParam(host, port);
                    connectionList.add(connectionParam);
                }
            }
            GameInstance.getSharedInstance().getDataProcess().setConnectionParamArray(connectionList);

            // initConnection starts only when at least one pair was built; otherwise "fixed" is
            // reported.
            if(connectionList.size() > 0){
                GameInstance.getSharedInstance().getDataProcess().initConnection();
            }
            else{
                // fixed
                GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        GetHost.this.notifyTargetLoginResult("fixed");
                    }
                });
            }
            connectionList.clear();
        } catch (JSONException e) {
            // unknow
            GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    GetHost.this.notifyTargetLoginResult("unknow");
                }
            });
        }
    }
}
