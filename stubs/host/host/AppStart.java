// The app's start command (Robolectric host only; run by `mvn test -Dtest=AppStart`, not by
// `mvn test`): launches the app with the host-list and game-server stand-ins on loopback, logs in
// by trial as the engine's login screen does, and prints the exchange and the engine calls.
package host;

import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.GameInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		try (GameServer server = new GameServer(); HttpStandIn hosts = GameHost.hostList(server.port())) {
			GameHost.startFromLauncher();
			GameInstance.getSharedInstance().getGetHost().baseUrlString = hosts.url() + "/big/mobile_3.0_host.php?";
			GetHost.loginByTrial_();
			server.waitFor("trial_login", 20000);
			Engine.waitFor("receiveSocketString(login_result", 10000);

			System.out.println("== Commands the game server received:");
			for (String command : server.commands())
				System.out.println("  " + command);
			System.out.println("== Calls that reached the engine:");
			for (Engine.Call call : Engine.calls())
				System.out.println("  " + call);
		}
	}
}
