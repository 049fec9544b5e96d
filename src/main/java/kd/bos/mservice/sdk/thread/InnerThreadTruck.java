package kd.bos.mservice.sdk.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the SDK hands on to later code running on the same thread; whoever puts a value removes
 * it when its request ends, so pooled threads carry nothing over.
 */
public class InnerThreadTruck {

	/**
	 * Each thread gets its own map on first use, so a value put on one thread is never seen on
	 * another.
	 */
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static void put(String key, Object value) {
		VALUES.get().put(key, value);
	}

	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	public static void remove(String key) {
		VALUES.get().remove(key);
	}
}
