// Stand-in for the game engine's native library (Robolectric host only): shadows of every native
// method of the project, each recording its call in Engine and answering plainly where Java needs
// a value back.
package host;

import com.sylelor.GSNativeMethod;
import com.sylelor.GSPickers;
import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.Data.LobbyInfo;
import com.zentefen.texas.Data.PingData;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.Data.PurchaseData;
import com.zentefen.texas.GameInstance;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Shadows of the project's native methods. Each body records its call and arguments in Engine and
 * does nothing else. Any value is fixed: an empty string, 0, or true, or the argument is handed
 * back unchanged (sku, url, text). The exception is getSessionKey, which returns whatever
 * setSessionKey last stored, starting empty.
 */
public final class EngineShadows {
	@Implements(ProfileData.class)
	public static class ShadowProfileData {
		private static String sessionKey = "";

		@Implementation protected static void processKeyValue(int iKey, String sValue) { Engine.record("ProfileData.processKeyValue", iKey, sValue); }
		@Implementation protected static String getAccount() { Engine.record("ProfileData.getAccount"); return ""; }
		@Implementation protected static int getLoginFlag() { Engine.record("ProfileData.getLoginFlag"); return 0; }
		@Implementation protected static void postNotificationMessage(String message) { Engine.record("ProfileData.postNotificationMessage", message); }
		@Implementation protected static void postNotificationMessageWithValue(String message, String value) { Engine.record("ProfileData.postNotificationMessageWithValue", message, value); }
		@Implementation protected static void setTMoney(long n) { Engine.record("ProfileData.setTMoney", n); }
		@Implementation protected static String getSessionKey() { Engine.record("ProfileData.getSessionKey"); return sessionKey; }
		@Implementation protected static String getFaceBookOldSessionKey() { Engine.record("ProfileData.getFaceBookOldSessionKey"); return ""; }
		@Implementation protected static void setSessionKey(String key) { Engine.record("ProfileData.setSessionKey", key); sessionKey = key; }
		@Implementation protected static void goQuickPlay() { Engine.record("ProfileData.goQuickPlay"); }
		@Implementation protected static void getVerifySMS(String phone) { Engine.record("ProfileData.getVerifySMS", phone); }
		@Implementation protected static void datePickerChange(String date) { Engine.record("ProfileData.datePickerChange", date); }
		@Implementation protected static void countryChange(String country) { Engine.record("ProfileData.countryChange", country); }
	}

	@Implements(PurchaseData.class)
	public static class ShadowPurchaseData {
		@Implementation protected static String getItemNameBySku(String sku) { Engine.record("PurchaseData.getItemNameBySku", sku); return sku; }
	}

	@Implements(LobbyInfo.class)
	public static class ShadowLobbyInfo {
		@Implementation protected static void processKeyValue(int iKey, String sValue) { Engine.record("LobbyInfo.processKeyValue", iKey, sValue); }
		@Implementation protected static void notifyPurchaseCheckBackButton(boolean enable) { Engine.record("LobbyInfo.notifyPurchaseCheckBackButton", enable); }
		@Implementation protected static void notifyPushToAnyLayer(int type, int apID) { Engine.record("LobbyInfo.notifyPushToAnyLayer", type, apID); }
	}

	@Implements(PingData.class)
	public static class ShadowPingData {
		@Implementation protected boolean notifyTargetUpdateNetwork() { Engine.record("PingData.notifyTargetUpdateNetwork"); return true; }
		@Implementation protected void notifyTargetUpdateLag() { Engine.record("PingData.notifyTargetUpdateLag"); }
		@Implementation protected void notifyTargetUpdateTimeout() { Engine.record("PingData.notifyTargetUpdateTimeout"); }
	}

	@Implements(DataProcess.class)
	public static class ShadowDataProcess {
		@Implementation protected static void logSendSocketString(String cmd) { Engine.record("DataProcess.logSendSocketString", cmd); }
		@Implementation protected static void receiveSocketString(String key, String value) { Engine.record("DataProcess.receiveSocketString", key, value); }
		@Implementation protected static void receiveCustomLog(String log) { Engine.record("DataProcess.receiveCustomLog", log); }
		@Implementation protected static void receiveSocketDisconnect(String message) { Engine.record("DataProcess.receiveSocketDisconnect", message); }
		@Implementation protected void notifyTargetSocketResult(String result) { Engine.record("DataProcess.notifyTargetSocketResult", result); }
	}

	@Implements(GetHost.class)
	public static class ShadowGetHost {
		@Implementation protected static String getChangeUrl(String url) { Engine.record("GetHost.getChangeUrl", url); return url; }
		@Implementation protected void notifyTargetLoginResult(String msg) { Engine.record("GetHost.notifyTargetLoginResult", msg); }
	}

	@Implements(GameInstance.class)
	public static class ShadowGameInstance {
		@Implementation protected static void notifyReadFileFromHttpURLDone(byte[] data, int size, long object) { Engine.record("GameInstance.notifyReadFileFromHttpURLDone", data, size, object); }
		@Implementation protected static void nativeNotifyWriteFileFromHttpURL(int success, long target, long object) { Engine.record("GameInstance.nativeNotifyWriteFileFromHttpURL", success, target, object); }
		@Implementation protected static void nativeNotifyReadFileFromHttpURL(byte[] data, long size, long target, long object) { Engine.record("GameInstance.nativeNotifyReadFileFromHttpURL", data, size, target, object); }
		@Implementation protected static void setIsEnableAutoLogin(boolean enable) { Engine.record("GameInstance.setIsEnableAutoLogin", enable); }
		@Implementation protected static void nativeExitGame() { Engine.record("GameInstance.nativeExitGame"); }
		@Implementation protected static void facebookDidLogin() { Engine.record("GameInstance.facebookDidLogin"); }
		@Implementation protected static void nativeSwitchToLobbyScene() { Engine.record("GameInstance.nativeSwitchToLobbyScene"); }
		@Implementation protected static void setProfileDataStatusFlagToThree() { Engine.record("GameInstance.setProfileDataStatusFlagToThree"); }
		@Implementation protected static void updateProfilePicItem() { Engine.record("GameInstance.updateProfilePicItem"); }
		@Implementation protected static void setNeedRefreshLobby(int refresh) { Engine.record("GameInstance.setNeedRefreshLobby", refresh); }
	}

	@Implements(GSPickers.class)
	public static class ShadowGSPickers {
		@Implementation protected static void countryChange(String country) { Engine.record("GSPickers.countryChange", country); }
		@Implementation protected static void datePickerChange(String time) { Engine.record("GSPickers.datePickerChange", time); }
		@Implementation protected static void setPlayerPhotoImageData(byte[] data, int length) { Engine.record("GSPickers.setPlayerPhotoImageData", data, length); }
		@Implementation protected static String getSessionKey() { Engine.record("GSPickers.getSessionKey"); return ""; }
	}

	@Implements(GSNativeMethod.class)
	public static class ShadowGSNativeMethod {
		@Implementation protected static String getNativeLocalizedString(String text) { Engine.record("GSNativeMethod.getNativeLocalizedString", text); return text; }
	}

	@Implements(Cocos2dxGLSurfaceView.class)
	public static class ShadowCocos2dxGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {
		@Implementation protected static void nativeOnKeyUp(int keyCode) { Engine.record("Cocos2dxGLSurfaceView.nativeOnKeyUp", keyCode); }
	}
}
