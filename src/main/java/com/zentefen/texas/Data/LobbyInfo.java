/*
 * Polls the server for the online count by sending "online_num" on a daemon timer every 5 seconds,
 * starting at once. The static wrappers forward to the shared game instance's LobbyInfo. The
 * native methods hand key/value data and notifications to native code through JNI.
 */
package com.zentefen.texas.Data;

import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.GameInstance;

import java.util.Timer;
import java.util.TimerTask;

public class LobbyInfo {
	private static final int ONLINE_NUMBER_UPDATE_INTERVAL = 5000;
	
	private Timer updateOnlineNumberTimer = null;
	
	public static void startGetOnlineNumber_() {
		GameInstance.getSharedInstance().getLobbyInfo().startGetOnlineNumber();	
	}
	public static void stopGetOnlineNumber_() {
		GameInstance.getSharedInstance().getLobbyInfo().stopGetOnlineNumber();
	}
	
	/**
	 * A cancelled Timer cannot be rescheduled, so a repeat call cancels and drops the old one
	 * first; otherwise two pollers would both keep sending.
	 */
	public void startGetOnlineNumber() {
		// Pre-clean rule
		if(updateOnlineNumberTimer != null) {
			updateOnlineNumberTimer.cancel();
			updateOnlineNumberTimer = null;
		}
		// Create a new one
		updateOnlineNumberTimer = new Timer("OnlineNumber", true);
		// Initial delay 0 sends immediately, then every 5000 ms; fixed-rate scheduling lets late
		// runs catch up in a burst.
		updateOnlineNumberTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				DataProcess.sendString("online_num");
			}
		}, 0, ONLINE_NUMBER_UPDATE_INTERVAL);
	}
	
	/**
	 * Does nothing when no poller is running; nulling the field makes the next start build a fresh
	 * timer.
	 */
	public void stopGetOnlineNumber() {
		if(updateOnlineNumberTimer != null) {
			updateOnlineNumberTimer.cancel();
			updateOnlineNumberTimer = null;
		}
	}
	
	//API
	public static native void processKeyValue(int iKey, String sValue);
	public static native void notifyPurchaseCheckBackButton(boolean enable);
	public static native void notifyPushToAnyLayer(int type, int apID);
}
