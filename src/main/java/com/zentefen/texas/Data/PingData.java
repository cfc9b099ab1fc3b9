/*
 * Measures round-trip latency. A daemon timer sends "_ping" with the reconnect sequence every 2 s
 * and queues a timestamp for it; each reply in processKeyValue closes the oldest open entry and
 * sends the elapsed time back as "_PONG". Each ping also arms a lag task for 1 s later, which a
 * reply cancels. If the lag task fires, it notifies lag and arms a timeout 8 s later, which
 * disconnects with reconnect and notifies timeout. Shared state is guarded by the PingData
 * monitor, native notifications run on the GL thread, and getNewestPingMS consumes entries from
 * the queue head.
 */
package com.zentefen.texas.Data;

import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.GameInstance;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PingData {
	private static final int PING_PER_TIME = 2000; // 每2秒送一次ping
	private static final int PING_LAG = 1000; // 大於等於1秒無法收到pong代表lag
	private static final int PING_TIMEOUT = 9000; // 超過9秒無法收到pong代表timeout
	
	/**
	 * Times one ping; -1 in a field means that point has not been reached yet.
	 */
	private class PingParam {
		private long beginMS;
		private long endMS;
		
		public PingParam() {
			beginMS = -1;
			endMS = -1;
		}
		
		public void start() {
			beginMS = System.currentTimeMillis();
		}
		
		public void end() {
			endMS = System.currentTimeMillis();
			// For example, begin 1000 and end 1150 sends "_PONG 150 0".
			DataProcess.sendString_(String.format("_PONG %d 0", (endMS - beginMS)));
		}
		
		public boolean hasEnded() {
			return (endMS >= 0);
		}
		
		public int getNetMS() {
			// An unanswered ping reads as Integer.MAX_VALUE; an answered one is the elapsed ms
			// narrowed to int.
			return (int) ((endMS < 0) ? Integer.MAX_VALUE : (endMS - beginMS));
		}
		
		public String getNetMSString() {
			return Long.toString(getNetMS());
		}
	}
	
	/**
	 * Runs PING_LAG ms after the newest ping unless a reply cancels it first.
	 */
	private class LagTimerTask extends TimerTask {
		public void run() {
			synchronized(PingData.this) {
				// Notify lag
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						PingData.this.notifyTargetUpdateLag();
					}
				});
				// Start the timeout timer
				try {
					// At most one timeout is pending: it is skipped while one is armed or after
					// one fired, until start or forceNotifyNetworkAlive resets this. The delay is
					// 9000 - 1000 = 8000 ms, so it lands 9 s after the ping. If netTimer was
					// nulled or cancelled meanwhile, scheduling throws and is ignored.
					if(timeoutTimerTask == null && !hasTimeout) {
						timeoutTimerTask = new TimeoutTimerTask();
						netTimer.schedule(timeoutTimerTask, PING_TIMEOUT - PING_LAG);
					}
				} catch (NullPointerException e) {
				} catch (IllegalStateException e) {
				}
			}
		}
	}
	
	private class TimeoutTimerTask extends TimerTask {
		public void run() {
			synchronized(PingData.this) {
				// Stays true after firing, so later lag tasks do not arm a second timeout.
				hasTimeout = true;
				DataProcess.disconnectWithReconnect_();
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						PingData.this.notifyTargetUpdateTimeout();
					}
				});
			}
		}
	}
	
	// Member variables
	private Timer netTimer;
	/**
	 * FIFO of pings, oldest first; replies close the first open entry and getNewestPingMS removes
	 * the head.
	 */
	private Vector<PingParam> pingArray = new Vector<PingParam>();
	private LagTimerTask lagTimerTask;
	private TimeoutTimerTask timeoutTimerTask;
	private boolean hasTimeout = false;
	
	public static int getNewestPingMS_() {
		return GameInstance.getSharedInstance().getPingData().getNewestPingMS();
	}
	
	public static void start_() {
		GameInstance.getSharedInstance().getPingData().start();
	}
	
	public static void end_() {
		GameInstance.getSharedInstance().getPingData().end();
	}
	
	/**
	 * Restarts from scratch: cancelling the old timer discards its queued lag and timeout tasks,
	 * and the queue and timeout state are reset.
	 */
	public synchronized void start() {
		if(netTimer != null) {
			netTimer.cancel();
			netTimer.purge();
			netTimer = null;
		}
		
		hasTimeout = false;
		timeoutTimerTask = null;
		pingArray.clear();
		netTimer = new Timer("PingPong", true);
		// Fires at once, then every PING_PER_TIME ms.
		netTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized(PingData.this) {
					PingParam pingParam = new PingParam();
					pingArray.addElement(pingParam);
					// Cancel the original lag schedule
					if(lagTimerTask != null) {
						lagTimerTask.cancel();
						lagTimerTask = null;
					}
					// Add the new lag schedule for visual feedback
					try {
						lagTimerTask = new LagTimerTask();
						netTimer.schedule(lagTimerTask, PING_LAG);
					} catch (NullPointerException e) {
					} catch (IllegalStateException e) {
					}
					// Here send request and provide the reconnect sequence
					pingParam.start();
					DataProcess.sendString_(String.format("_ping 0 %d", GameInstance.getSharedInstance().getReconnector().getReconnectSequence()));
				}
			}
			
		}, 0, PING_PER_TIME);
	}
	
	/**
	 * Stops pinging and discards all measurements, then notifies native code on the GL thread.
	 */
	public synchronized void end() {
		if(netTimer != null) {
			netTimer.cancel();
			netTimer.purge();
			netTimer = null;
		}
		pingArray.removeAllElements();
		// Force to notify "end" of network
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				PingData.this.notifyTargetUpdateNetwork();
			}
		});
	}
	
	/**
	 * Cancels a pending timeout and clears the fired flag, so the next lag can arm a new one.
	 */
	public synchronized void forceNotifyNetworkAlive() {
		if(timeoutTimerTask != null) {
			timeoutTimerTask.cancel();
			timeoutTimerTask = null;
		}
		hasTimeout = false;
	}
	
	/**
	 * Replies pair with pings in queue order; a reply with no open ping only cancels the lag task.
	 * iKey and sValue are not read.
	 */
	public synchronized void processKeyValue(int iKey, String sValue) {
		// Pair the ping-pong
		for(PingParam pingParam : pingArray) {
			if(!pingParam.hasEnded()) {
				pingParam.end();
				break;
			}
		}
		// Cancel the timer
		if(lagTimerTask != null) {
			lagTimerTask.cancel();
			lagTimerTask = null;
		}
		// Ok, now is good
		GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if(!PingData.this.notifyTargetUpdateNetwork()) {
					// Failed, revert this out
					synchronized(PingData.this) {
						if(pingArray.size() > 0) {
							pingArray.removeElementAt(0);
						}
					}
				}
			}
		});		
	}
	
	// Native part
	private native boolean notifyTargetUpdateNetwork();
	private native void notifyTargetUpdateLag();
	private native void notifyTargetUpdateTimeout();
	
	// Data access
	public synchronized int getNewestPingMS() {
		// Returns 0 when the queue is empty, or Integer.MAX_VALUE if the head ping is unanswered;
		// the head is removed either way, so successive calls read successive pings.
		int ret = 0;
		if(pingArray.size() > 0) {
			PingParam pingParam = pingArray.get(0);
			ret = pingParam.getNetMS();
			pingArray.remove(0);
		}
		return ret;
	}
	
	/**
	 * Like getNewestPingMS, it consumes the head entry.
	 */
	public String getNewestPingMSString() {
		return Integer.toString(getNewestPingMS());
	}
}
