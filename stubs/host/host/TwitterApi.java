// Stand-in for the Twitter API (Robolectric host only), plain, on loopback: request and access
// tokens, status updates with and without media, follower ids in pages, and direct messages.
// twitter4j's own configuration (the twitter4j.* system properties) points the client at it.
package host;

import java.io.IOException;

public final class TwitterApi {
	private static final String USER = "\"user\":{\"id\":42,\"id_str\":\"42\",\"name\":\"Player\",\"screen_name\":\"player\","
			+ "\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\"}";
	private static final String STATUS = "{\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\",\"id\":1,\"id_str\":\"1\",\"text\":\"ok\","
			+ "\"source\":\"web\"," + USER + "}";

	/** When set, the request-token call is refused. */
	public static volatile boolean refuseRequestToken = false;

	private static HttpStandIn server;

	/** How many followers the signed-in player has. */
	public static final int FOLLOWERS = 250;

	/**
	 * Starts the stand-in once and points twitter4j at it. twitter4j keeps its first configuration
	 * for the process, so the host's start calls this before GameActivity builds its Twitter helper.
	 */
	public static synchronized HttpStandIn start() throws IOException {
		if (server != null)
			return server;
		server = new HttpStandIn(0, r -> answer(r));
		System.setProperty("twitter4j.restBaseURL", server.url() + "/1.1/");
		System.setProperty("twitter4j.uploadBaseURL", server.url() + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", server.url() + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", server.url() + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", server.url() + "/oauth/access_token");
		return server;
	}

	/**
	 * No OAuth signature is checked, unlike Twitter.
	 */
	private static Object[] answer(HttpStandIn.Request r) {
		if (r.uri.startsWith("/oauth/request_token"))
			return refuseRequestToken ? new Object[] { 401, "refused" }
					: new Object[] { 200, "oauth_token=req-token&oauth_token_secret=req-secret&oauth_callback_confirmed=true" };
		if (r.uri.startsWith("/oauth/access_token"))
			return new Object[] { 200, "oauth_token=42-acc-token&oauth_token_secret=acc-secret&user_id=42&screen_name=player" };
		if (r.uri.startsWith("/1.1/statuses/update"))
			return new Object[] { 200, STATUS };
		// Twitter gives up to 5000 ids per page behind an opaque cursor; here 150, with count
		// ignored: 250 followers take two calls.
		if (r.uri.startsWith("/1.1/followers/ids.json")) {
			// Pages of 150 ids; the cursor is the first id of the next page.
			int from = r.uri.contains("cursor=-1") ? 1 : Integer.parseInt(r.uri.replaceAll(".*cursor=(\\d+).*", "$1"));
			int to = Math.min(FOLLOWERS, from + 149);
			StringBuilder ids = new StringBuilder();
			for (int id = from; id <= to; ++id)
				ids.append(id == from ? "" : ",").append(id);
			return new Object[] { 200, "{\"ids\":[" + ids + "],\"next_cursor\":" + (to < FOLLOWERS ? to + 1 : 0)
					+ ",\"next_cursor_str\":\"0\",\"previous_cursor\":0,\"previous_cursor_str\":\"0\"}" };
		}
		if (r.uri.startsWith("/1.1/direct_messages"))
			return new Object[] { 200, "{\"event\":{\"type\":\"message_create\",\"id\":\"9\",\"created_timestamp\":\"1500000000000\","
					+ "\"message_create\":{\"target\":{\"recipient_id\":\"7\"},\"sender_id\":\"42\",\"message_data\":{\"text\":\"hi\","
					+ "\"entities\":{\"hashtags\":[],\"symbols\":[],\"user_mentions\":[],\"urls\":[]}}}}}" };
		return new Object[] { 404, "{}" };
	}
}
