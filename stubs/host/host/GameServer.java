// Stand-in for the game's socket server (Robolectric host only), plain, on loopback: reads
// NUL-ended commands behind their serial digit, keeps them, and answers enough to carry the
// handshake, the login commands, _ping, online_num and !RCi. A test can send any line or raw
// bytes, stop answering pings, and drop the connection.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GameServer implements AutoCloseable {
	private final ServerSocket serverSocket;
	private final List<String> commands = new ArrayList<>();
	private volatile Socket client;
	public volatile boolean answerPing = true;
	public volatile boolean answerRCi = true;

	public GameServer() throws IOException {
		serverSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					client = socket;
					Thread reader = new Thread(() -> read(socket), "GameServerClient");
					reader.setDaemon(true);
					reader.start();
				}
			} catch (IOException e) {
				// Closed.
			}
		}, "GameServer");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	private void read(Socket socket) {
		try (InputStream in = socket.getInputStream()) {
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0) {
				if (b != 0) {
					command.write(b);
					continue;
				}
				String text = command.toString(StandardCharsets.UTF_8);
				command.reset();
				synchronized (this) {
					commands.add(text);
					notifyAll();
				}
				answer(text.substring(1));
			}
		} catch (IOException e) {
			// Dropped.
		}
	}

	private void answer(String command) {
		if (command.startsWith("!proxy"))
			send("lobby19connected");
		else if (command.startsWith("connect_info"))
			send("connect_info [1, \"welcome\"]");
		else if (command.startsWith("login ") || command.startsWith("trial_login") || command.startsWith("fb_connect")
				|| command.startsWith("set_session") || command.startsWith("register"))
			send("login_result [1, \"ok\"]");
		else if (command.startsWith("_ping") && answerPing)
			send("_pong");
		else if (command.equals("online_num"))
			send("online_num 1234");
		else if (command.startsWith("!RCi") && answerRCi)
			send("!RCOK");
	}

	/** Sends one line, adding its newline. */
	public void send(String line) {
		sendRaw((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public void sendRaw(byte[] bytes) {
		try {
			OutputStream out = client.getOutputStream();
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			// Dropped.
		}
	}

	public void drop() throws IOException {
		client.close();
	}

	/** The commands received, each without its serial digit. */
	public synchronized List<String> commands() {
		List<String> list = new ArrayList<>();
		for (String c : commands)
			list.add(c.substring(1));
		return list;
	}

	/** The first command (with its serial digit) that holds the text, waiting up to the timeout. */
	public synchronized String waitFor(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (String c : commands) {
				if (c.contains(text))
					return c;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new AssertionError("no command " + text + " in " + commands);
			wait(left);
		}
	}

	public synchronized void clear() {
		commands.clear();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		if (client != null)
			client.close();
	}
}
