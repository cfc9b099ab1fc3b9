/*
 * Launch activity that starts crash reporting through Fabric with the Crashlytics and NDK kits. It
 * copies a non-empty GCM_NOTIFY_ID extra from the launching intent into both GameInstance and
 * GSDeviceInfo. Once its window is attached, it starts GameActivity and finishes itself.
 */
package com.zentefen.texas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.sylelor.GSDeviceInfo;

import io.fabric.sdk.android.Fabric;

public class EntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String gcmClickString = extras.getString("GCM_NOTIFY_ID");
			if (gcmClickString != null && gcmClickString.length() > 0) {
				GameInstance.NOTIFY_ID_STRING = gcmClickString;
                GSDeviceInfo.setNotifyID(gcmClickString);
            }
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The hand-off waits for the window rather than running in onCreate. finish() means Back
		// from the game does not land on this activity again.
		Intent intent = new Intent(this, GameActivity.class);
		startActivity(intent);
		finish();
	}
}
