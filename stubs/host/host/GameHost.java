// The Robolectric host's side of the app's start (Robolectric host only): launches the app as
// Android's launcher does, runs the main looper, and serves the host list on loopback.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.zentefen.texas.EntryActivity;
import com.zentefen.texas.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class GameHost {
	/**
	 * EntryActivity, then the GameActivity that it opens, with the install-time permissions and
	 * twitter4j pointed at the Twitter API stand-in.
	 */
	public static GameActivity startFromLauncher() {
		try {
			TwitterApi.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next = shadowOf(entry).getNextStartedActivity();
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper while other threads answer, until done or about five seconds pass. */
	public static void settleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); ++i) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	/** Delivers what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stand-in for the host-list server: answers every GET with the JSON host list. */
	public static HttpStandIn hostList(int gamePort) throws IOException {
		String json = String.format("{\"PHostX\":\"127.0.0.1\",\"PPort\":%d,\"PPort2\":%d,\"PKey\":\"pkey\",\"need_drt\":0,"
				+ "\"enable_proxy_reconnect\":1,\"country\":\"TW\"}", gamePort, gamePort);
		return new HttpStandIn(0, request -> new Object[] { 200, json });
	}
}
