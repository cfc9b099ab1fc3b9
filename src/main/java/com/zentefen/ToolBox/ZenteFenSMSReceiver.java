package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands received SMS to its observer as a JSON array of objects, each with the message's
 * "address" and "body".
 */
public class ZenteFenSMSReceiver extends BroadcastReceiver {
	/**
	 * Register the receiver with this filter. Delivery needs the RECEIVE_SMS permission.
	 */
	public static final IntentFilter INTENT_FILTER = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);

	public interface ZenteFenSMSReceiverObserver {
		void onSMSReceived(String data);
	}

	private ZenteFenSMSReceiverObserver mObserver;

	public void setSMSReceiverObserver(ZenteFenSMSReceiverObserver observer) {
		mObserver = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A multi-part SMS arrives as several parts, and each part becomes its own array entry.
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// With no observer set, the broadcast is ignored.
		if (mObserver == null || messages == null)
			return;
		JSONArray array = new JSONArray();
		// On a JSON error, the entries already added are still sent.
		try {
			for (SmsMessage message : messages) {
				if (message != null)
					array.put(new JSONObject().put("address", message.getOriginatingAddress()).put("body", message.getMessageBody()));
			}
		} catch (JSONException e) {
		}
		mObserver.onSMSReceived(array.toString());
	}
}
