// Stand-in for the game engine's native library (Robolectric host only): the shadows of the
// project's native methods record each call here, in order, with its arguments.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; ++i) {
				if (i > 0)
					sb.append(", ");
				sb.append(args[i] instanceof byte[] ? ((byte[]) args[i]).length + " bytes" : String.valueOf(args[i]));
			}
			return sb.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	public static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args));
		Engine.class.notifyAll();
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<>(calls);
	}

	public static synchronized void clear() {
		calls.clear();
	}

	public static synchronized boolean has(String text) {
		return find(text) != null;
	}

	/** How many calls' text holds the given text. */
	public static synchronized long count(String text) {
		return calls.stream().filter(call -> call.toString().contains(text)).count();
	}

	private static Call find(String text) {
		for (Call call : calls) {
			if (call.toString().contains(text))
				return call;
		}
		return null;
	}

	/** The first call whose text holds the given text, waiting for it up to the timeout. */
	public static synchronized Call waitFor(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		Call call;
		while ((call = find(text)) == null) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new AssertionError("no engine call " + text + " in " + Arrays.toString(calls.toArray()));
			Engine.class.wait(left);
		}
		return call;
	}
}
