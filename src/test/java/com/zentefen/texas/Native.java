package com.zentefen.texas;

import java.lang.reflect.Method;

/** Calls a static entry point as the engine does through JNI, whatever its visibility. */
final class Native {
	static Object call(Class<?> type, String name, Object... args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			// Matches on name and argument count only, so the first overload with that count wins.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
