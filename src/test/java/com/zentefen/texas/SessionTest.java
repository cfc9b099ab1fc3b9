/*
 * Tests login, the socket session, reconnect, ping and online-count polling against a GameServer
 * and an HTTP host list on loopback. setUp starts both, launches the activity and points GetHost's
 * base URL at the list. tearDown stops polling, disconnects, ends ping, closes both servers and
 * clears the Facebook session, so each test starts offline. loginByTrial is the usual way in: it
 * waits for trial_login at the server and login_result at the engine. Assertions read the server's
 * recorded commands and Engine calls.
 */
package com.zentefen.texas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.facebook.Session;
import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.Data.LobbyInfo;
import com.zentefen.texas.Data.PingData;

import host.Engine;
import host.GameHost;
import host.GameServer;
import host.HttpStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/** Login, the socket session, reconnect, ping and the lobby count, against loopback stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private GameServer server;
	private HttpStandIn hosts;

	@Before
	public void setUp() throws Exception {
		server = new GameServer();
		hosts = GameHost.hostList(server.port());
		GameHost.startFromLauncher();
		// Set after the launch, then the Engine log is cleared so startup calls cannot satisfy
		// later waits.
		useHostList(hosts);
		Engine.clear();
	}

	@After
	public void tearDown() throws Exception {
		LobbyInfo.stopGetOnlineNumber_();
		DataProcess.disconnect_();
		GameInstance.getSharedInstance().getPingData().end();
		server.close();
		hosts.close();
		Session.setActiveSession(null);
	}

	private static void useHostList(HttpStandIn list) {
		// The host query path is appended to the list server's own address.
		GameInstance.getSharedInstance().getGetHost().baseUrlString = list.url() + "/big/mobile_3.0_host.php?";
	}

	private void loginByTrial() throws Exception {
		// Both logs are cleared so the waits match only this login.
		server.clear();
		Engine.clear();
		GetHost.loginByTrial_();
		server.waitFor("trial_login", 15000);
		Engine.waitFor("receiveSocketString(login_result", 5000);
	}

	@Test
	public void eachLoginMethodEndsInItsCommandAfterTheHandshake() throws Exception {
		GetHost.loginByAccountAndPassword_("bob", "pw");
		server.waitFor("login [\"bob\", \"pw\", \"AndroidPhone\"]", 15000);
		// Four handshake commands always come first, in this order, and connect_info comes fifth.
		assertEquals(Arrays.asList("!i-delimiter", "!proxy pkey", "!enableRC", "!EXTRA"), server.commands().subList(0, 4));
		assertTrue(server.commands().get(4).startsWith("connect_info [\""));

		// reLoginInit_ repeats the account login with the remembered name and password; reLogin_
		// sends set_session with an empty session.
		GetHost.reLoginInit_();
		server.waitFor("login [\"bob\", \"pw\"", 15000);
		server.clear();
		GetHost.reLogin_();
		server.waitFor("set_session [\"\"]", 15000);

		// A session holding token "fbtoken" makes the Facebook login send fb_connect with that
		// token and the device type.
		Session session = new Session(null);
		session.setAccessToken("fbtoken", new Date(0));
		Session.setActiveSession(session);
		GetHost.loginByFacebook_();
		server.waitFor("fb_connect [\"fbtoken\", \"AndroidPhone\", \"\"]", 15000);

		server.clear();
		GetHost.loginByYahoo_();
		server.waitFor("set_session [\"\"]", 15000);
		GetHost.regisiterByString_("[\"new\", \"pw\"]");
		server.waitFor("register [\"new\", \"pw\"]", 15000);
		loginByTrial();
	}

	@Test
	public void reLoginInitRepeatsARegistrationThatDidNotGoOut() throws Exception {
		try (HttpStandIn failing = new HttpStandIn(0, r -> new Object[] { 500, "down" })) {
			useHostList(failing);
			GetHost.regisiterByString_("[\"new\", \"pw\"]");
			// The failed host list stops the registration from going out; once the working list is
			// restored, reLoginInit_ sends that same registration again.
			Engine.waitFor("notifyTargetLoginResult(fixed)", 15000);
		}
		useHostList(hosts);
		GetHost.reLoginInit_();
		server.waitFor("register [\"new\", \"pw\"]", 15000);
	}

	@Test
	public void facebookLoginWithoutSessionSendsNothing() throws Exception {
		GetHost.loginByFacebook_();
		// The fixed wait gives a request time to appear; none does, so a missing session sends
		// nothing.
		Thread.sleep(500);
		assertTrue(hosts.requests().isEmpty());
	}

	@Test
	public void aHostListThatFailsOrIsShortEndsInFixedAndBadJsonInUnknow() throws Exception {
		try (HttpStandIn failing = new HttpStandIn(0, r -> new Object[] { 500, "down" })) {
			useHostList(failing);
			GetHost.loginByTrial_();
			// A host list answering 500 ends in "fixed".
			Engine.waitFor("notifyTargetLoginResult(fixed)", 15000);
		}
		Engine.clear();
		try (HttpStandIn shortList = new HttpStandIn(0, r -> new Object[] { 200, "{\"PHostX\":\"127.0.0.1\"}" })) {
			useHostList(shortList);
			GetHost.loginByTrial_();
			// A list missing the expected host keys also ends in "fixed", while non-JSON text ends
			// in "unknow".
			Engine.waitFor("notifyTargetLoginResult(fixed)", 15000);
		}
		try (HttpStandIn badJson = new HttpStandIn(0, r -> new Object[] { 200, "<html>" })) {
			useHostList(badJson);
			GetHost.loginByTrial_();
			Engine.waitFor("notifyTargetLoginResult(unknow)", 15000);
		}
	}

	@Test
	public void commandsAreSerialNumberedAndSplitLinesArriveWhole() throws Exception {
		loginByTrial();
		server.waitFor("!ping", 12000);
		DataProcess.sendString_("first");
		DataProcess.sendString_("second");
		// Each command is prefixed by a one-digit serial that counts up modulo 10, so after 9
		// comes 0.
		int serial = server.waitFor("first", 5000).charAt(0) - '0';
		assertEquals((serial + 1) % 10, server.waitFor("second", 5000).charAt(0) - '0');

		// Stopping ping answers keeps pong lines out of the raw bytes below.
		server.answerPing = false;
		// A line split over two writes 300 ms apart reaches the engine once, whole, as "chat,
		// hello".
		server.sendRaw("chat hel".getBytes(StandardCharsets.UTF_8));
		Thread.sleep(300);
		server.sendRaw("lo\n".getBytes(StandardCharsets.UTF_8));
		Engine.waitFor("receiveSocketString(chat, hello)", 5000);

		byte[] utf8 = "msg 你好\n".getBytes(StandardCharsets.UTF_8);
		// The first 5 bytes are "msg " plus the first byte of the 3-byte character 你, so the split
		// falls inside a character; it is still decoded whole.
		server.sendRaw(Arrays.copyOfRange(utf8, 0, 5));
		Thread.sleep(300);
		server.sendRaw(Arrays.copyOfRange(utf8, 5, utf8.length));
		Engine.waitFor("receiveSocketString(msg, 你好)", 5000);

		DataProcess.sendCustomStringToSelf("custom value");
		// Checked without waiting: the custom string is delivered before sendCustomStringToSelf
		// returns.
		assertTrue(Engine.has("receiveSocketString(custom, value)"));
	}

	@Test
	public void multipleLoginUpdateRequiredAndServerCloseEachEndTheSession() throws Exception {
		loginByTrial();
		server.send("mutexFail");
		// "mutexFail" from the server ends the session as a login from elsewhere.
		Engine.waitFor("notifyTargetSocketResult(disconnectByOtherLogin)", 5000);

		loginByTrial();
		// connect_info with 2 and a text ends the session as NeedUpdate and shows that text in a
		// dialog once the looper runs.
		server.send("connect_info [2, \"Please update\"]");

		Engine.waitFor("notifyTargetSocketResult(NeedUpdate)", 5000);
		GameHost.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please update", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());

		loginByTrial();
		server.drop();
		// Dropping the connection from the server side reports a plain disconnect.
		Engine.waitFor("notifyTargetSocketResult(disconnect)", 5000);
	}

	@Test
	public void reconnectResumesTheSessionAndReportsToTheLogServer() throws Exception {
		// The log server's fixed name reaches its stand-in through the JVM's HTTP proxy setting;
		// loopback stays direct.
		try (HttpStandIn logServer = new HttpStandIn(0, r -> new Object[] { 200, "ok" })) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			// The port is the part of the log server's URL after its last colon.
			System.setProperty("http.proxyPort", logServer.url().replaceAll(".*:", ""));
			loginByTrial();
			// After "!setRC key1 2" and "!setSEQ 5", the reconnect sends "!RCi key1 5", with the
			// key and the last sequence number.
			server.send("!setRC key1 2");
			server.send("!setSEQ 5");
			Thread.sleep(300);
			server.drop();
			Engine.waitFor("notifyTargetSocketResult(disconnect)", 5000);
			assertTrue(DataProcess.startReconnect_());
			server.waitFor("!RCi key1 5", 5000);
			Engine.waitFor("notifyTargetSocketResult(reconnect)", 5000);
			// A successful reconnect is reported to the log server with t=31.
			logServer.waitFor("/main/clientlog.php?t=31&PSKEY=", 5000);

			// With the RCi answer off, the reconnect fails and a failure record containing " en "
			// is stored under ReconnectFail.
			server.answerRCi = false;
			Engine.clear();
			server.drop();
			Engine.waitFor("notifyTargetSocketResult(disconnect)", 5000);
			DataProcess.startReconnect_();
			Engine.waitFor("notifyTargetSocketResult(reconnect_disconnect)", 5000);
			Thread.sleep(300);
			String stored = GameInstance.getSharedInstance().getSharedPreferences().getString("ReconnectFail", "[]");
			assertTrue(stored, stored.contains(" en "));

			loginByTrial();
			// The next login sends the stored failure with t=32 and resets the record to "[]".
			logServer.waitFor("/main/clientlog.php?t=32&PSKEY=", 5000);
			Thread.sleep(500);
			assertEquals("[]", GameInstance.getSharedInstance().getSharedPreferences().getString("ReconnectFail", "[]"));
		} finally {
			System.clearProperty("http.proxyHost");
		}
	}

	@Test
	public void pingIsAnsweredWithItsTimeAndAMissingPongGivesLagThenTimeout() throws Exception {
		loginByTrial();
		server.waitFor("_ping 0 ", 5000);
		// The server's ping is answered with a _PONG line ending in " 0".
		assertTrue(server.waitFor("_PONG ", 5000).endsWith(" 0"));
		Engine.waitFor("PingData.notifyTargetUpdateNetwork", 5000);

		// With pongs withheld, the engine first gets a lag update, then a timeout within 12 s,
		// then a disconnect.
		server.answerPing = false;
		Engine.clear();
		PingData.start_();
		Engine.waitFor("PingData.notifyTargetUpdateLag", 5000);
		Engine.waitFor("PingData.notifyTargetUpdateTimeout", 12000);
		Engine.waitFor("notifyTargetSocketResult(disconnect)", 5000);
	}

	@Test
	public void onlineCountIsPolledEveryFiveSecondsUntilStopped() throws Exception {
		loginByTrial();
		server.clear();
		LobbyInfo.startGetOnlineNumber_();
		// The first poll is sent at once, within 1 s, and the server answers 1234.
		server.waitFor("online_num", 1000);
		Engine.waitFor("receiveSocketString(online_num, 1234)", 5000);
		Thread.sleep(5500);
		// 5.5 s after the first poll exactly one more has gone out, giving two in all at a 5 s
		// interval.
		assertEquals(2, server.commands().stream().filter(c -> c.equals("online_num")).count());
		LobbyInfo.stopGetOnlineNumber_();
		Thread.sleep(5500);
		// After stopping, another 5.5 s passes and the count stays at two.
		assertEquals(2, server.commands().stream().filter(c -> c.equals("online_num")).count());
		assertFalse(server.commands().isEmpty());
	}
}
