// Plain HTTP server on loopback for the server stand-ins (Robolectric host only): answers each
// request through its responder and keeps every request it received.
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves every path with one responder whose answer holds the status first and the body second,
 * and records each request for waitFor.
 */
public class HttpStandIn implements AutoCloseable {
	public static final class Request {
		public final String method;
		public final String uri;
		public final byte[] body;

		Request(String method, String uri, byte[] body) {
			this.method = method;
			this.uri = uri;
			this.body = body;
		}

		public String bodyText() {
			return new String(body, StandardCharsets.ISO_8859_1);
		}
	}

	public interface Responder {
		/** The status and body to answer with. */
		Object[] answer(Request request);
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<>();

	public HttpStandIn(int port, Responder responder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.createContext("/", exchange -> {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), readAll(exchange.getRequestBody()));
			synchronized (this) {
				requests.add(request);
				notifyAll();
			}
			Object[] answer = responder.answer(request);
			byte[] body = answer[1] instanceof byte[] ? (byte[]) answer[1] : String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
			// In the JDK server, length -1 means no body at all, whereas 0 would mean a chunked
			// one.
			exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		is.transferTo(baos);
		return baos.toByteArray();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized List<Request> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized void clear() {
		requests.clear();
	}

	/** The first request whose URI holds the given text, waiting for it up to the timeout. */
	public synchronized Request waitFor(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (Request r : requests) {
				if (r.uri.contains(text))
					return r;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new AssertionError("no request " + text);
			wait(left);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
